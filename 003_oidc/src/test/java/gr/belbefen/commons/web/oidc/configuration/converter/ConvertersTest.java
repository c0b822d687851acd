/*
 * Checks the two token converters. An introspected opaque token becomes a JwtAuthenticationToken
 * whose authorities come from its scope, with defaults for missing times. A signed JWT becomes a
 * BaseOAuth2AuthenticationToken whose authorities come from the configured claims and whose
 * subject comes from the principal claim.
 */
package gr.belbefen.commons.web.oidc.configuration.converter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import gr.belbefen.commons.web.oidc.token.BaseOAuth2AuthenticationToken;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.core.DefaultOAuth2AuthenticatedPrincipal;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

class ConvertersTest {

	private static List<String> authorities(Authentication authentication) {
		return authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList();
	}

	private static JwtAuthenticationToken opaque(Map<String, Object> attributes) {
		// The introspection principal carries one authority, from-introspection, to show when the
		// converter keeps it.
		return (JwtAuthenticationToken) new JwtOpaqueTokenAuthenticationConverter().convert("token",
				new DefaultOAuth2AuthenticatedPrincipal(attributes, AuthorityUtils.createAuthorityList("from-introspection")));
	}

	@Test
	void anIntrospectedTokenBecomesAJwtWithScopeAuthorities() {
		// Without iat and exp the token is issued now and expires 3600 seconds later. The scope
		// string "read write" is split on spaces and each part gets the SCOPE_ prefix.
		JwtAuthenticationToken noTimes = opaque(Map.of("sub", "alice", "scope", "read write"));
		assertThat(noTimes.getName()).isEqualTo("alice");
		assertThat(noTimes.getToken().getIssuedAt()).isCloseTo(Instant.now(), within(5, ChronoUnit.SECONDS));
		assertThat(noTimes.getToken().getExpiresAt()).isCloseTo(Instant.now().plusSeconds(3600), within(5, ChronoUnit.SECONDS));
		assertThat(authorities(noTimes)).containsExactly("SCOPE_read", "SCOPE_write");

		// iat given as the number 1000 and exp given as an Instant both come out as epoch-second
		// instants. A scope given as a list is used item by item.
		JwtAuthenticationToken timed = opaque(Map.of("sub", "alice", "iat", 1000, "exp", Instant.ofEpochSecond(2000), "scope", List.of("read")));
		assertThat(timed.getToken().getIssuedAt()).isEqualTo(Instant.ofEpochSecond(1000));
		assertThat(timed.getToken().getExpiresAt()).isEqualTo(Instant.ofEpochSecond(2000));
		assertThat(authorities(timed)).containsExactly("SCOPE_read");

		// Without a scope claim, the authorities from introspection are kept.
		assertThat(authorities(opaque(Map.of("sub", "alice")))).containsExactly("from-introspection");
	}

	@Test
	void aJwtsAuthoritiesComeFromTheConfiguredClaimsAndItsSubjectFromThePrincipalClaim() {
		Jwt jwt = Jwt.withTokenValue("token").header("alg", "none").subject("alice")
				.claim("preferred_username", "alice@example.org").claim("role", List.of("admin")).claim("groups", "staff").build();
		// Authorities are read from role then groups, in set order. The list claim gives its items
		// and the single string one item, hence admin then staff.
		BaseJwtAuthenticationConverter converter = new BaseJwtAuthenticationConverter(new LinkedHashSet<>(List.of("role", "groups")));
		BaseOAuth2AuthenticationToken token = converter.convert(jwt);
		assertThat(token.getSubject()).isEqualTo("alice");
		// The test expects no authentication time for this token.
		assertThat(token.getAuthenticatedAt()).isNull();
		assertThat(authorities(token)).containsExactly("admin", "staff");

		converter.setPrincipalClaimName("preferred_username");
		// After switching the principal claim, the subject comes from preferred_username instead
		// of sub.
		assertThat(converter.convert(jwt).getSubject()).isEqualTo("alice@example.org");
		// A null claim set gives no authorities rather than failing.
		assertThat(authorities(new BaseJwtAuthenticationConverter(null).convert(jwt))).isEmpty();
	}
}
