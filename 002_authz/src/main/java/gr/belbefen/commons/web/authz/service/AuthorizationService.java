/*
 * Declares Boolean access checks for the current caller against permission names, resource lists,
 * or both. Each "Force" variant throws where the plain one would return false. The "AtLeastOne"
 * variants pass as soon as any single resource passes.
 */
package gr.belbefen.commons.web.authz.service;

import gr.belbefen.commons.web.authz.policy.AuthorizationResource;

import java.util.List;

public interface AuthorizationService {

    Boolean authorize(String... permissions);

    Boolean authorizeForce(String... permissions);

    Boolean authorize(List<? extends AuthorizationResource> resources);

    Boolean authorizeForce(List<? extends AuthorizationResource> resources);

    Boolean authorize(List<? extends AuthorizationResource> resources, String... permissions);

    Boolean authorizeForce(List<? extends AuthorizationResource> resources, String... permissions);

    /**
     * When the flag is true, only the per-resource requirements are checked and the standalone
     * permission check is skipped.
     */
    Boolean authorize(List<? extends AuthorizationResource> resources, boolean disablePermissionAuthorizationRequirement, String... permissions);

    Boolean authorizeForce(List<? extends AuthorizationResource> resources, boolean disablePermissionAuthorizationRequirement, String... permissions);

    Boolean authorizeAtLeastOne(List<? extends AuthorizationResource> resources, String... permissions);

    Boolean authorizeAtLeastOne(List<? extends AuthorizationResource> resources, boolean disablePermissionAuthorizationRequirement, String... permissions);

    Boolean authorizeAtLeastOneForce(List<? extends AuthorizationResource> resources, String... permissions);

    Boolean authorizeAtLeastOneForce(List<? extends AuthorizationResource> resources, boolean disablePermissionAuthorizationRequirement, String... permissions);

    /**
     * Passes when any one resource satisfies the requirements mapped from it alone.
     */
    Boolean authorizeAtLeastOne(List<? extends AuthorizationResource> resources);

    Boolean authorizeAtLeastOneForce(List<? extends AuthorizationResource> resources);
}
