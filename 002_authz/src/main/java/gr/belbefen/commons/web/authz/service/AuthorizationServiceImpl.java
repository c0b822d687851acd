/*
 * Checks whether the current principal satisfies authorization policies that are built fresh for
 * each call, then returns the outcome or, in force mode, throws MyForbiddenException. Public
 * overloads funnel into three private helpers: a permission-only check, a permission check
 * followed by per-resource checks, and a per-resource check alone. Each resource gets its own
 * policy, whose requirements come from the requirement mapper, and resource loops stop at the
 * first failure. The "AtLeastOne" methods instead loop over one-element lists and stop at the
 * first success. The bean holds only its three injected collaborators.
 */
package gr.belbefen.commons.web.authz.service;

import gr.belbefen.commons.web.authz.policy.AuthorizationPolicy;
import gr.belbefen.commons.web.authz.policy.AuthorizationPolicyBuilder;
import gr.belbefen.commons.web.authz.policy.AuthorizationRequirementMapper;
import gr.belbefen.commons.web.authz.policy.AuthorizationResource;
import gr.belbefen.commons.web.authz.policy.PermissionAuthorizationRequirement;
import gr.belbefen.commons.web.authz.policy.resolver.AuthorizationPolicyResolver;
import gr.belbefen.commons.web.authz.policy.resolver.AuthorizationResult;
import gr.belbefen.commons.web.oidc.principal.CurrentPrincipalResolverFactory;
import gr.belbefen.commons.web.oidc.principal.MyPrincipal;
import gr.belbefen.tools.exception.MyForbiddenException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("authorizationService")
public class AuthorizationServiceImpl implements AuthorizationService {

    /**
     * getInstance() is called on every check, so the principal is resolved per call rather than
     * kept in this bean.
     */
    private final CurrentPrincipalResolverFactory principalResolverFactory;
    private final AuthorizationPolicyResolver authorizationPolicyResolver;
    private final AuthorizationRequirementMapper authorizationRequirementMapper;

    @Autowired
    public AuthorizationServiceImpl(
            CurrentPrincipalResolverFactory principalResolverFactory,
            AuthorizationPolicyResolver authorizationPolicyResolver,
            AuthorizationRequirementMapper authorizationRequirementMapper
    ) {
        this.principalResolverFactory = principalResolverFactory;
        this.authorizationPolicyResolver = authorizationPolicyResolver;
        this.authorizationRequirementMapper = authorizationRequirementMapper;
    }

    /**
     * Authorize permissions matchAny and force exception none
     */
    @Override
    public final Boolean authorize(String... permissions) {
        // Passes matchAll=false and force=false, so a failed check returns false instead of
        // throwing.
        return this.authorize(false, false, permissions);
    }

    /**
     * Authorize permissions matchAny and force exception on fail
     */
    @Override
    public final Boolean authorizeForce(String... permissions) {
        // Same permission-only check with force=true, so failure raises MyForbiddenException and a
        // normal return is always true.
        return this.authorize(false, true, permissions);
    }

    /**
     * Authorize resources against the provided permissions requirement
     */
    @Override
    public Boolean authorize(List<? extends AuthorizationResource> resources, String... permissions) {
        // Delegates with the permission requirement enabled, so for a non-empty list the
        // permission check runs before the per-resource checks.
        return this.authorize(resources, false, permissions);
    }

    /**
     * Authorize resources against the provided permissions requirement throwing an exception on fail
     */
    @Override
    public Boolean authorizeForce(List<? extends AuthorizationResource> resources, String... permissions) {
        return this.authorizeForce(resources, false, permissions);
    }

    @Override
    public Boolean authorize(List<? extends AuthorizationResource> resources, boolean disablePermissionAuthorizationRequirement, String... permissions) {
        // With no resources the call falls back to the permission-only check and the disable flag
        // has no effect; e.g. authorize(List.of(), true, "x") still checks "x".
        if (resources == null || resources.isEmpty()) {
            return this.authorize(permissions);
        }

        // Both branches pass matchAll=false; the flag only decides whether the standalone
        // permission requirement is checked before the resources.
        if (disablePermissionAuthorizationRequirement) {
            return this.authorizeOnlyResources(false, false, permissions, resources);
        } else {
            return this.authorizeWithResources(false, false, permissions, resources);
        }
    }

    @Override
    public Boolean authorizeForce(List<? extends AuthorizationResource> resources, boolean disablePermissionAuthorizationRequirement, String... permissions) {
        // Same fallback as the non-force overload, here to the throwing permission-only check.
        if (resources == null || resources.isEmpty()) {
            return this.authorizeForce(permissions);
        }

        if (disablePermissionAuthorizationRequirement) {
            return this.authorizeOnlyResources(false, true, permissions, resources);
        } else {
            return this.authorizeWithResources(false, true, permissions, resources);
        }
    }

    @Override
    public Boolean authorizeAtLeastOne(List<? extends AuthorizationResource> resources, String... permissions) {
        return this.authorizeAtLeastOne(resources, false, permissions);
    }

    @Override
    public Boolean authorizeAtLeastOne(List<? extends AuthorizationResource> resources, boolean disablePermissionAuthorizationRequirement, String... permissions) {
        // Unless disabled, the plain permission check is tried first; if it passes, the resources
        // are never examined.
        boolean isAuthorized = disablePermissionAuthorizationRequirement ? false : this.authorize(permissions);

        // With the flag on and a null or empty list, the loop is skipped and the result stays
        // false.
        if (!isAuthorized && resources != null && !resources.isEmpty()) {
            for (AuthorizationResource resource : resources) {
                // Each resource is checked alone, so one passing resource is enough; e.g. for [a,
                // b] where a fails and b passes, the second iteration returns true and the loop
                // stops.
                isAuthorized = this.authorizeOnlyResources(false, false, permissions, List.of(resource));
                if (isAuthorized) {
                    break;
                }
            }
        }

        return isAuthorized;
    }

    @Override
    public Boolean authorizeAtLeastOneForce(List<? extends AuthorizationResource> resources, String... permissions) {
        return this.authorizeAtLeastOneForce(resources, false, permissions);
    }

    @Override
    public Boolean authorizeAtLeastOneForce(List<? extends AuthorizationResource> resources, boolean disablePermissionAuthorizationRequirement, String... permissions) {
        boolean authorized = this.authorizeAtLeastOne(resources, disablePermissionAuthorizationRequirement, permissions);
        // Turns the combined boolean into an exception, so a normal return is always true.
        if (!authorized) throw new MyForbiddenException("Access is denied");
        return true;
    }

    @Override
    public Boolean authorizeAtLeastOne(List<? extends AuthorizationResource> resources) {
        // Starts true, so a null or empty list passes, whereas authorize(List) returns false for
        // an empty list.
        boolean isAuthorized = true;

        if (resources != null && !resources.isEmpty()) {
            for (AuthorizationResource resource : resources) {
                // Each call builds a policy only from that resource's mapped requirements, with no
                // permission names.
                isAuthorized = this.authorize(List.of(resource));
                if (isAuthorized) {
                    break;
                }
            }
        }

        return isAuthorized;
    }

    @Override
    public Boolean authorizeAtLeastOneForce(List<? extends AuthorizationResource> resources) {
        boolean authorized = this.authorizeAtLeastOne(resources);
        if (!authorized) throw new MyForbiddenException("Access is denied");
        return true;
    }

    /**
     * Authorize resources along with typed requirement handlers
     */
    @Override
    public Boolean authorize(List<? extends AuthorizationResource> resources) {
        MyPrincipal principal = principalResolverFactory.getInstance().currentPrincipal();
        // Starting from failure means an empty list returns false; a null list raises
        // NullPointerException at the loop.
        AuthorizationResult result = AuthorizationResult.failure();

        for (AuthorizationResource resource : resources) {
            // The mapper gets matchAll=false and null permissions, so the requirements derive from
            // the resource alone.
            AuthorizationPolicy policy = new AuthorizationPolicyBuilder()
                    .withRequirements(this.authorizationRequirementMapper.map(resource, false, null))
                    .build();

            result = this.authorizationPolicyResolver.authorize(principal, resource, policy);
            // Stops at the first failing resource; for [a, b] with a failing, b is never checked
            // and false is returned.
            if (!result.hasSucceeded()) {
                break;
            }
        }

        return result.hasSucceeded();
    }

    @Override
    public Boolean authorizeForce(List<? extends AuthorizationResource> resources) {
        MyPrincipal principal = principalResolverFactory.getInstance().currentPrincipal();
        AuthorizationResult result = AuthorizationResult.failure();

        for (AuthorizationResource resource : resources) {
            AuthorizationPolicy policy = new AuthorizationPolicyBuilder()
                    .withRequirements(this.authorizationRequirementMapper.map(resource, false, null))
                    .build();

            result = this.authorizationPolicyResolver.authorize(principal, resource, policy);
            if (!result.hasSucceeded()) {
                break;
            }
        }

        // Failure here, including an empty list, throws instead of returning false.
        if (!result.hasSucceeded()) throw new MyForbiddenException("Access is denied");
        return result.hasSucceeded();
    }

    /**
     * Shared permission-only check; force decides between throwing and returning false on failure.
     */
    private Boolean authorize(boolean matchAll, boolean force, String[] permissions) {
        MyPrincipal principal = principalResolverFactory.getInstance().currentPrincipal();
        AuthorizationPolicy policy = new AuthorizationPolicyBuilder()
                .withRequirements(new PermissionAuthorizationRequirement(List.of(permissions), matchAll))
                .build();
        AuthorizationResult result = this.authorizationPolicyResolver.authorize(principal, policy);

        if (!result.hasSucceeded() && force) throw new MyForbiddenException("Access is denied");
        return result.hasSucceeded();
    }

    private Boolean authorizeWithResources(boolean matchAll, boolean force, String[] permissions, List<? extends AuthorizationResource> resources) {
        MyPrincipal principal = principalResolverFactory.getInstance().currentPrincipal();
        AuthorizationPolicy policy = new AuthorizationPolicyBuilder()
                .withRequirements(new PermissionAuthorizationRequirement(List.of(permissions), matchAll))
                .build();
        AuthorizationResult result = this.authorizationPolicyResolver.authorize(principal, policy);

        // Resource checks run only after the permission requirement passes; otherwise that failed
        // result is returned.
        if (result.hasSucceeded() && resources != null) {
            for (AuthorizationResource resource : resources) {
                // Each resource's requirements are mapped from the resource together with the same
                // matchAll flag and permission names.
                policy = new AuthorizationPolicyBuilder()
                        .withRequirements(this.authorizationRequirementMapper.map(resource, matchAll, permissions))
                        .build();

                result = this.authorizationPolicyResolver.authorize(principal, resource, policy);
                if (!result.hasSucceeded()) {
                    break;
                }
            }
        }

        if (!result.hasSucceeded() && force) throw new MyForbiddenException("Access is denied");
        return result.hasSucceeded();
    }

    private Boolean authorizeOnlyResources(boolean matchAll, boolean force, String[] permissions, List<? extends AuthorizationResource> resources) {
        MyPrincipal principal = principalResolverFactory.getInstance().currentPrincipal();
        // Starts from success, so a null list passes without any check, and no principal-wide
        // permission check is made here.
        AuthorizationResult result = AuthorizationResult.success();
        if (resources != null) {
            for (AuthorizationResource resource : resources) {
                AuthorizationPolicy policy = new AuthorizationPolicyBuilder()
                        .withRequirements(this.authorizationRequirementMapper.map(resource, matchAll, permissions))
                        .build();

                result = this.authorizationPolicyResolver.authorize(principal, resource, policy);
                if (!result.hasSucceeded()) {
                    break;
                }
            }
        }

        // In force mode the result of the first failing resource causes a throw; otherwise the
        // boolean is returned.
        if (!result.hasSucceeded() && force) throw new MyForbiddenException("Access is denied");
        return result.hasSucceeded();
    }
}
