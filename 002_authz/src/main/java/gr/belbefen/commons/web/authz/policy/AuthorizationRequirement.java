/*
 * Marker type; handlers are matched to requirements by exact runtime class.
 */
package gr.belbefen.commons.web.authz.policy;

public interface AuthorizationRequirement {
}
