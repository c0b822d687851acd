/*
 * Builds the authorization objects the tests share, wired as the application wires them.
 * Properties are bound from a flat map of "authorization.*" keys through Spring Boot's Binder, so
 * relaxed names such as allow-anonymous, comma lists and indexed claims[0] entries bind as they
 * would from configuration. A policy context is built over those properties, and a resolver over
 * the context with the five permission handlers. The calls go properties, then context, then
 * resolver; the caller token stands apart.
 */
package gr.belbefen.commons.web.authz;

import gr.belbefen.commons.web.authz.configuration.AuthorizationConfiguration;
import gr.belbefen.commons.web.authz.configuration.AuthorizationProperties;
import gr.belbefen.commons.web.authz.configuration.PermissionPolicyContextImpl;
import gr.belbefen.commons.web.authz.handler.PermissionAnonymousAuthorizationHandler;
import gr.belbefen.commons.web.authz.handler.PermissionAuthenticatedAuthorizationHandler;
import gr.belbefen.commons.web.authz.handler.PermissionClaimAuthorizationHandler;
import gr.belbefen.commons.web.authz.handler.PermissionClientAuthorizationHandler;
import gr.belbefen.commons.web.authz.handler.PermissionRoleAuthorizationHandler;
import gr.belbefen.commons.web.authz.policy.resolver.AuthorizationPolicyResolverImpl;
import gr.belbefen.commons.web.oidc.principal.extractor.ClaimExtractorFactory;
import gr.belbefen.commons.web.oidc.token.BaseOAuth2AuthenticationToken;

import java.util.Map;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * Policies bound from properties as the application binds them, the resolver with its built-in
 * handlers, and a caller holding a token.
 */
public final class AuthzFixtures {

	public static AuthorizationProperties properties(Map<String, String> properties) {
		// BindResult.get throws NoSuchElementException when nothing under "authorization" binds,
		// so an empty map fails here instead of giving empty properties.
		return new Binder(new MapConfigurationPropertySource(properties)).bind("authorization", AuthorizationProperties.class).get();
	}

	public static PermissionPolicyContextImpl context(Map<String, String> properties) {
		return new PermissionPolicyContextImpl(new AuthorizationConfiguration(properties(properties)));
	}

	public static AuthorizationPolicyResolverImpl resolver(PermissionPolicyContextImpl context) {
		ClaimExtractorFactory claims = new ClaimExtractorFactory();
		// Every handler shares the one context. The role, client and claim handlers also share one
		// extractor factory, so all of them read the caller the same way.
		return new AuthorizationPolicyResolverImpl(new PermissionAnonymousAuthorizationHandler(context),
				new PermissionAuthenticatedAuthorizationHandler(context), new PermissionRoleAuthorizationHandler(context, claims),
				new PermissionClientAuthorizationHandler(context, claims), new PermissionClaimAuthorizationHandler(context, claims));
	}

	/**
	 * A caller with role admin, client web-shop, department finance and team blue.
	 */
	public static BaseOAuth2AuthenticationToken caller() {
		// Jwt refuses an empty header map, so a header is set. The token is never verified, so
		// "none" only fills that slot.
		Jwt jwt = Jwt.withTokenValue("token").header("alg", "none").subject("alice")
				.claim("client_id", "web-shop").claim("department", "finance").claim("team", "blue").build();
		// The authority list carries the role "admin". Wrapping the JwtAuthenticationToken in
		// BaseOAuth2AuthenticationToken is the same step CurrentPrincipalResolver takes for a
		// token authentication that is not a MyPrincipal.
		return new BaseOAuth2AuthenticationToken(new JwtAuthenticationToken(jwt, AuthorityUtils.createAuthorityList("admin")));
	}
}
