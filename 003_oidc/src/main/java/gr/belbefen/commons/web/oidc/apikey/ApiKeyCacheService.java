package gr.belbefen.commons.web.oidc.apikey;

import gr.belbefen.commons.web.oidc.token.ApiKeyAccessToken;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Keeps the tokens obtained for API keys in memory, each until it expires. With the cache disabled
 * (cache.api-key.enabled false) nothing is kept.
 */
@Service
public class ApiKeyCacheService {

	private final ApiKeyCacheOptions options;
	private final Map<String, AccessKey> accessKeys = new ConcurrentHashMap<>();

	public ApiKeyCacheService(ApiKeyCacheOptions options) {
		this.options = options;
	}

	/**
	 * The entry for this key, or null when there is none or it has expired.
	 */
	public AccessKey lookup(String apiKey) {
		AccessKey accessKey = accessKeys.get(apiKey);
		if (accessKey == null || accessKey.expiresAt.isAfter(Instant.now())) return accessKey;
		accessKeys.remove(apiKey, accessKey);
		return null;
	}

	public void put(String apiKey, AccessKey accessKey) {
		if (options.isEnabled()) accessKeys.put(apiKey, accessKey);
	}

	public static class AccessKey {
		private final ApiKeyAccessToken token;
		private final Instant expiresAt;

		public AccessKey(ApiKeyAccessToken token, Instant expiresAt) {
			this.token = token;
			this.expiresAt = expiresAt;
		}

		public ApiKeyAccessToken getToken() {
			return token;
		}
	}
}
