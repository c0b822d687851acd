/*
 * One claim rule inside a Permission: a claim name and the values of that claim which grant the
 * permission.
 */
package gr.belbefen.commons.web.authz.configuration;

import java.util.List;

public class PermissionClaims {

    private final String claim;
    private final List<String> values;

    public PermissionClaims(String claim, List<String> values) {
        this.claim = claim;
        this.values = values;
    }

    public String getClaim() {
        return claim;
    }

    public List<String> getValues() {
        return values;
    }
}
