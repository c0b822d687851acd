/*
 * Keeps the policy map and extended-claim list bound from AuthorizationProperties at construction,
 * for PermissionPolicyContextImpl to build its lookup tables from. It logs how many policies were
 * bound.
 */
package gr.belbefen.commons.web.authz.configuration;

import gr.belbefen.tools.logging.LoggerService;

import java.util.HashMap;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(AuthorizationProperties.class)
public class AuthorizationConfiguration {

	private static final LoggerService logger = new LoggerService(LoggerFactory.getLogger(AuthorizationConfiguration.class));

	private final HashMap<String, Permission> policies;
	private final List<String> extendedClaims;
	
	@Autowired
	public AuthorizationConfiguration(AuthorizationProperties authorizationProperties) {
		// The map and list are kept as the same references the properties object returned, so the
		// getters below hand those objects out unchanged.
		this.policies = authorizationProperties.getPolicies();
		this.extendedClaims = authorizationProperties.getExtendedClaims();
		logger.info("Authorization policies found: {}", this.policies.size());
	}

	public List<String> getRawExtendedClaims(){
		return this.extendedClaims;
	}

	/**
	 * A caller that changes the returned map changes it for every later caller.
	 */
	public HashMap<String, Permission> getRawPolicies() {
		return policies;
	}

}
