/*
 * Holds the web.security settings as an immutable tree bound through constructors. The tree has
 * the enabled flag, two endpoint pattern sets, and an idp section split into API key exchange
 * settings and resource-server token settings. The resource section carries the token type string
 * plus separate Jwt and Opaque blocks, and CiteAuthnSecurityConfiguration reads only the block
 * matching the type. Defaults are declared with @DefaultValue on constructor parameters; other
 * object values stay null when unset.
 */
package gr.belbefen.commons.web.oidc.configuration;

import java.util.Set;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.ConstructorBinding;
import org.springframework.boot.context.properties.bind.DefaultValue;

@ConfigurationProperties(prefix = "web.security")
@ConditionalOnProperty(prefix = "web.security", name = "enabled", havingValue = "true", matchIfMissing = false)
public class WebSecurityProperties {
    private final boolean enabled;
    private final Set<String> authorizedEndpoints;
    private final Set<String> allowedEndpoints;
    /**
     * Has no default. The security configuration dereferences idp and its resource section without
     * null checks, so both must be set when security is on.
     */
    private final IdpConfig idp;

    @ConstructorBinding
    public WebSecurityProperties(boolean enabled, @DefaultValue Set<String> authorizedEndpoints, @DefaultValue Set<String> allowedEndpoints, IdpConfig idp) {
        this.enabled = enabled;
        this.authorizedEndpoints = authorizedEndpoints;
        this.allowedEndpoints = allowedEndpoints;
        this.idp = idp;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public Set<String> getAuthorizedEndpoints() {
        return this.authorizedEndpoints;
    }

    public Set<String> getAllowedEndpoints() {
        return this.allowedEndpoints;
    }

    public IdpConfig getIdp() {
        return idp;
    }

    /**
     * Groups identity-provider settings under web.security.idp: api-key for exchanging keys and
     * resource for validating incoming tokens.
     */
    public static final class IdpConfig {
        private final ApiKey apiKey;
        private final ResourceServer resource;

        @ConstructorBinding
        public IdpConfig(ApiKey apiKey, ResourceServer resource) {
            this.apiKey = apiKey;
            this.resource = resource;
        }

        public ApiKey getApiKey() {
            return apiKey;
        }

        public ResourceServer getResource() {
            return resource;
        }

        /**
         * Settings for trading an API key at the provider's token endpoint. grantType, clientId,
         * clientSecret and scope are sent as form fields together with the key.
         */
        public static class ApiKey {
            private final boolean enabled;
            private final String authorizationHeader;
            private final String apiKeyHeader;
            private final String idpUri;
            private final String grantType;
            private final String clientId;
            private final String clientSecret;
            private final String scope;

            /**
             * Unset values fall back to disabled, Authorization and x-api-key as header names, and
             * api_key as grant type. idpUri, clientId, clientSecret and scope stay null.
             */
            @ConstructorBinding
            public ApiKey(@DefaultValue("false") boolean enabled,
                          @DefaultValue("Authorization") String authorizationHeader,
                          @DefaultValue("x-api-key") String apiKeyHeader,
                          String idpUri,
                          @DefaultValue("api_key") String grantType,
                          String clientId,
                          String clientSecret,
                          String scope) {
                this.enabled = enabled;
                this.authorizationHeader = authorizationHeader;
                this.apiKeyHeader = apiKeyHeader;
                this.idpUri = idpUri;
                this.grantType = grantType;
                this.clientId = clientId;
                this.clientSecret = clientSecret;
                this.scope = scope;
            }

            public boolean isEnabled() {
                return enabled;
            }

            public String getAuthorizationHeader() {
                return authorizationHeader;
            }

            public String getApiKeyHeader() {
                return apiKeyHeader;
            }

            public String getIdpUri() {
                return idpUri;
            }

            public String getGrantType() {
                return grantType;
            }

            public String getClientId() {
                return clientId;
            }

            public String getClientSecret() {
                return clientSecret;
            }

            public String getScope() {
                return scope;
            }
        }

        /**
         * tokenType is kept as a raw string and matched case-insensitively to jwt or opaque; only
         * the block for that type needs values.
         */
        public static class ResourceServer {
            private final String tokenType;
            private final Jwt jwt;
            private final Opaque opaque;

            @ConstructorBinding
            public ResourceServer(String tokenType, Jwt jwt, Opaque opaque) {
                this.jwt = jwt;
                this.opaque = opaque;
                this.tokenType = tokenType;
            }

            public String getTokenType() {
                return tokenType;
            }

            public Jwt getJwt() {
                return jwt;
            }

            public Opaque getOpaque() {
                return opaque;
            }
        }
    }

    /**
     * Declared directly in WebSecurityProperties but bound under web.security.idp.resource.jwt,
     * because ResourceServer takes it as a constructor parameter.
     */
    public static final class Jwt {

        private final static String DEFAULT_CLAIM = "role";

        private final String issuerUri;
        /**
         * issuerUri is where discovery metadata is fetched. validIssuer, when non-blank, is the
         * exact iss value that tokens must carry, and it may differ from issuerUri.
         */
        private final String validIssuer;
        private final Set<String> claims;
        /**
         * Left null when unset, which turns audience checking off.
         */
        private final Set<String> audiences;


        public Jwt(String issuerUri,
                   String validIssuer,
                   Set<String> audiences,
                   @DefaultValue(DEFAULT_CLAIM) Set<String> claims) {
            this.issuerUri = issuerUri;
            this.validIssuer = validIssuer;
            this.claims = claims;
            this.audiences = audiences;
        }

        public String getIssuerUri() {
            return issuerUri;
        }

        public Set<String> getClaims() {
            return claims;
        }

        public Set<String> getAudiences() {
            return audiences;
        }

        public String getValidIssuer() {
            return validIssuer;
        }
    }

    public static final class Opaque {
        private final String introspectionUri;
        private final String clientId;
        private final String clientSecret;


        /**
         * Parameter order differs from field order. Constructor binding matches by parameter name,
         * so the order does not change which property lands where.
         */
        public Opaque(String clientId, String clientSecret, String introspectionUri) {
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.introspectionUri = introspectionUri;
        }

        public String getClientId() {
            return clientId;
        }

        public String getClientSecret() {
            return clientSecret;
        }

        public String getIntrospectionUri() {
            return introspectionUri;
        }

        
    }
}
