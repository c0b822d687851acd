/*
 * Stores requirements given as varargs and builds each policy over a new ArrayList copy, so later
 * dynamic additions can grow it.
 */
package gr.belbefen.commons.web.authz.policy;

import java.util.ArrayList;
import java.util.List;

public class AuthorizationPolicyBuilder {
	
	private AuthorizationRequirement[] requirements;

	public AuthorizationPolicyBuilder withRequirements(AuthorizationRequirement... requirements) {
		this.requirements = requirements;
		return this;
	}

	public AuthorizationPolicy build() {
		return new AuthorizationPolicy(new ArrayList<>(List.of(this.requirements)));
	}

}
