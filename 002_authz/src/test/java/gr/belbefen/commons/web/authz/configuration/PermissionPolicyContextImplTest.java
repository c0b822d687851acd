/*
 * Checks that the policy context turns the permission-keyed policies into lookups by role, claim
 * value and client. It also checks that a refresh rebuilds them only when forced, and that a
 * reader waits while another thread is still building them.
 */
package gr.belbefen.commons.web.authz.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import gr.belbefen.commons.web.authz.AuthzFixtures;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PermissionPolicyContextImplTest {

	@Test
	void policiesAreInvertedAndLeftOutValuesDefaultToEmpty() {
		// The value "admin,user" binds as a two-item list, and the claims[0] keys bind as the
		// first claim rule of each permission. The ping policy only sets allow-anonymous, so its
		// roles, clients and allow-authenticated are left out.
		PermissionPolicyContextImpl context = AuthzFixtures.context(Map.of(
				"authorization.policies.read.roles", "admin",
				"authorization.policies.write.roles", "admin,user",
				"authorization.policies.read.claims[0].claim", "department",
				"authorization.policies.read.claims[0].values", "finance",
				"authorization.policies.write.claims[0].claim", "department",
				"authorization.policies.write.claims[0].values", "finance,sales",
				"authorization.policies.ping.allow-anonymous", "true"));

		assertThat(context.permissionsOfRoles(List.of("admin"))).containsExactlyInAnyOrder("read", "write");
		// The result is the union over the given roles. "guest" appears in no policy and adds
		// nothing, so only user's "write" comes back.
		assertThat(context.permissionsOfRoles(List.of("user", "guest"))).containsExactly("write");
		assertThat(context.permissionsOfClaims("department", List.of("finance"))).containsExactlyInAnyOrder("read", "write");
		assertThat(context.permissionsOfClaims("department", List.of("sales"))).containsExactly("write");
		assertThat(context.claimsHaving("department", "read")).containsExactly("finance");
		// Left-out lists come back empty, not null, and an unknown permission answers false
		// instead of throwing.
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

		// getRawPolicies hands back the live map the context reads from. The test adds a policy
		// giving write to role editor behind the context's back.
		context.getRawPolicies().put("write", new Permission(new HashSet<>(Set.of("editor")), List.of(), Set.of(), false, false));
		// An unforced refresh keeps the tables that were already built, so the added policy stays
		// unseen.
		context.refresh(false);
		assertThat(context.rolesHaving("write")).isEmpty();
		context.refresh(true);
		assertThat(context.permissionsOfRoles(List.of("editor"))).containsExactly("write");
	}

	@Test
	void aReaderWaitsForTheTablesThatAnotherThreadIsStillBuilding() throws Exception {
		CountDownLatch loading = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		PermissionPolicyContextImpl context = new PermissionPolicyContextImpl(new AuthorizationConfiguration(
				AuthzFixtures.properties(Map.of("authorization.policies.read.roles", "admin"))) {
			@Override
			public List<String> getRawExtendedClaims() {
				loading.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				return super.getRawExtendedClaims();
			}
		});
		// The first refresh builds the tables on its own thread. It blocks inside
		// getRawExtendedClaims after counting down loading.
		new Thread(() -> context.refresh(false)).start();
		loading.await();

		CompletableFuture<Set<String>> read = new CompletableFuture<>();
		Thread reader = new Thread(() -> {
			try {
				read.complete(context.permissionsOfRoles(List.of("admin")));
			} catch (RuntimeException e) {
				read.completeExceptionally(e);
			}
		});
		reader.start();
		while (reader.getState() != Thread.State.BLOCKED && !read.isDone()) Thread.onSpinWait();
		release.countDown();
		// The read must give admin's "read" from the finished tables, not an empty or partial
		// result. It is bounded at five seconds so a deadlock fails instead of hanging.
		assertThat(read.get(5, TimeUnit.SECONDS)).containsExactly("read");
	}
}
