/*
 * Grants a PermissionAuthorizationRequirement to an authenticated principal whose values for the
 * configured extended claims match the values a policy lists for the required permissions. For
 * each required permission, it tries the extended claims in list order, reads the principal's
 * values through the claim extractor, and stops at the first claim that grants it. It only returns
 * ACCESS_GRANTED or ACCESS_NOT_DETERMINED.
 */
package gr.belbefen.commons.web.authz.handler;

import gr.belbefen.commons.web.authz.configuration.PermissionPolicyContext;
import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;
import gr.belbefen.commons.web.authz.policy.PermissionAuthorizationRequirement;
import gr.belbefen.commons.web.oidc.principal.MyPrincipal;
import gr.belbefen.commons.web.oidc.principal.extractor.ClaimExtractorFactory;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PermissionClaimAuthorizationHandler extends AuthorizationHandler<PermissionAuthorizationRequirement> {

    private final PermissionPolicyContext configuration;
    private final ClaimExtractorFactory claimExtractorFactory;

    @Autowired
    public PermissionClaimAuthorizationHandler(PermissionPolicyContext configuration, ClaimExtractorFactory claimExtractorFactory) {
        this.configuration = configuration;
        this.claimExtractorFactory = claimExtractorFactory;
    }

    @Override
    public int handleRequirement(AuthorizationHandlerContext context, Object resource, AuthorizationRequirement requirement) {
        boolean isAuthenticated = ((MyPrincipal) context.getPrincipal()).isAuthenticated();
        if (!isAuthenticated) return ACCESS_NOT_DETERMINED;
        
        PermissionAuthorizationRequirement req = (PermissionAuthorizationRequirement) requirement;
        // Abstaining on an empty list keeps matchAll from granting through the 0 == 0 size test
        // below.
        if(req.getRequiredPermissions().isEmpty()) return ACCESS_NOT_DETERMINED;
        // Only the claims in the extended-claim list are consulted, so with none configured this
        // handler cannot grant anything.
        if(configuration.getRawExtendedClaims() == null || configuration.getRawExtendedClaims().isEmpty()) return ACCESS_NOT_DETERMINED;

        int hits = 0;
        for (String permission : req.getRequiredPermissions()) {
            for (String claim : this.configuration.getRawExtendedClaims()) {
                // The values are extracted again for each permission and claim pair, through the
                // instance the factory returns on that call.
                List<String> claimValues = claimExtractorFactory.getInstance().asStrings((MyPrincipal) context.getPrincipal(), claim);
                boolean hasPermission = this.hasPermission(permission, claim, claimValues);
                // a permission counts once, however many claims grant it
                if (hasPermission) {
                    hits++;
                    break;
                }
            }
        }

        // Example: required [read, write], matchAll true, extended claims [dept, team]. If dept
        // grants read and team grants write, hits reaches 2 and the check is granted; if only dept
        // matches, hits stays 1 and the check is not determined.
        if((req.getMatchAll() && req.getRequiredPermissions().size() == hits) || (!req.getMatchAll() && hits > 0)) return ACCESS_GRANTED;
        return ACCESS_NOT_DETERMINED;
    }

    @Override
    public Class<? extends AuthorizationRequirement> supporting() {
        return PermissionAuthorizationRequirement.class;
    }

    private boolean hasPermission(String permission, String claim, List<String> values) {
        Set<String> permissionClaimValues = this.configuration.claimsHaving(claim, permission);
        // True when at least one of the principal's values is among the policy's values for this
        // claim and permission. Because an unknown claim or permission comes back as an empty set,
        // the test is then simply false.
        return !values.stream().filter(permissionClaimValues::contains).collect(Collectors.toSet()).isEmpty();
    }

}
