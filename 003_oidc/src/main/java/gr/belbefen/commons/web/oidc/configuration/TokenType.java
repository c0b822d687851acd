/*
 * The two token formats the resource server can validate.
 */
package gr.belbefen.commons.web.oidc.configuration;

public enum TokenType {
	JWT,
	OPAQUE
}
