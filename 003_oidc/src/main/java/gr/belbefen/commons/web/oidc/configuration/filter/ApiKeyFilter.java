/*
 * Servlet filter that turns an API key header into an authorization header. When the configured
 * key header is non-blank and the feature is enabled, it asks ApiKeyService for an access token
 * for the key. It then wraps the request and sets the configured authorization header to "<type>
 * <token>". Continuing the chain with that wrapper lets later authentication filters see the
 * header. In every other case the original request passes through unchanged.
 */
package gr.belbefen.commons.web.oidc.configuration.filter;

import gr.belbefen.commons.web.oidc.apikey.ApiKeyService;
import gr.belbefen.commons.web.oidc.configuration.WebSecurityProperties;
import gr.belbefen.commons.web.oidc.token.ApiKeyAccessToken;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

public class ApiKeyFilter implements Filter {

	private final WebSecurityProperties.IdpConfig.ApiKey apiKeyProperties;
	private final ApiKeyService apiKeyService;

	public ApiKeyFilter(WebSecurityProperties.IdpConfig.ApiKey apiKeyProperties, ApiKeyService apiKeyService) {
		this.apiKeyProperties = apiKeyProperties;
		this.apiKeyService = apiKeyService;
	}

	/**
	 * Nothing to set up, since both dependencies arrive through the constructor.
	 */
	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		String apiKey = httpRequest.getHeader(apiKeyProperties.getApiKeyHeader());
		// A header of only whitespace counts as not set.
		boolean apiKeyIsSet = apiKey != null && !apiKey.isBlank();

		if (apiKeyIsSet && apiKeyProperties.isEnabled()) {
			MutableHttpServletRequest mutableRequest = new MutableHttpServletRequest(httpRequest);
			// Surrounding whitespace is stripped before the lookup, so " abc " and "abc" resolve
			// the same key.
			ApiKeyAccessToken accessToken = this.apiKeyService.obtainsAccessTokenFor(apiKey.strip());
			String bearerToken = buildToken(accessToken);
			mutableRequest.putHeader(this.apiKeyProperties.getAuthorizationHeader(), bearerToken);
			filterChain.doFilter(mutableRequest, servletResponse);
		} else {
			filterChain.doFilter(servletRequest, servletResponse);
		}
	}

	String buildToken(ApiKeyAccessToken apiKeyAccessToken){
		// A null type defaults to Bearer; type null with token "xyz" gives "Bearer xyz".
		String tokenType = apiKeyAccessToken.getTokenType() != null ? apiKeyAccessToken.getTokenType() : "Bearer";
		return tokenType + " " + apiKeyAccessToken.getAccessToken();
	}
}
