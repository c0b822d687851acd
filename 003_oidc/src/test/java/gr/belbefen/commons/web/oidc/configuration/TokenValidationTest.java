/*
 * Checks that the resource-server settings are validated when the token authentication resolver is
 * built, and which audiences a JWT must carry. The configuration is built straight from
 * WebSecurityProperties without a Spring context. A bad setting surfaces as
 * IllegalArgumentException from tokenAuthenticationManagerResolver.
 */
package gr.belbefen.commons.web.oidc.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.jwt.Jwt;

class TokenValidationTest {

	private static CiteAuthnSecurityConfiguration configuration(String tokenType, WebSecurityProperties.Opaque opaque) {
		// Only the token type and the opaque settings vary; the other argument stays null in every
		// case.
		WebSecurityProperties.IdpConfig.ResourceServer resource = new WebSecurityProperties.IdpConfig.ResourceServer(tokenType, null, opaque);
		return new CiteAuthnSecurityConfiguration(new WebSecurityProperties(true, Set.of(), Set.of(), new WebSecurityProperties.IdpConfig(null, resource)));
	}

	@Test
	void theTokenTypeMustBeJwtOrOpaqueAndOpaqueNeedsAllItsValues() {
		// A missing token type and an unknown one are both rejected.
		assertThatThrownBy(() -> configuration(null, null).tokenAuthenticationManagerResolver()).isInstanceOf(IllegalArgumentException.class);
		assertThatThrownBy(() -> configuration("saml", null).tokenAuthenticationManagerResolver()).isInstanceOf(IllegalArgumentException.class);
		// The type is matched regardless of case, so "Opaque" is accepted as a type. The rejection
		// comes from the missing client secret.
		assertThatThrownBy(() -> configuration("Opaque", new WebSecurityProperties.Opaque("client", null, "http://localhost/introspect")).tokenAuthenticationManagerResolver())
				.isInstanceOf(IllegalArgumentException.class);
		// All three opaque values are present, so the resolver builds, even with spaces around the
		// client id.
		assertThat(configuration("OPAQUE", new WebSecurityProperties.Opaque(" client ", "secret", "http://localhost/introspect")).tokenAuthenticationManagerResolver()).isNotNull();
	}

	@Test
	void aJwtNeedsOneOfTheConfiguredAudiences() {
		Jwt jwt = Jwt.withTokenValue("token").header("alg", "none").audience(List.of("orders-api", "billing-api")).build();
		// An empty audience set accepts any token.
		assertThat(new AudienceValidator(Set.of()).validate(jwt).hasErrors()).isFalse();
		// One shared audience, here billing-api, is enough; the others need not match.
		assertThat(new AudienceValidator(Set.of("billing-api", "other")).validate(jwt).hasErrors()).isFalse();
		// No shared audience means a validation error.
		assertThat(new AudienceValidator(Set.of("partner-api")).validate(jwt).hasErrors()).isTrue();
	}
}
