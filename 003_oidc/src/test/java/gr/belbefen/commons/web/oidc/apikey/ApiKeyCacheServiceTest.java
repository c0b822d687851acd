/*
 * Checks that the API key cache returns an entry only until it expires and keeps nothing when
 * disabled.
 */
package gr.belbefen.commons.web.oidc.apikey;

import static org.assertj.core.api.Assertions.assertThat;

import gr.belbefen.commons.web.oidc.token.ApiKeyAccessToken;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class ApiKeyCacheServiceTest {

	@Test
	void anEntryIsGivenOnlyUntilItExpiresAndNothingIsKeptWhenDisabled() {
		// The test relies on default options leaving the cache enabled.
		ApiKeyCacheService cache = new ApiKeyCacheService(new ApiKeyCacheOptions());
		ApiKeyCacheService.AccessKey live = new ApiKeyCacheService.AccessKey(new ApiKeyAccessToken(), Instant.now().plusSeconds(60));
		cache.put("live", live);
		// The entry is stored even though already past its expiry; lookup then gives null and
		// drops it from the map.
		cache.put("expired", new ApiKeyCacheService.AccessKey(new ApiKeyAccessToken(), Instant.now().minusSeconds(1)));
		// lookup returns the very instance that was put, not a copy.
		assertThat(cache.lookup("live")).isSameAs(live);
		assertThat(cache.lookup("expired")).isNull();
		assertThat(cache.lookup("unknown")).isNull();

		ApiKeyCacheOptions disabled = new ApiKeyCacheOptions();
		disabled.setEnabled(false);
		ApiKeyCacheService off = new ApiKeyCacheService(disabled);
		// With the cache disabled, put drops the entry, so the later lookup finds nothing.
		off.put("live", live);
		assertThat(off.lookup("live")).isNull();
	}
}
