/*
 * Declares a mapping from a resource, protection flag and permission names to one requirement.
 */
package gr.belbefen.commons.web.authz.policy;

public interface AuthorizationRequirementMapper {

	AuthorizationRequirement map(AuthorizationResource resource, boolean isProtected, String[] permissions);

}
