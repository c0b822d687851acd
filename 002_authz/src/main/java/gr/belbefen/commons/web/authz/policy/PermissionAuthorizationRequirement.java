/*
 * Requirement that carries a list of permission names and a matchAll flag, both stored as given
 * and exposed through getters; it does no checking itself.
 */
package gr.belbefen.commons.web.authz.policy;

import java.util.List;

public class PermissionAuthorizationRequirement implements AuthorizationRequirement {
	private final List<String> requiredPermissions;
	private final boolean matchAll;

	public PermissionAuthorizationRequirement(List<String> requiredPermissions, boolean matchAll) {
		this.requiredPermissions = requiredPermissions;
		this.matchAll = matchAll;
	}

	public List<String> getRequiredPermissions() {
		return requiredPermissions;
	}

	public boolean getMatchAll() {
		return matchAll;
	}
}
