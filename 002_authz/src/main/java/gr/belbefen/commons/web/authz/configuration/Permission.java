/*
 * Holds, in final fields, the policy for one permission as bound from configuration properties:
 * which roles, clients and claim values grant it, and whether anonymous or any authenticated
 * callers get it.
 */
package gr.belbefen.commons.web.authz.configuration;

import java.util.List;
import java.util.Set;

import org.springframework.boot.context.properties.bind.DefaultValue;

public class Permission {
    private final Set<String> roles;
    private final Set<String> clients;
    private final List<PermissionClaims> claims;
    private final Boolean allowAnonymous;
    private final Boolean allowAuthenticated;

    public Permission(@DefaultValue Set<String> roles, @DefaultValue List<PermissionClaims> claims, @DefaultValue Set<String> clients, @DefaultValue("false") Boolean allowAnonymous, @DefaultValue("false") Boolean allowAuthenticated) {
        this.roles = roles;
        this.claims = claims;
        this.clients = clients;
        this.allowAnonymous = allowAnonymous;
        this.allowAuthenticated = allowAuthenticated;
    }

    public Set<String> getRoles() {
        return this.roles;
    }

    public List<PermissionClaims> getClaims() {
        return this.claims;
    }

    public Set<String> getClients() {
        return this.clients;
    }

    public Boolean getAllowAnonymous() {
        return allowAnonymous;
    }

    public Boolean getAllowAuthenticated() {
        return allowAuthenticated;
    }
}
