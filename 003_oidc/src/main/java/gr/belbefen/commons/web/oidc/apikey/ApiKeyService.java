/*
 * Contract for turning an API key into an access token.
 */
package gr.belbefen.commons.web.oidc.apikey;

import gr.belbefen.commons.web.oidc.token.ApiKeyAccessToken;

public interface ApiKeyService {
	ApiKeyAccessToken obtainsAccessTokenFor(String apiKey);
}
