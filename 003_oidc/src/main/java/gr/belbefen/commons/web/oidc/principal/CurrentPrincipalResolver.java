package gr.belbefen.commons.web.oidc.principal;

import gr.belbefen.commons.web.oidc.token.BaseOAuth2AuthenticationToken;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.server.resource.authentication.AbstractOAuth2TokenAuthenticationToken;

/**
 * Resolves the principal of the request's Spring Security authentication. A token authentication
 * that is not a MyPrincipal yet (the opaque mode's JwtAuthenticationToken) is wrapped; no
 * authentication, or any other kind, gives the anonymous principal, never null.
 */
public class CurrentPrincipalResolver {

	private static final MyPrincipal ANONYMOUS = new MyPrincipal() {
		@Override
		public String getName() {
			return "anonymous";
		}

		@Override
		public boolean isAuthenticated() {
			return false;
		}
	};

	public MyPrincipal currentPrincipal() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if (authentication instanceof MyPrincipal principal) return principal;
		if (authentication instanceof AbstractOAuth2TokenAuthenticationToken token) return new BaseOAuth2AuthenticationToken(token);
		return ANONYMOUS;
	}
}
