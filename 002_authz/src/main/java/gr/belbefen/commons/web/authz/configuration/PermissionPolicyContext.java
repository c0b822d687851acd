/*
 * Query side of the permission policies for the handlers. It maps roles or claim values to
 * permissions, a permission back to its roles, claim values and clients, answers the two
 * open-access flags, and exposes a refresh hook.
 */
package gr.belbefen.commons.web.authz.configuration;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public interface PermissionPolicyContext {

	
	Set<String> permissionsOfRoles(Collection<String> roles);
	Set<String> permissionsOfClaims(String claim, Collection<String> values);
	Set<String> rolesHaving(String permission);
	Set<String> claimsHaving(String claim, String permission);
	Set<String> clientsHaving(String permission);
    Boolean allowAnonymous(String permission);
	Boolean allowAuthenticated(String permission);

	List<String> getRawExtendedClaims();
	HashMap<String, Permission> getRawPolicies();

	void refresh(boolean force);
}
