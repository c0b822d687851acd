/*
 * Adapts an opaque-token introspection result into a JwtAuthenticationToken so later code can
 * treat it like a decoded JWT. convert first builds a Jwt from the raw token string and the
 * principal's attributes, filling in issue and expiry times. It then derives authorities from the
 * scope claim of that Jwt. When the scope yields nothing, it falls back to the principal's own
 * authorities. The header map is fixed because Jwt requires non-empty headers; no signature is
 * examined here.
 */
package gr.belbefen.commons.web.oidc.configuration.converter;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.OAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenAuthenticationConverter;

public class JwtOpaqueTokenAuthenticationConverter implements OpaqueTokenAuthenticationConverter {

    @Override
    public Authentication convert(String introspectedToken, OAuth2AuthenticatedPrincipal authenticatedPrincipal) {

        Jwt jwt = convertToJwt(introspectedToken,authenticatedPrincipal);

        Collection<GrantedAuthority> authorities = extractAuthorities(jwt, authenticatedPrincipal);

        return new JwtAuthenticationToken(jwt, authorities);
    }

    private Jwt convertToJwt(String tokenValue, OAuth2AuthenticatedPrincipal principal) {
        // The attributes are copied into a new map, so the claims of the Jwt are built from a
        // separate map and not the principal's own.
        Map<String, Object> claims = new HashMap<>(principal.getAttributes());

        // A missing iat becomes the current instant and a missing exp becomes one hour later; for
        // example, with no claims present the token spans 3600 seconds from now.
        Instant issuedAt = extractInstant(claims, "iat", Instant.now());
        Instant expiresAt = extractInstant(claims, "exp", Instant.now().plusSeconds(3600)); // Default 1 hour

        Map<String, Object> headers = new HashMap<>();
        headers.put("alg", "none");
        headers.put("typ", "JWT");

        return new Jwt(tokenValue, issuedAt, expiresAt, headers, claims);
    }

    private Instant extractInstant(Map<String, Object> claims, String claim, Instant defaultValue) {
        Object value = claims.get(claim);
        // Numbers are read as epoch seconds, so 3600 becomes one hour after the epoch. Values of
        // any other type, such as a String, fall through to the default.
        if (value instanceof Number) {
            return Instant.ofEpochSecond(((Number) value).longValue());
        } else if (value instanceof Instant) {
            return (Instant) value;
        }
        return defaultValue;
    }

    private Collection<GrantedAuthority> extractAuthorities(Jwt jwt, OAuth2AuthenticatedPrincipal principal) {
        Collection<GrantedAuthority> authorities = extractScopeAuthorities(jwt);
        // Introspection authorities are used only when the scope claim is absent, of an unhandled
        // type, or yields no entries.
        if (authorities.isEmpty()) {
            authorities = new ArrayList<>(principal.getAuthorities());
        }
        return authorities;
    }

    private Collection<GrantedAuthority> extractScopeAuthorities(Jwt jwt) {
        Object scope = jwt.getClaim("scope");
        if (scope instanceof String) {
            // "read write" becomes SCOPE_read and SCOPE_write. The split is on a single space, so
            // two consecutive spaces add an authority of just "SCOPE_".
            return Arrays.stream(((String) scope).split(" "))
                    .map(s -> new SimpleGrantedAuthority("SCOPE_" + s))
                    .collect(Collectors.toList());
        } else if (scope instanceof Collection) {
            // A list claim such as ["read","write"] gives the same result, using each element's
            // toString.
            return ((Collection<?>) scope).stream()
                    .map(s -> new SimpleGrantedAuthority("SCOPE_" + s.toString()))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
