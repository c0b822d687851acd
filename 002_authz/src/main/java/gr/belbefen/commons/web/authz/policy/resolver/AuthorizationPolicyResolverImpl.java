/*
 * Spring-managed resolver that registers five built-in permission handlers, optionally applies a
 * configurer, and authorizes a principal against a policy. For each requirement it asks every
 * registered handler whose supported class equals the requirement's class and that is not
 * disabled, tallies grants, denials and abstentions, and lets the strategy decide. Success needs a
 * non-null principal, at least one requirement, and every requirement satisfied.
 */
package gr.belbefen.commons.web.authz.policy.resolver;

import gr.belbefen.commons.web.authz.handler.AuthorizationHandler;
import gr.belbefen.commons.web.authz.handler.AuthorizationHandlerContext;
import gr.belbefen.commons.web.authz.handler.AuthorizationHandlingStatistics;
import gr.belbefen.commons.web.authz.handler.PermissionAnonymousAuthorizationHandler;
import gr.belbefen.commons.web.authz.handler.PermissionAuthenticatedAuthorizationHandler;
import gr.belbefen.commons.web.authz.handler.PermissionClaimAuthorizationHandler;
import gr.belbefen.commons.web.authz.handler.PermissionClientAuthorizationHandler;
import gr.belbefen.commons.web.authz.handler.PermissionRoleAuthorizationHandler;
import gr.belbefen.commons.web.authz.policy.AuthorizationPolicy;
import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;

import java.security.Principal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthorizationPolicyResolverImpl extends AuthorizationPolicyResolver {
	/**
	 * Runs before any configurer is applied, so these handlers vote ahead of custom ones.
	 */
	@Autowired
	public AuthorizationPolicyResolverImpl(
			PermissionAnonymousAuthorizationHandler anonymousAuthorizationHandler,
			PermissionAuthenticatedAuthorizationHandler authenticatedAuthorizationHandler,
			PermissionRoleAuthorizationHandler roleAuthorizationHandler,
			PermissionClientAuthorizationHandler clientAuthorizationHandler,
			PermissionClaimAuthorizationHandler claimAuthorizationHandler
	) {
		// Register the built-in permission handlers
		this.registerHandlers(
				anonymousAuthorizationHandler,
				authenticatedAuthorizationHandler,
				roleAuthorizationHandler,
				clientAuthorizationHandler,
				claimAuthorizationHandler
		);
	}

	/**
	 * Spring skips this method when no configurer bean exists; strategy, extended requirements and
	 * disabled handlers are replaced, while custom handlers are appended.
	 */
	@Autowired(required = false)
	protected void applyConfigurer(AuthorizationPolicyConfigurer configurer) {
		if (configurer != null) {
			this.strategy = configurer.strategy();
			if (configurer.addCustomHandlers() != null) this.registerHandlers(configurer.addCustomHandlers());
			this.extendedRequirements = configurer.extendRequirements();
			this.disabledHandlers = configurer.disableHandlers();
		}
	}

	@Override
	public final AuthorizationResult authorize(Principal principal, AuthorizationPolicy policy) {
		AuthorizationHandlerContext context = this.initContext(policy);

		// A policy with no requirements, and no extended ones either, is refused rather than
		// passed.
		if (context.getRequirements().isEmpty())
			return AuthorizationResult.failure();
		if (principal != null) {
			context.setPrincipal(principal);

			// Every requirement is evaluated even after one fails; the count comparison below
			// decides.
			context.getRequirements().forEach(rq -> this.handleRequirement(context, null, rq));

			// With two requirements, one satisfied and one with 1 hit and 1 miss under
			// AFFIRMATIVE_BASED (1 > 1 is false), 1 of 2 are satisfied, so this fails.
			return context.getSatisfiedRequirements() == context.getRequirements().size()
					? AuthorizationResult.success() : AuthorizationResult.failure();
		}
		return AuthorizationResult.failure();
	}

	@Override
	public final AuthorizationResult authorize(Principal principal, Object resource, AuthorizationPolicy policy) {
		AuthorizationHandlerContext context = this.initContext(policy);

		if (context.getRequirements().isEmpty())
			return AuthorizationResult.failure();
		if (principal != null) {
			context.setPrincipal(principal);

			// Same flow as the two-argument overload, except the resource reaches each handler.
			context.getRequirements().forEach(rq -> this.handleRequirement(context, resource, rq));

			return context.getSatisfiedRequirements() == context.getRequirements().size()
					? AuthorizationResult.success() : AuthorizationResult.failure();
		}
		return AuthorizationResult.failure();
	}

	private void handleRequirement(AuthorizationHandlerContext context, Object resource, AuthorizationRequirement requirement) {
		// Holds the hit, miss and abstention counts that applyStrategy reads for this requirement.
		AuthorizationHandlingStatistics stats = AuthorizationHandlingStatistics.getInstance();

		for (AuthorizationHandler<? extends AuthorizationRequirement> handler: this.handlersRegistry) {
			// Both checks compare exact classes, so a subclass of a supported requirement finds no
			// handler.
			if (!handler.supporting().equals(requirement.getClass())) {
				// Not Supported
				continue;
			} else if (this.disabledHandlers != null && this.disabledHandlers.contains(handler.getClass())) {
				// Disabled
				continue;
			} else {
				// ACCESS_GRANTED counts as a hit, ACCESS_DENIED as a miss, any other value as an abstention.
				int handlerResponse = handler.handleRequirement(context, resource, requirement);
				if (handlerResponse == AuthorizationHandler.ACCESS_GRANTED) {
					// Handler satisfied requirement
					stats.hits += 1;
				} else if (handlerResponse == AuthorizationHandler.ACCESS_DENIED) {
					// Handler evaluated negative
					stats.misses += 1;
				} else {
					// Handler abstained
					stats.abstained += 1;
				}

				// Handler is called
				context.handlerCalled();
			}
		}

		// If no handler ran, no strategy is applied and the requirement stays unsatisfied, which
		// fails the whole authorization.
		if (context.getHandlersCount() > 0)
			this.applyStrategy(stats, context);
	}
}
