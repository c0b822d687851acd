/*
 * Checks that a JWT's aud claim names at least one configured audience; an unset or empty audience
 * set accepts every token.
 */
package gr.belbefen.commons.web.oidc.configuration;

import java.util.Set;

import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.jwt.Jwt;

public class AudienceValidator implements OAuth2TokenValidator<Jwt> {
    private final Set<String> audiences;

    public AudienceValidator(Set<String> audiences) {
        this.audiences = audiences;
    }

    @Override
    public OAuth2TokenValidatorResult validate(Jwt jwt) {
        if (this.audiences == null || this.audiences.isEmpty()) return OAuth2TokenValidatorResult.success();
        // Example: with {orders, billing} configured, a token with aud [billing] succeeds, while
        // aud [reports] or no aud claim fails with the token's audience list in the error
        // description.
        for (String audience : audiences)
            if (jwt.getAudience() != null && jwt.getAudience().contains(audience)) return OAuth2TokenValidatorResult.success();
        return OAuth2TokenValidatorResult.failure(new OAuth2Error(String.format("Invalid Jwt audience %s", jwt.getAudience())));
    }
}
