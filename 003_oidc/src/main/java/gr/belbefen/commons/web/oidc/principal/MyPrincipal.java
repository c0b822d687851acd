package gr.belbefen.commons.web.oidc.principal;

import java.security.Principal;

/**
 * The caller of the current request; an anonymous caller is a principal that is not authenticated.
 */
public interface MyPrincipal extends Principal {
	boolean isAuthenticated();
}
