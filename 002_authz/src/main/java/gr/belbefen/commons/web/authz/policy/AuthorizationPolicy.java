/*
 * Holds the requirements a resolver must see satisfied in one mutable list, which getRequirements
 * exposes directly and withDynamicRequirements extends in place before returning the same policy.
 */
package gr.belbefen.commons.web.authz.policy;

import java.util.List;

public class AuthorizationPolicy {
	private final List<AuthorizationRequirement> requirements;

	AuthorizationPolicy(List<AuthorizationRequirement> authorizationRequirements) {
		this.requirements = authorizationRequirements;
	}

	public List<AuthorizationRequirement> getRequirements() {
		return this.requirements;
	}

	public AuthorizationPolicy withDynamicRequirements(List<? extends AuthorizationRequirement> requirements) {
		this.requirements.addAll(requirements);
		return this;
	}
}
