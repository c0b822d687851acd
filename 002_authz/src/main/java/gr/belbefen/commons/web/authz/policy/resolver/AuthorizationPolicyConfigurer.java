/*
 * Lets an application tune the resolver through default methods: the strategy defaults to
 * AFFIRMATIVE_BASED, and null from any list method means nothing to add, extend or disable when
 * the resolver reads them at injection.
 */
package gr.belbefen.commons.web.authz.policy.resolver;

import gr.belbefen.commons.web.authz.handler.AuthorizationHandler;
import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;

import java.util.List;

public interface AuthorizationPolicyConfigurer {
	default AuthorizationPolicyResolverStrategy strategy() {
		return AuthorizationPolicyResolverStrategy.AFFIRMATIVE_BASED;
	}

	default List<AuthorizationHandler<? extends AuthorizationRequirement>> addCustomHandlers() {
		return null;
	}

	default List<? extends AuthorizationRequirement> extendRequirements() {
		return null;
	}

	default List<Class<? extends AuthorizationHandler<? extends AuthorizationRequirement>>> disableHandlers() {
		return null;
	}
}
