/*
 * Grants a PermissionAuthorizationRequirement when the authenticated principal holds, among the
 * roles read through the claim extractor, a role the policy gives to the required permissions. It
 * only returns ACCESS_GRANTED or ACCESS_NOT_DETERMINED.
 */
package gr.belbefen.commons.web.authz.handler;

import gr.belbefen.commons.web.authz.configuration.PermissionPolicyContext;
import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;
import gr.belbefen.commons.web.authz.policy.PermissionAuthorizationRequirement;
import gr.belbefen.commons.web.oidc.principal.MyPrincipal;
import gr.belbefen.commons.web.oidc.principal.extractor.ClaimExtractorFactory;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionRoleAuthorizationHandler extends AuthorizationHandler<PermissionAuthorizationRequirement> {

    private final PermissionPolicyContext configuration;
    private final ClaimExtractorFactory claimExtractorFactory;

    @Autowired
    public PermissionRoleAuthorizationHandler(PermissionPolicyContext configuration, ClaimExtractorFactory claimExtractorFactory) {
        this.configuration = configuration;
        this.claimExtractorFactory = claimExtractorFactory;
    }

    @Override
    public int handleRequirement(AuthorizationHandlerContext context, Object resource, AuthorizationRequirement requirement) {
        boolean isAuthenticated = ((MyPrincipal) context.getPrincipal()).isAuthenticated();
        // The cast requires the context principal to be a MyPrincipal; anonymous callers have no
        // roles to match here.
        if (!isAuthenticated) return ACCESS_NOT_DETERMINED;
        
        PermissionAuthorizationRequirement req = (PermissionAuthorizationRequirement) requirement;
        // Abstaining on an empty list keeps matchAll from granting through the 0 == 0 size test
        // below.
        if(req.getRequiredPermissions().isEmpty()) return ACCESS_NOT_DETERMINED;

        int hits = 0;
        // Roles are extracted once per check and reused for every permission.
        List<String> roles = claimExtractorFactory.getInstance().roles((MyPrincipal) context.getPrincipal());
        for (String permission : req.getRequiredPermissions()){
            boolean hasPermission = this.hasPermission(permission, roles);
            if(hasPermission) hits++;
        }

        // With matchAll, each required permission needs a role of its own among the principal's;
        // without it, a single matching permission grants.
        if((req.getMatchAll() && req.getRequiredPermissions().size() == hits) || (!req.getMatchAll() && hits > 0)) return ACCESS_GRANTED;
        return ACCESS_NOT_DETERMINED;
    }

    @Override
    public Class<? extends AuthorizationRequirement> supporting() {
        return PermissionAuthorizationRequirement.class;
    }

    private boolean hasPermission(String permission, List<String> roles) {
        Set<String> permissionRoles = this.configuration.rolesHaving(permission);
        // One shared role is enough for a permission. Example: principal roles [user, editor] and
        // rolesHaving(publish) = {editor} give true; an unknown permission gives an empty set and
        // so false.
        return roles.stream().anyMatch(permissionRoles::contains);
    }

}
