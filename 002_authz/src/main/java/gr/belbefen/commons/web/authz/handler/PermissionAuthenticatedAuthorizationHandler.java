/*
 * Grants a PermissionAuthorizationRequirement to any authenticated principal when the policy marks
 * the required permissions as open to all authenticated callers, whatever their roles or claims.
 * It only returns ACCESS_GRANTED or ACCESS_NOT_DETERMINED and never denies.
 */
package gr.belbefen.commons.web.authz.handler;

import gr.belbefen.commons.web.authz.configuration.PermissionPolicyContext;
import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;
import gr.belbefen.commons.web.authz.policy.PermissionAuthorizationRequirement;
import gr.belbefen.commons.web.oidc.principal.MyPrincipal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionAuthenticatedAuthorizationHandler extends AuthorizationHandler<PermissionAuthorizationRequirement> {

    private final PermissionPolicyContext configuration;

    @Autowired
    public PermissionAuthenticatedAuthorizationHandler(PermissionPolicyContext configuration) {
        this.configuration = configuration;
    }

    @Override
    public int handleRequirement(AuthorizationHandlerContext context, Object resource, AuthorizationRequirement requirement) {
        // The cast requires the context principal to be a MyPrincipal; anonymous callers get no
        // answer from this handler.
        boolean isAuthenticated = ((MyPrincipal) context.getPrincipal()).isAuthenticated();
        if (!isAuthenticated) return ACCESS_NOT_DETERMINED;
        
        PermissionAuthorizationRequirement req = (PermissionAuthorizationRequirement) requirement;
        // Abstaining on an empty list keeps matchAll from granting through the 0 == 0 size test
        // below.
        if(req.getRequiredPermissions().isEmpty()) return ACCESS_NOT_DETERMINED;

        int hits = 0;
        for (String permission : req.getRequiredPermissions()){
            boolean hasPermission = this.hasPermission(permission);
            if(hasPermission) hits++;
        }

        // Example: [list, export] with matchAll true and only list marked allowAuthenticated gives
        // hits 1 against size 2, so the result is not determined; with matchAll false, the same
        // hit grants.
        if((req.getMatchAll() && req.getRequiredPermissions().size() == hits) || (!req.getMatchAll() && hits > 0)) return ACCESS_GRANTED;
        return ACCESS_NOT_DETERMINED;
    }

    @Override
    public Class<? extends AuthorizationRequirement> supporting() {
        return PermissionAuthorizationRequirement.class;
    }

    private boolean hasPermission(String permission) {
        return this.configuration.allowAuthenticated(permission);
    }

}
