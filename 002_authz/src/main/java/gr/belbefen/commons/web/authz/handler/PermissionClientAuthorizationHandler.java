/*
 * Grants a PermissionAuthorizationRequirement when the authenticated principal's client
 * identifier, read through the claim extractor, is listed among the clients of the required
 * permissions. It only returns ACCESS_GRANTED or ACCESS_NOT_DETERMINED.
 */
package gr.belbefen.commons.web.authz.handler;

import gr.belbefen.commons.web.authz.configuration.PermissionPolicyContext;
import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;
import gr.belbefen.commons.web.authz.policy.PermissionAuthorizationRequirement;
import gr.belbefen.commons.web.oidc.principal.MyPrincipal;
import gr.belbefen.commons.web.oidc.principal.extractor.ClaimExtractorFactory;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionClientAuthorizationHandler extends AuthorizationHandler<PermissionAuthorizationRequirement> {

    private final PermissionPolicyContext configuration;
    private final ClaimExtractorFactory claimExtractorFactory;

    @Autowired
    public PermissionClientAuthorizationHandler(PermissionPolicyContext configuration, ClaimExtractorFactory claimExtractorFactory) {
        this.configuration = configuration;
        this.claimExtractorFactory = claimExtractorFactory;
    }

    @Override
    public int handleRequirement(AuthorizationHandlerContext context, Object resource, AuthorizationRequirement requirement) {
        boolean isAuthenticated = ((MyPrincipal) context.getPrincipal()).isAuthenticated();
        // The cast requires the context principal to be a MyPrincipal; anonymous callers have no
        // client to match here.
        if (!isAuthenticated) return ACCESS_NOT_DETERMINED;
        
        PermissionAuthorizationRequirement req = (PermissionAuthorizationRequirement) requirement;
        // Abstaining on an empty list keeps matchAll from granting through the 0 == 0 size test
        // below.
        if(req.getRequiredPermissions().isEmpty()) return ACCESS_NOT_DETERMINED;

        String client = claimExtractorFactory.getInstance().client((MyPrincipal) context.getPrincipal());
        // A null or blank client cannot be meant to match a configured client, so the handler
        // abstains before querying the policy.
        if(client == null || client.trim().isEmpty()) return ACCESS_NOT_DETERMINED;

        int hits = 0;
        for (String permission : req.getRequiredPermissions()){
            boolean hasPermission = this.hasPermission(permission, client);
            if(hasPermission) hits++;
        }

        // Example: client app1, required [read, write], and app1 listed only under read gives hits
        // 1, so the check is granted when matchAll is false and not determined when it is true.
        if((req.getMatchAll() && req.getRequiredPermissions().size() == hits) || (!req.getMatchAll() && hits > 0)) return ACCESS_GRANTED;
        return ACCESS_NOT_DETERMINED;
    }

    @Override
    public Class<? extends AuthorizationRequirement> supporting() {
        return PermissionAuthorizationRequirement.class;
    }

    private boolean hasPermission(String permission, String client) {
        Set<String> permissionClients = this.configuration.clientsHaving(permission);
        // Exact, case-sensitive match against the permission's client set; an unknown permission
        // yields an empty set and so false.
        return permissionClients.contains(client);
    }

}
