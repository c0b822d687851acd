/*
 * Empty class with no state or behaviour of its own.
 */
package gr.belbefen.commons.web.authz.policy;

public class AuthorizationResource {

}
