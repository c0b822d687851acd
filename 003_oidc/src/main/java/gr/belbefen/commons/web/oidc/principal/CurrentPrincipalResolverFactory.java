/*
 * Holds one CurrentPrincipalResolver, created with the component, and returns that same instance
 * on every call.
 */
package gr.belbefen.commons.web.oidc.principal;

import org.springframework.stereotype.Component;

@Component
public class CurrentPrincipalResolverFactory {

	private final CurrentPrincipalResolver resolver = new CurrentPrincipalResolver();

	public CurrentPrincipalResolver getInstance() {
		return resolver;
	}
}
