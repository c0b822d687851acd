/*
 * Drives ApiKeyFilter over one mock request at a time and checks the request that reached the
 * chain after it. filter() builds a request that already carries "Authorization: Bearer original"
 * and adds the key header when a key is given. It then runs the filter with an exchanger that
 * hands back a fixed token. The tests compare the header seen downstream with either the original
 * or the exchanged value.
 */
package gr.belbefen.commons.web.oidc.configuration.filter;

import static org.assertj.core.api.Assertions.assertThat;

import gr.belbefen.commons.web.oidc.configuration.WebSecurityProperties;
import gr.belbefen.commons.web.oidc.token.ApiKeyAccessToken;

import com.fasterxml.jackson.databind.ObjectMapper;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class ApiKeyFilterTest {

	/**
	 * Only the enabled flag changes between tests; the two header names match the ones filter()
	 * puts on the request.
	 */
	private static WebSecurityProperties.IdpConfig.ApiKey settings(boolean enabled) {
		return new WebSecurityProperties.IdpConfig.ApiKey(enabled, "Authorization", "x-api-key", "http://localhost", "api_key", null, null, null);
	}

	private static HttpServletRequest filter(boolean enabled, String apiKey) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("Authorization", "Bearer original");
		if (apiKey != null) request.addHeader("x-api-key", apiKey);
		MockFilterChain chain = new MockFilterChain();
		// The token is made here from the stripped key, and the exchanger below returns it
		// whatever key it receives, so for " key " the access token is exchanged-for-key.
		ApiKeyAccessToken token = new ObjectMapper().readValue("{\"access_token\":\"exchanged-for-" + apiKey.strip() + "\",\"expires_in\":60}", ApiKeyAccessToken.class);
		new ApiKeyFilter(settings(enabled), key -> token).doFilter(request, new MockHttpServletResponse(), chain);
		// MockFilterChain keeps the request it was called with, which can be a wrapper made by the
		// filter rather than the request built above.
		return (HttpServletRequest) chain.getRequest();
	}

	@Test
	void aKeyIsExchangedForABearerTokenThatReplacesTheAuthorizationHeader() throws Exception {
		HttpServletRequest request = filter(true, " key ");
		// Header lookup ignores case; the next two lines show the value is replaced, not added
		// beside the original.
		assertThat(request.getHeader("authorization")).isEqualTo("Bearer exchanged-for-key");
		assertThat(Collections.list(request.getHeaders("AUTHORIZATION"))).containsExactly("Bearer exchanged-for-key");
		assertThat(Collections.list(request.getHeaderNames())).containsOnlyOnce("Authorization");
	}

	@Test
	void aBlankKeyOrADisabledFeaturePassesTheRequestOnUnchanged() throws Exception {
		// Two spaces count as a blank key, and a disabled feature ignores even a real key.
		assertThat(filter(true, "  ").getHeader("Authorization")).isEqualTo("Bearer original");
		assertThat(filter(false, "key").getHeader("Authorization")).isEqualTo("Bearer original");
	}
}
