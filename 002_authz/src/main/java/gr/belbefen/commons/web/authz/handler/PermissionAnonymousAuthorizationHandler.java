/*
 * Grants a PermissionAuthorizationRequirement to an unauthenticated principal when the policy
 * marks the required permissions as open to anonymous callers. It only returns ACCESS_GRANTED or
 * ACCESS_NOT_DETERMINED and never denies.
 */
package gr.belbefen.commons.web.authz.handler;

import gr.belbefen.commons.web.authz.configuration.PermissionPolicyContext;
import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;
import gr.belbefen.commons.web.authz.policy.PermissionAuthorizationRequirement;
import gr.belbefen.commons.web.oidc.principal.MyPrincipal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionAnonymousAuthorizationHandler extends AuthorizationHandler<PermissionAuthorizationRequirement> {

    private final PermissionPolicyContext configuration;

    @Autowired
    public PermissionAnonymousAuthorizationHandler(PermissionPolicyContext configuration) {
        this.configuration = configuration;
    }

    @Override
    public int handleRequirement(AuthorizationHandlerContext context, Object resource, AuthorizationRequirement requirement) {
        // The cast requires the context principal to be a MyPrincipal; authenticated callers get
        // no answer from this handler.
        boolean isAnonymous = !((MyPrincipal) context.getPrincipal()).isAuthenticated();
        if (!isAnonymous) return ACCESS_NOT_DETERMINED;
        
        PermissionAuthorizationRequirement req = (PermissionAuthorizationRequirement) requirement;
        // An empty list must abstain here: with matchAll set, the size-equals-hits test would be 0
        // == 0 and would grant.
        if(req.getRequiredPermissions().isEmpty()) return ACCESS_NOT_DETERMINED;

        int hits = 0;
        for (String permission : req.getRequiredPermissions()){
            boolean hasPermission = this.hasPermission(permission);
            if(hasPermission) hits++;
        }

        // With matchAll, every listed permission must be anonymous-allowed; without it, one is
        // enough. Example: [read, write] with only read allowed gives hits = 1, so the check is
        // granted when matchAll is false and not determined when it is true.
        if((req.getMatchAll() && req.getRequiredPermissions().size() == hits) || (!req.getMatchAll() && hits > 0)) return ACCESS_GRANTED;
        return ACCESS_NOT_DETERMINED;
    }

    @Override
    public Class<? extends AuthorizationRequirement> supporting() {
        return PermissionAuthorizationRequirement.class;
    }

    private boolean hasPermission(String permission) {
        return this.configuration.allowAnonymous(permission);
    }

}
