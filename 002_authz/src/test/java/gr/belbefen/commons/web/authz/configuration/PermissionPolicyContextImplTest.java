package gr.belbefen.commons.web.authz.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import gr.belbefen.commons.web.authz.AuthzFixtures;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PermissionPolicyContextImplTest {

	@Test
	void policiesAreInvertedAndLeftOutValuesDefaultToEmpty() {
		PermissionPolicyContextImpl context = AuthzFixtures.context(Map.of(
				"authorization.policies.read.roles", "admin",
				"authorization.policies.write.roles", "admin,user",
				"authorization.policies.read.claims[0].claim", "department",
				"authorization.policies.read.claims[0].values", "finance",
				"authorization.policies.write.claims[0].claim", "department",
				"authorization.policies.write.claims[0].values", "finance,sales",
				"authorization.policies.ping.allow-anonymous", "true"));

		assertThat(context.permissionsOfRoles(List.of("admin"))).containsExactlyInAnyOrder("read", "write");
		assertThat(context.permissionsOfRoles(List.of("user", "guest"))).containsExactly("write");
		assertThat(context.permissionsOfClaims("department", List.of("finance"))).containsExactlyInAnyOrder("read", "write");
		assertThat(context.permissionsOfClaims("department", List.of("sales"))).containsExactly("write");
		assertThat(context.claimsHaving("department", "read")).containsExactly("finance");
		assertThat(context.rolesHaving("ping")).isEmpty();
		assertThat(context.clientsHaving("ping")).isEmpty();
		assertThat(context.allowAnonymous("ping")).isTrue();
		assertThat(context.allowAuthenticated("ping")).isFalse();
		assertThat(context.allowAnonymous("unknown")).isFalse();
	}

	@Test
	void onlyAForcedRefreshReloadsTheConfiguration() {
		PermissionPolicyContextImpl context = AuthzFixtures.context(Map.of("authorization.policies.read.roles", "admin"));
		assertThat(context.rolesHaving("write")).isEmpty();

		context.getRawPolicies().put("write", new Permission(new HashSet<>(Set.of("editor")), List.of(), Set.of(), false, false));
		context.refresh(false);
		assertThat(context.rolesHaving("write")).isEmpty();
		context.refresh(true);
		assertThat(context.permissionsOfRoles(List.of("editor"))).containsExactly("write");
	}
}
