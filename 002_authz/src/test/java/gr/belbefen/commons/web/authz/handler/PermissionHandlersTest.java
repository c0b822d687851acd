/*
 * Runs permission requirements through the resolver with all five handlers. It uses the fixture
 * caller (role admin, client web-shop, department finance, team blue) and the anonymous principal.
 * The checks cover match-any against match-all, a permission granted through two claims,
 * anonymous-only grants and empty requirements.
 */
package gr.belbefen.commons.web.authz.handler;

import static org.assertj.core.api.Assertions.assertThat;

import gr.belbefen.commons.web.authz.AuthzFixtures;
import gr.belbefen.commons.web.authz.policy.AuthorizationPolicyBuilder;
import gr.belbefen.commons.web.authz.policy.PermissionAuthorizationRequirement;
import gr.belbefen.commons.web.authz.policy.resolver.AuthorizationPolicyResolverImpl;
import gr.belbefen.commons.web.oidc.principal.CurrentPrincipalResolver;
import gr.belbefen.commons.web.oidc.principal.MyPrincipal;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PermissionHandlersTest {

	/**
	 * extended-claims names department and team as the claims that may grant. by-claims is
	 * reachable through either claim value of the caller. "nobody" is granted to no one, and ping
	 * only allows anonymous callers.
	 */
	private final AuthorizationPolicyResolverImpl resolver = AuthzFixtures.resolver(AuthzFixtures.context(Map.of(
			"authorization.extended-claims", "department,team",
			"authorization.policies.by-role.roles", "admin",
			"authorization.policies.by-client.clients", "web-shop",
			"authorization.policies.by-claims.claims[0].claim", "department",
			"authorization.policies.by-claims.claims[0].values", "finance",
			"authorization.policies.by-claims.claims[1].claim", "team",
			"authorization.policies.by-claims.claims[1].values", "blue",
			"authorization.policies.nobody.allow-authenticated", "false",
			"authorization.policies.ping.allow-anonymous", "true")));

	// no authentication in the security context: the anonymous principal
	private final MyPrincipal anonymous = new CurrentPrincipalResolver().currentPrincipal();

	private boolean granted(MyPrincipal principal, boolean matchAll, String... permissions) {
		// matchAll false needs any one listed permission and true needs every one. Each call
		// builds a fresh policy holding that one requirement.
		return resolver.authorize(principal, new AuthorizationPolicyBuilder()
				.withRequirements(new PermissionAuthorizationRequirement(List.of(permissions), matchAll)).build()).hasSucceeded();
	}

	@Test
	void matchAnyNeedsOneGrantedPermissionAndMatchAllNeedsOneHandlerToGrantEvery() {
		assertThat(granted(AuthzFixtures.caller(), false, "by-role", "nobody")).isTrue();
		// "nobody" is never granted, so requiring both fails even though by-role passes.
		assertThat(granted(AuthzFixtures.caller(), true, "by-role", "nobody")).isFalse();
		// each is granted, but by different handlers, so no handler grants both
		assertThat(granted(AuthzFixtures.caller(), true, "by-role", "by-client")).isFalse();
	}

	@Test
	void aPermissionGrantedByTwoClaimsCountsOnce() {
		// department finance and team blue each grant by-claims. It still counts as one granted
		// permission, so match-all over that single permission passes.
		assertThat(granted(AuthzFixtures.caller(), true, "by-claims")).isTrue();
		// Adding "nobody" still fails, so the double grant of by-claims does not make up for the
		// missing permission.
		assertThat(granted(AuthzFixtures.caller(), true, "by-claims", "nobody")).isFalse();
	}

	@Test
	void allowAnonymousGrantsOnlyAnonymousCallers() {
		// ping's allow-anonymous grants the unauthenticated principal.
		assertThat(granted(anonymous, false, "ping")).isTrue();
		assertThat(granted(anonymous, false, "by-role", "by-client")).isFalse();
		// The same ping is refused to the signed-in caller, so allow-anonymous does not extend to
		// authenticated callers.
		assertThat(granted(AuthzFixtures.caller(), false, "ping")).isFalse();
	}

	@Test
	void anEmptyRequirementIsNeverGranted() {
		// With no permissions listed there is nothing to grant, and both callers are refused even
		// under match-all.
		assertThat(granted(AuthzFixtures.caller(), true)).isFalse();
		assertThat(granted(anonymous, true)).isFalse();
	}
}
