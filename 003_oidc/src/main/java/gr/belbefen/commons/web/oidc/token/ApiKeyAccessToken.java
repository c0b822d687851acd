/*
 * Maps the JSON fields access_token, token_type and expires_in onto private fields through Jackson
 * annotations. There are no setters, so values come only from deserialization.
 */
package gr.belbefen.commons.web.oidc.token;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The token endpoint's answer to an API key exchange.
 */
public class ApiKeyAccessToken {

	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("token_type")
	private String tokenType;
	@JsonProperty("expires_in")
	private Long expiresIn;

	public String getAccessToken() {
		return accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public Long getExpiresIn() {
		return expiresIn;
	}
}
