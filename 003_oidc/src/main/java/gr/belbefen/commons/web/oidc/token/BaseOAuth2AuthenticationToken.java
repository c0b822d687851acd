/*
 * Wraps a token authentication that has already been built and exposes its claims through the
 * MyPrincipal accessors. The superclass receives the delegate's token. Authorities, authentication
 * state, attributes and subject are read from the delegate on each call. Claim accessors cast the
 * raw attribute values and return null when a claim is absent.
 */
package gr.belbefen.commons.web.oidc.token;

import gr.belbefen.commons.web.oidc.principal.MyPrincipal;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.AbstractOAuth2Token;
import org.springframework.security.oauth2.server.resource.authentication.AbstractOAuth2TokenAuthenticationToken;

public class BaseOAuth2AuthenticationToken extends AbstractOAuth2TokenAuthenticationToken<AbstractOAuth2Token> implements MyPrincipal {
    /**
     * Every overriding getter reads from this; each constructor sets it once.
     */
    private final AbstractOAuth2TokenAuthenticationToken<? extends AbstractOAuth2Token> delegate;

    public BaseOAuth2AuthenticationToken(AbstractOAuth2TokenAuthenticationToken<? extends AbstractOAuth2Token> delegate) {
        // The delegate must be non-null, because its token is read before the field is assigned.
        super(delegate.getToken());
        this.setAuthenticated(true);
        this.delegate = delegate;
    }

    public BaseOAuth2AuthenticationToken(AbstractOAuth2TokenAuthenticationToken<? extends AbstractOAuth2Token> delegate, Collection<? extends GrantedAuthority> authorities) {
        super(delegate.getToken(), authorities);
        this.setAuthenticated(true);
        this.delegate = delegate;
    }

    public BaseOAuth2AuthenticationToken(AbstractOAuth2TokenAuthenticationToken<? extends AbstractOAuth2Token> delegate, Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
        super(delegate.getToken(), principal, credentials, authorities);
        this.setAuthenticated(true);
        this.delegate = delegate;
    }

	public String getSubject() {
		// The subject comes from the delegate's getName, while this class's getName returns the
		// "name" claim instead.
		return this.delegate.getName();
	}

	public String getName() {
		return (String) this.delegate.getTokenAttributes().get("name");
	}

	public String getClientId() {
		return (String) this.delegate.getTokenAttributes().get("client_id");
	}

	public Instant getNotBefore() {
		// The claim must already be an Instant; any other type throws ClassCastException.
		return (Instant) this.delegate.getTokenAttributes().get("nbf");
	}

	public Instant getExpiresAt() {
		return (Instant) this.delegate.getTokenAttributes().get("exp");
	}

	public Instant getAuthenticatedAt() {
		// Null when the claim is absent; a non-Long value throws ClassCastException. The value is
		// read as epoch seconds.
		Long authTime = (Long) this.delegate.getTokenAttributes().get("auth_time");
		return authTime == null ? null : Instant.ofEpochSecond(authTime);
	}

	public Collection<GrantedAuthority> getAuthorities() {
		// Returns the delegate's authorities, not any collection passed to a constructor.
		return this.delegate.getAuthorities();
	}

	public boolean isAuthenticated() {
		// Reports the delegate's state, so the constructors' setAuthenticated(true) calls do not
		// change this result.
		return this.delegate.isAuthenticated();
	}

	public Map<String, Object> getTokenAttributes() {
		return this.delegate.getTokenAttributes();
	}
}
