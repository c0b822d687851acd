/*
 * Boots the example application with MockMvc and points its "idp.uri" setting at an
 * IdentityProviderStub on a free port. Callers are signed in by exchanging their API keys at the
 * stub's token endpoint and sending the resulting bearer tokens. Each test checks one path through
 * the library: policies loaded into PermissionPolicyContext, permission, resource and method
 * checks, token validation, the API-key cache, the current principal and the logging context. Two
 * nested classes rerun checks in their own contexts, one with opaque tokens and one with a
 * configurer that disables a handler.
 */
package gr.belbefen.commons.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import gr.belbefen.commons.web.authz.configuration.PermissionPolicyContext;
import gr.belbefen.commons.web.authz.handler.AuthorizationHandler;
import gr.belbefen.commons.web.authz.handler.PermissionRoleAuthorizationHandler;
import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;
import gr.belbefen.commons.web.authz.policy.resolver.AuthorizationPolicyConfigurer;
import gr.belbefen.commons.web.oidc.apikey.ApiKeyCacheService;
import gr.belbefen.stubs.idp.IdentityProviderStub;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;

/**
 * The example application with the library as the program joins it, against the identity-provider
 * stand-in started on a free port.
 */
@SpringBootTest
@AutoConfigureMockMvc
class ExampleApplicationTest {

	static IdentityProviderStub idp;

	@DynamicPropertySource
	static void identityProvider(DynamicPropertyRegistry registry) throws Exception {
		// The server is started once and kept in a static field; nested classes build their own
		// contexts and run this method again, and the null check makes them share one server and
		// so one signing key.
		if (idp == null) idp = IdentityProviderStub.start(0);
		// The issuer URL carries the port the server was given, so the application sees the actual
		// free port.
		registry.add("idp.uri", idp::issuer);
	}

	MockMvc mvc;

	// taken before each test from the context it runs in, which for a nested class is its own
	@BeforeEach
	void useThisContext(@Autowired MockMvc current) {
		mvc = current;
	}

	/**
	 * Returns the raw access token for an API key, posted as a form with grant_type=api_key.
	 */
	static String token(String apiKey) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(idp.issuer() + "/connect/token"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("grant_type=api_key&api_key=" + apiKey)).build();
		String body = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
		// The greedy pattern keeps just the access_token value of the one-line JSON reply:
		// {"token_type":"Bearer","access_token":"abc","expires_in":3600} gives abc. A reply
		// without access_token, such as an error, comes back unchanged.
		return body.replaceAll(".*\"access_token\":\"([^\"]*)\".*", "$1");
	}

	void expect(String apiKey, String path, ResultMatcher status) throws Exception {
		// A null key sends no Authorization header, so the request is anonymous.
		mvc.perform(apiKey == null ? get(path) : get(path).header("Authorization", "Bearer " + token(apiKey))).andExpect(status);
	}

	@Test
	void policiesAreReadFromConfiguration(@Autowired PermissionPolicyContext context) {
		// Roles, clients and claim values each map to permissions: the department value finance
		// yields reports-finance. profile is open to any authenticated caller although no role
		// lists it, and ping is open to anonymous callers.
		assertThat(context.rolesHaving("orders-read")).containsExactlyInAnyOrder("admin", "SCOPE_admin");
		assertThat(context.clientsHaving("orders-create")).containsExactly("web-shop");
		assertThat(context.permissionsOfClaims("department", List.of("finance"))).containsExactly("reports-finance");
		assertThat(context.allowAnonymous("ping")).isTrue();
		assertThat(context.allowAuthenticated("profile")).isTrue();
		assertThat(context.rolesHaving("profile")).isEmpty();
	}

	@Test
	void permissionsAreGrantedByEachRouteAndAForceDenialAnswers403() throws Exception {
		// alice passes orders-read through her admin role and bob fails it; bob's client web-shop
		// gives him orders-create.
		expect("alice-key", "/api/check/orders-read", status().isOk());
		expect("bob-key", "/api/check/orders-read", status().isForbidden());
		expect("bob-key", "/api/check/orders-create", status().isOk());
		expect("carol-key", "/api/check/audit", status().isOk());
		expect("alice-key", "/api/check/audit", status().isForbidden());
		// profile needs only an authenticated caller, so bob passes; on /public the anonymous call
		// reaches the check and gets 403, while under /api it would get 401 first.
		expect("bob-key", "/api/check/profile", status().isOk());
		expect(null, "/public/check/ping", status().isOk());
		expect(null, "/public/check/profile", status().isForbidden());
	}

	@Test
	void resourcesAreCheckedThroughTheCallersMapper() throws Exception {
		// alice's department claim finance gives reports-finance, so the sales report, needing
		// reports-sales, is refused.
		expect("alice-key", "/api/reports/finance", status().isOk());
		expect("alice-key", "/api/reports/sales", status().isForbidden());
	}

	@Test
	void methodSecurityGrantsAndDenies() throws Exception {
		// alice's admin role meets @Secured and bob's SCOPE_user does not; the audit endpoint goes
		// through authorize('audit'), which carol passes.
		expect("alice-key", "/api/admin", status().isOk());
		expect("bob-key", "/api/admin", status().isForbidden());
		expect("carol-key", "/api/audit", status().isOk());
		expect("bob-key", "/api/audit", status().isForbidden());
	}

	@Test
	void jwtsAreValidated() throws Exception {
		expect("alice-key", "/api/check/profile", status().isOk());
		// Both keys yield tokens the application refuses with 401.
		expect("expired-key", "/api/check/profile", status().isUnauthorized());
		expect("dave-key", "/api/check/profile", status().isUnauthorized());
		String token = token("alice-key");
		// Replacing the last four characters of the signature with AAAA leaves header and claims
		// intact, but the signature no longer verifies.
		mvc.perform(get("/api/check/profile").header("Authorization", "Bearer " + token.substring(0, token.length() - 4) + "AAAA"))
				.andExpect(status().isUnauthorized());
	}

	@Test
	void anApiKeyIsExchangedOnceThenServedFromTheCache(@Autowired ApiKeyCacheService cache) throws Exception {
		// The key travels in the x-api-key header instead of a bearer token; the application
		// exchanges it and caches the result under the key.
		mvc.perform(get("/api/check/orders-create").header("x-api-key", "bob-key")).andExpect(status().isOk());
		ApiKeyCacheService.AccessKey cached = cache.lookup("bob-key");
		assertThat(cached).isNotNull();
		mvc.perform(get("/api/check/orders-create").header("x-api-key", "bob-key")).andExpect(status().isOk());
		// The second request leaves the very same cached entry in place, so no new exchange
		// replaced it.
		assertThat(cache.lookup("bob-key")).isSameAs(cached);
	}

	@Test
	void endpointsAreOpenOrNeedAnAuthenticatedCaller() throws Exception {
		expect(null, "/public/me", status().isOk());
		expect(null, "/api/check/profile", status().isUnauthorized());
		// An authenticated caller on a path outside /public and /api is still refused.
		expect("alice-key", "/elsewhere", status().isForbidden());
	}

	@Test
	void theCurrentPrincipalIsTheCallerOrAnonymous() throws Exception {
		// roles and department are one-element lists, which Spring's jsonPath value() compares
		// with a single expected value.
		mvc.perform(get("/public/me").header("Authorization", "Bearer " + token("alice-key")))
				.andExpect(jsonPath("$.authenticated").value(true))
				.andExpect(jsonPath("$.subject").value("alice"))
				.andExpect(jsonPath("$.name").value("Alice Admin"))
				.andExpect(jsonPath("$.client").value("back-office"))
				.andExpect(jsonPath("$.roles").value("admin"))
				.andExpect(jsonPath("$.department").value("finance"));
		// Without a token the principal exists but is not authenticated, and no subject is
		// written.
		mvc.perform(get("/public/me"))
				.andExpect(jsonPath("$.authenticated").value(false))
				.andExpect(jsonPath("$.subject").doesNotExist());
	}

	@Test
	@ExtendWith(OutputCaptureExtension.class)
	void theLoggingContextCarriesTheCallerForTheRequestOnly(CapturedOutput output) throws Exception {
		expect("carol-key", "/api/check/audit", status().isOk());
		// MockMvc runs the request on the test thread: while it runs, the MDC holds the caller's
		// sub, name and client, shown on ExampleController's log line, and afterwards sub is gone.
		assertThat(output).contains("[sub=carol name=Carol Clerk client=web-shop] ExampleController");
		assertThat(MDC.get("sub")).isNull();
		expect(null, "/public/check/ping", status().isOk());
		// The anonymous request logs its line with empty values, and singleElement shows it was
		// logged once, with nothing left over from carol's request.
		assertThat(output.toString().lines().filter(line -> line.endsWith("Checking permission ping")))
				.singleElement().asString().contains("[sub= name= client=]");
	}

	/**
	 * This class gets its own context with opaque tokens, which are checked through the stub's
	 * introspection endpoint; the expected answers match the JWT tests.
	 */
	@Nested
	@TestPropertySource(properties = "web.security.idp.resource.token-type=opaque")
	class OpaqueTokens {

		@Test
		void introspectedTokensAnswerAsJwtsDo() throws Exception {
			expect("alice-key", "/api/check/orders-read", status().isOk());
			expect("bob-key", "/api/check/orders-read", status().isForbidden());
			expect("alice-key", "/api/admin", status().isOk());
			expect("dave-key", "/api/check/profile", status().isUnauthorized());
			// Introspection returns the same claims, so bob's subject, client and SCOPE_user role
			// come through.
			mvc.perform(get("/public/me").header("Authorization", "Bearer " + token("bob-key")))
					.andExpect(jsonPath("$.subject").value("bob"))
					.andExpect(jsonPath("$.client").value("web-shop"))
					.andExpect(jsonPath("$.roles").value("SCOPE_user"));
		}
	}

	/**
	 * The imported configurer disables PermissionRoleAuthorizationHandler in this class's context:
	 * alice's orders-read, granted through her admin role, now gives 403, while bob's
	 * orders-create, granted to his client, still passes.
	 */
	@Nested
	@Import(WithoutRoleHandler.class)
	class CallersConfigurer {

		@Test
		void aDisabledHandlerNoLongerGrants() throws Exception {
			expect("alice-key", "/api/check/orders-read", status().isForbidden());
			expect("bob-key", "/api/check/orders-create", status().isOk());
		}
	}

	/**
	 * Carries no stereotype annotation, so only the nested class that imports it gets its bean.
	 */
	static class WithoutRoleHandler {
		@Bean
		AuthorizationPolicyConfigurer withoutRoleHandler() {
			return new AuthorizationPolicyConfigurer() {
				@Override
				public List<Class<? extends AuthorizationHandler<? extends AuthorizationRequirement>>> disableHandlers() {
					return List.of(PermissionRoleAuthorizationHandler.class);
				}
			};
		}
	}
}
