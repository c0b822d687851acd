/*
 * Wires Spring Security as a resource server. One filter chain maps the configured endpoint
 * patterns to open, authenticated or denied, and places an API key filter ahead of bearer-token
 * processing. A single authentication provider is picked at startup from the configured token
 * type. For jwt, the provider decodes with a decoder built from the issuer's OIDC metadata plus a
 * list of validators; for opaque, it asks an introspection endpoint using client credentials. All
 * settings come from WebSecurityProperties, and missing required settings stop startup with an
 * exception.
 */
package gr.belbefen.commons.web.oidc.configuration;

import gr.belbefen.commons.web.oidc.apikey.ApiKeyService;
import gr.belbefen.commons.web.oidc.configuration.converter.BaseJwtAuthenticationConverter;
import gr.belbefen.commons.web.oidc.configuration.converter.JwtOpaqueTokenAuthenticationConverter;
import gr.belbefen.commons.web.oidc.configuration.filter.ApiKeyFilter;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManagerResolver;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtDecoders;
import org.springframework.security.oauth2.jwt.JwtIssuerValidator;
import org.springframework.security.oauth2.jwt.JwtTimestampValidator;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationProvider;
import org.springframework.security.oauth2.server.resource.authentication.OpaqueTokenAuthenticationProvider;
import org.springframework.security.oauth2.server.resource.introspection.OpaqueTokenIntrospector;
import org.springframework.security.oauth2.server.resource.introspection.SpringOpaqueTokenIntrospector;
import org.springframework.security.oauth2.server.resource.web.authentication.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;

@Configuration
@EnableConfigurationProperties({WebSecurityProperties.class})
public class CiteAuthnSecurityConfiguration {

    private final WebSecurityProperties webSecurityProperties;
	// Field-injected, so it is only set once construction has finished; apiKeyFilter reads the
	// ApiKeyService from it when that bean is created.
	@Autowired
	private ApplicationContext applicationContext;

    @Autowired
    public CiteAuthnSecurityConfiguration(WebSecurityProperties webSecurityProperties) {
        this.webSecurityProperties = webSecurityProperties;
    }

    // Because this class is a proxied @Configuration, the calls to apiKeyFilter() from the
    // registration and chain methods return this same singleton rather than building new filters.
    @Bean(value = "apiKeyFilter")
    public Filter apiKeyFilter() {
        return new ApiKeyFilter(webSecurityProperties.getIdp().getApiKey(), applicationContext.getBean(ApiKeyService.class));
    }

    // The API key filter runs inside the security chain only, not a second time as a servlet filter.
    @Bean
    public FilterRegistrationBean<Filter> apiKeyFilterRegistration() {
        FilterRegistrationBean<Filter> registration = new FilterRegistrationBean<>(apiKeyFilter());
        registration.setEnabled(false);
        return registration;
    }

    // Allowed endpoints are open to anyone, authorized endpoints need an authenticated caller and any
    // other request is denied. The API key filter runs before the bearer filter, so the Authorization
    // header it puts is the one the bearer filter reads. Error dispatches are open, so that a 403 from
    // a controller reaches the caller as 403.
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http) throws Exception {
        return http
                .csrf(AbstractHttpConfigurer::disable)
                .authorizeHttpRequests(requests -> requests
                        .dispatcherTypeMatchers(DispatcherType.ERROR).permitAll()
                        .requestMatchers(webSecurityProperties.getAllowedEndpoints().toArray(String[]::new)).permitAll()
                        .requestMatchers(webSecurityProperties.getAuthorizedEndpoints().toArray(String[]::new)).authenticated()
                        .anyRequest().denyAll())
                .oauth2ResourceServer(resourceServer -> resourceServer.authenticationManagerResolver(tokenAuthenticationManagerResolver()))
                .addFilterBefore(apiKeyFilter(), BearerTokenAuthenticationFilter.class)
                .build();
    }

    @Bean("tokenAuthenticationResolver")
    public AuthenticationManagerResolver<HttpServletRequest> tokenAuthenticationManagerResolver() {
        AuthenticationProvider authenticationProvider;
        // Runs when the resolver bean is created, so the token type is fixed for the application's
        // lifetime.
        TokenType tokenType = resolveTokenType();

        authenticationProvider = switch (tokenType){
            case JWT -> jwtAuthenticationProvider();
            case OPAQUE -> opaqueTokenAuthenticationProvider();
            // Only reachable if TokenType gains a constant, since resolveTokenType throws for any
            // other setting.
            default -> throw new UnsupportedOperationException("Token type [" + tokenType + "] not supported");
        };

        // Every request gets the same provider, adapted to AuthenticationManager through a method
        // reference.
        return (request) -> authenticationProvider::authenticate;
    }

    // Matches the token-type setting case-insensitively, so JWT or Jwt both select JWT. Null or
    // any other value, such as ref, throws and fails startup.
    private TokenType resolveTokenType(){
        WebSecurityProperties.IdpConfig.ResourceServer resourceServerProperties = webSecurityProperties.getIdp().getResource();

        if (resourceServerProperties.getTokenType() != null && resourceServerProperties.getTokenType().equalsIgnoreCase("jwt")) return TokenType.JWT;

        if (resourceServerProperties.getTokenType() != null && resourceServerProperties.getTokenType().equalsIgnoreCase("opaque")) return TokenType.OPAQUE;

        throw new IllegalArgumentException("jwt or opaque configuration must be defined");
    }

    // Resource Server - JWT
    public JwtAuthenticationProvider jwtAuthenticationProvider() {
        JwtAuthenticationProvider jwtAuthenticationProvider = new JwtAuthenticationProvider(jwtDecoder());
        jwtAuthenticationProvider.setJwtAuthenticationConverter(jwtAuthenticationConverter());
        return jwtAuthenticationProvider;
    }

    public BaseJwtAuthenticationConverter jwtAuthenticationConverter() {
        // Defaults to {role} when no claims are configured.
        Set<String> authoritiesClaimNames = webSecurityProperties.getIdp().getResource().getJwt().getClaims();
        return new BaseJwtAuthenticationConverter(authoritiesClaimNames);
    }

    public JwtDecoder jwtDecoder() {
        // Requires the jwt section. fromOidcIssuerLocation fetches the issuer's discovery metadata
        // at startup, so an unreachable issuer stops the application from starting.
        String issuerUri = webSecurityProperties.getIdp().getResource().getJwt().getIssuerUri();
        // Taken as NimbusJwtDecoder for setJwtValidator, which the JwtDecoder interface does not offer.
        NimbusJwtDecoder jwtDecoder = JwtDecoders.fromOidcIssuerLocation(issuerUri);

        // setJwtValidator replaces the decoder's default validators. Expiry and not-before checks
        // are therefore added back explicitly, and the issuer is checked only when a non-blank
        // validIssuer is set.
        List<OAuth2TokenValidator<Jwt>> validators = new ArrayList<>();
        validators.add(new JwtTimestampValidator());

        if (webSecurityProperties.getIdp().getResource().getJwt().getValidIssuer() != null && !webSecurityProperties.getIdp().getResource().getJwt().getValidIssuer().isBlank())
            validators.add(new JwtIssuerValidator(webSecurityProperties.getIdp().getResource().getJwt().getValidIssuer()));

        // The audience validator is added only for a non-empty set. Every validator must pass, and
        // DelegatingOAuth2TokenValidator gathers the errors of each one that fails.
        if (webSecurityProperties.getIdp().getResource().getJwt().getAudiences() != null && !webSecurityProperties.getIdp().getResource().getJwt().getAudiences().isEmpty()) {
            validators.add(new AudienceValidator(webSecurityProperties.getIdp().getResource().getJwt().getAudiences()));
        }

        jwtDecoder.setJwtValidator(new DelegatingOAuth2TokenValidator<>(validators));

        return jwtDecoder;
    }

    // Resource Server - Opaque
    public AuthenticationProvider opaqueTokenAuthenticationProvider(){
        // The introspection result is turned into an Authentication by
        // JwtOpaqueTokenAuthenticationConverter instead of the provider's default conversion.
        OpaqueTokenAuthenticationProvider opaqueTokenAuthenticationProvider = new OpaqueTokenAuthenticationProvider(opaqueTokenIntrospector());
        opaqueTokenAuthenticationProvider.setAuthenticationConverter(new JwtOpaqueTokenAuthenticationConverter());
        return opaqueTokenAuthenticationProvider;
    }

    public OpaqueTokenIntrospector opaqueTokenIntrospector(){
        String introspectionUri = this.webSecurityProperties.getIdp().getResource().getOpaque().getIntrospectionUri();
        String clientId = this.webSecurityProperties.getIdp().getResource().getOpaque().getClientId();
        String clientSecret = this.webSecurityProperties.getIdp().getResource().getOpaque().getClientSecret();

        // Surrounding whitespace is removed before use, so a client id of " svc " becomes "svc";
        // the check below rejects only null values.
        introspectionUri = introspectionUri == null ? null : introspectionUri.strip();
        clientId = clientId == null ? null : clientId.strip();
        clientSecret = clientSecret == null ? null : clientSecret.strip();

        if (introspectionUri == null || clientId == null || clientSecret == null)
            throw new IllegalArgumentException("Pomolo introspection-uri, client-id and client-secret must be defined");

        // The client id and secret are sent to the introspection endpoint with each token check.
        return SpringOpaqueTokenIntrospector.withIntrospectionUri(introspectionUri)
                .clientId(clientId)
                .clientSecret(clientSecret)
                .build();
    }

}
