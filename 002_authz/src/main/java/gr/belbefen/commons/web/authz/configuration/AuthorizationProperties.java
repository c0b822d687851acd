package gr.belbefen.commons.web.authz.configuration;

import java.util.HashMap;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from "authorization": the policies keyed by permission name, and the names of the claims
 * whose values may grant a permission.
 */
@ConfigurationProperties(prefix = "authorization")
public class AuthorizationProperties {

	private HashMap<String, Permission> policies = new HashMap<>();
	private List<String> extendedClaims;

	public HashMap<String, Permission> getPolicies() {
		return policies;
	}

	public void setPolicies(HashMap<String, Permission> policies) {
		this.policies = policies;
	}

	public List<String> getExtendedClaims() {
		return extendedClaims;
	}

	public void setExtendedClaims(List<String> extendedClaims) {
		this.extendedClaims = extendedClaims;
	}
}
