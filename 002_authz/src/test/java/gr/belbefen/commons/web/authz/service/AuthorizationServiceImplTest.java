/*
 * Checks the authorization service's permission and resource checks for the fixture caller signed
 * into the security context. The requirement factory turns each Document into a match-any
 * requirement on the one permission it names. Admin holds read and own; secret and write are
 * granted to no one. The checks cover which methods need all resources, which need one, how the
 * permission check combines with them and what an empty list gives.
 */
package gr.belbefen.commons.web.authz.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import gr.belbefen.commons.web.authz.AuthzFixtures;
import gr.belbefen.commons.web.authz.policy.AuthorizationResource;
import gr.belbefen.commons.web.authz.policy.PermissionAuthorizationRequirement;
import gr.belbefen.commons.web.oidc.principal.CurrentPrincipalResolverFactory;
import gr.belbefen.tools.exception.MyForbiddenException;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.core.context.SecurityContextHolder;

class AuthorizationServiceImplTest {

	/**
	 * A resource whose requirement is the one permission it names.
	 */
	static class Document extends AuthorizationResource {
		/**
		 * The permission name that the service's requirement factory turns into this resource's
		 * requirement.
		 */
		final String permission;

		Document(String permission) {
			this.permission = permission;
		}
	}

	private final AuthorizationService service = new AuthorizationServiceImpl(new CurrentPrincipalResolverFactory(),
			AuthzFixtures.resolver(AuthzFixtures.context(Map.of(
					"authorization.policies.read.roles", "admin",
					"authorization.policies.own.roles", "admin"))),
			(resource, isProtected, permissions) -> new PermissionAuthorizationRequirement(List.of(((Document) resource).permission), false));

	@BeforeEach
	void signIn() {
		// The service finds its principal through the security context, so the caller must be set
		// before each test.
		SecurityContextHolder.getContext().setAuthentication(AuthzFixtures.caller());
	}

	@AfterEach
	void signOut() {
		// The context is held per thread, so it is cleared to keep the caller from leaking into
		// other tests.
		SecurityContextHolder.clearContext();
	}

	@Test
	void atLeastOneGrantsByPermissionOrElseByAnyResource() {
		List<Document> documents = List.of(new Document("secret"), new Document("own"));
		// The caller holds read, so the check passes even though the only resource, secret, is not
		// granted.
		assertThat(service.authorizeAtLeastOne(List.of(new Document("secret")), "read")).isTrue();
		// write is not granted, but the "own" document is, and one resource is enough.
		assertThat(service.authorizeAtLeastOne(documents, "write")).isTrue();
		// Neither the permission nor the only resource is granted, so the result is false.
		assertThat(service.authorizeAtLeastOne(List.of(new Document("secret")), "write")).isFalse();
		// with the permission check disabled only resources grant, and none means no
		assertThat(service.authorizeAtLeastOne(List.of(), true, "read")).isFalse();
		assertThat(service.authorizeAtLeastOne(List.of(new Document("secret")), true, "read")).isFalse();
		// The Force variant throws MyForbiddenException where the plain call would return false.
		assertThatThrownBy(() -> service.authorizeAtLeastOneForce(List.of(new Document("secret")), "write")).isInstanceOf(MyForbiddenException.class);
	}

	@Test
	void resourcesOnTheirOwnAreAllRequiredAndAnEmptyListDiffersByMethod() {
		// Without permissions every resource must pass: own and read both do, but secret in the
		// next check does not.
		assertThat(service.authorize(List.of(new Document("own"), new Document("read")))).isTrue();
		assertThat(service.authorize(List.of(new Document("own"), new Document("secret")))).isFalse();
		// An empty list fails authorize but passes authorizeAtLeastOne, and authorizeForce throws
		// for it.
		assertThat(service.authorize(List.of())).isFalse();
		assertThat(service.authorizeAtLeastOne(List.of())).isTrue();
		assertThat(service.authorizeAtLeastOne(List.of(new Document("secret"), new Document("own")))).isTrue();
		assertThatThrownBy(() -> service.authorizeForce(List.of())).isInstanceOf(MyForbiddenException.class);
	}

	@Test
	void permissionsAndResourcesAreCheckedTogetherUnlessDisabled() {
		// The permission and the resource must both pass; the next check fails on the permission
		// alone.
		assertThat(service.authorize(List.of(new Document("own")), "read")).isTrue();
		assertThat(service.authorize(List.of(new Document("own")), "write")).isFalse();
		// The true flag turns off the permission check, so the own document alone decides.
		assertThat(service.authorize(List.of(new Document("own")), true, "write")).isTrue();
		assertThat(service.authorize(List.of(new Document("secret")), "read")).isFalse();
		// With no resources only the permission counts, and read is granted.
		assertThat(service.authorize(List.of(), "read")).isTrue();
		assertThatThrownBy(() -> service.authorizeForce(List.of(new Document("secret")), "read")).isInstanceOf(MyForbiddenException.class);
	}
}
