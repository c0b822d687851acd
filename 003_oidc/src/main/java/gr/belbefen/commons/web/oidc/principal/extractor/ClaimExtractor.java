package gr.belbefen.commons.web.oidc.principal.extractor;

import gr.belbefen.commons.web.oidc.principal.MyPrincipal;
import gr.belbefen.commons.web.oidc.token.BaseOAuth2AuthenticationToken;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;

/**
 * Reads the caller's values from its token. A principal without a token (an anonymous caller)
 * answers null, or an empty list.
 */
public class ClaimExtractor {

	/**
	 * One claim as strings: a list claim gives its items, a single value one item, a missing claim
	 * none.
	 */
	public List<String> asStrings(MyPrincipal principal, String claim) {
		if (!(principal instanceof BaseOAuth2AuthenticationToken token)) return List.of();
		Object value = token.getTokenAttributes().get(claim);
		if (value == null) return List.of();
		if (value instanceof Collection<?> values) return values.stream().map(String::valueOf).toList();
		return List.of(String.valueOf(value));
	}

	/**
	 * The granted authorities, which the JWT converter fills from the configured role claims.
	 */
	public List<String> roles(MyPrincipal principal) {
		if (!(principal instanceof BaseOAuth2AuthenticationToken token)) return List.of();
		return token.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList();
	}

	public String client(MyPrincipal principal) {
		return principal instanceof BaseOAuth2AuthenticationToken token ? token.getClientId() : null;
	}

	public String subjectString(MyPrincipal principal) {
		return principal instanceof BaseOAuth2AuthenticationToken token ? token.getSubject() : null;
	}

	public String name(MyPrincipal principal) {
		return principal instanceof BaseOAuth2AuthenticationToken token ? token.getName() : null;
	}
}
