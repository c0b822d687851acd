/*
 * Exchanges an API key for an access token at the identity provider's token endpoint and keeps
 * results in ApiKeyCacheService, keyed by the raw API key. obtainsAccessTokenFor checks the cache
 * first. Only on a miss does it make a blocking form POST, then it stores the token with its
 * computed expiry instant.
 */
package gr.belbefen.commons.web.oidc.apikey;

import gr.belbefen.commons.web.oidc.configuration.WebSecurityProperties;
import gr.belbefen.commons.web.oidc.token.ApiKeyAccessToken;

import java.time.Instant;

import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

@Service
public class DefaultApiKeyService implements ApiKeyService {

	private final ApiKeyCacheService apiKeyCacheService;
	private final WebSecurityProperties.IdpConfig.ApiKey apiKeyProperties;
	private final WebClient webClient;

	public DefaultApiKeyService(WebSecurityProperties webSecurityProperties, ApiKeyCacheService apiKeyCacheService) {
		this.apiKeyCacheService = apiKeyCacheService;
		this.apiKeyProperties = webSecurityProperties.getIdp().getApiKey();
		// Built once per service. The base URL is idpUri with /connect/token appended directly, so
		// idpUri should carry no trailing slash.
		this.webClient = WebClient.builder()
				.baseUrl(this.apiKeyProperties.getIdpUri() + "/connect/token")
				.defaultHeader("Content-Type", "application/x-www-form-urlencoded")
				.build();
	}

	@Override
	public ApiKeyAccessToken obtainsAccessTokenFor(String apiKey) {
		ApiKeyCacheService.AccessKey accessKey = apiKeyCacheService.lookup(apiKey);

		ApiKeyAccessToken accessToken;
		if (accessKey == null){
			accessToken = exchangeApiKeyForAccessToken(apiKey);

			if (accessToken == null){
				throw new IllegalArgumentException("API key response is empty");
			}

			// Expiry is now plus expiresIn seconds. For example, a token with expiresIn 3600
			// received at instant T is stored with expiry T + 3600 s.
			accessKey = new ApiKeyCacheService.AccessKey(accessToken, Instant.now().plusSeconds(accessToken.getExpiresIn().intValue()));
			apiKeyCacheService.put(apiKey, accessKey);
		} else accessToken = accessKey.getToken();

		return accessToken;
	}

	private ApiKeyAccessToken exchangeApiKeyForAccessToken(String apiKey) {
		// Blocks the caller until the response arrives. Any error, such as a failed connection or
		// an error status raised by retrieve, is rethrown as IllegalArgumentException, and an
		// empty body yields null.
		return webClient.post()
				.body(BodyInserters.fromFormData("grant_type", this.apiKeyProperties.getGrantType())
						.with("client_id", this.apiKeyProperties.getClientId())
						.with("client_secret", this.apiKeyProperties.getClientSecret())
						.with("scope", this.apiKeyProperties.getScope())
						.with("api_key", apiKey))
				.retrieve().bodyToMono(ApiKeyAccessToken.class)
				.onErrorMap(IllegalArgumentException::new)
				.block();
	}
}
