/*
 * Base for resolvers that keeps the handler registry and configured settings and decides each
 * requirement from handler vote counts. A subclass builds a context with initContext, runs the
 * matching handlers for each requirement, then ends that requirement with applyStrategy or
 * ignoreStrategy. Both of these reset the context's handler count, so the next requirement starts
 * at zero.
 */
package gr.belbefen.commons.web.authz.policy.resolver;

import gr.belbefen.commons.web.authz.handler.AuthorizationHandler;
import gr.belbefen.commons.web.authz.handler.AuthorizationHandlerContext;
import gr.belbefen.commons.web.authz.handler.AuthorizationHandlingStatistics;
import gr.belbefen.commons.web.authz.policy.AuthorizationPolicy;
import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class AuthorizationPolicyResolver {
	/**
	 * Handlers vote in registration order; the list stays null until the first registerHandlers
	 * call.
	 */
	protected List<AuthorizationHandler<? extends AuthorizationRequirement>> handlersRegistry;
	protected AuthorizationPolicyResolverStrategy strategy;
	protected List<? extends AuthorizationRequirement> extendedRequirements;
	protected List<Class<? extends AuthorizationHandler<? extends AuthorizationRequirement>>> disabledHandlers;

	@SafeVarargs
	public final void registerHandlers(AuthorizationHandler<? extends AuthorizationRequirement>... handlers) {
		// List.of rejects null handlers here.
		if (handlersRegistry == null) handlersRegistry = new ArrayList<>();
		handlersRegistry.addAll(List.of(handlers));
	}

	public final void registerHandlers(List<AuthorizationHandler<? extends AuthorizationRequirement>> handlers) {
		if (handlersRegistry == null) handlersRegistry = new ArrayList<>();
		handlersRegistry.addAll(handlers);
	}

	public abstract AuthorizationResult authorize(Principal principal, AuthorizationPolicy policy);

	public abstract AuthorizationResult authorize(Principal principal, Object resource, AuthorizationPolicy policy);

	public AuthorizationResult authorize(Principal principal, Object resource, @NotNull AuthorizationPolicy policy, List<? extends AuthorizationRequirement> requirements) {
		// The requirements are appended into the given policy itself, so a reused policy keeps
		// them on later calls; a null list makes addAll throw.
		return this.authorize(principal, resource, policy.withDynamicRequirements(requirements));
	}

	/**
	 * Decides one requirement from its votes; abstentions never count. With 2 hits and 1 miss,
	 * AFFIRMATIVE passes, CONSENSUS fails, UNANIMOUS fails.
	 */
	public final void applyStrategy(AuthorizationHandlingStatistics stats, AuthorizationHandlerContext context) {
		// This lazy default also covers a configurer whose strategy() returns null.
		if (this.strategy == null) this.strategy = AuthorizationPolicyResolverStrategy.AFFIRMATIVE_BASED;
		switch (this.strategy) {
			case AFFIRMATIVE_BASED -> {
				if (stats.hits > stats.misses) context.satisfyRequirement();
			}
			case CONSENSUS_BASED -> {
				if (stats.misses == 0 && stats.hits > 0) context.satisfyRequirement();
			}
			case UNANIMOUS_BASED -> {
				if (stats.misses == 0 && stats.hits > 0) context.satisfyRequirement();
			}
			case STRICT_AFFIRMATIVE_BASED -> {
				// With no hits and no misses the break skips satisfying, so 0 hits, 0 misses and 3
				// abstentions leave the requirement unsatisfied.
				if (allHandlersAbstained(stats)) break;
				if (stats.hits > stats.misses) context.satisfyRequirement();
			}
			case STRICT_CONSENSUS_BASED -> {
				if (allHandlersAbstained(stats)) break;
				if (stats.misses == 0 && stats.hits > 0) context.satisfyRequirement();
			}
			case STRICT_UNANIMOUS_BASED -> {
				if (allHandlersAbstained(stats)) break;
				if (stats.misses == 0 && stats.hits > 0) context.satisfyRequirement();
			}
		}
		// Runs for every strategy, including after a break.
		context.resetHandlersCount();
	}

	/**
	 * Marks the current requirement satisfied regardless of votes.
	 */
	public final void ignoreStrategy(AuthorizationHandlerContext context) {
		context.satisfyRequirement();
		context.resetHandlersCount();
	}

	protected final AuthorizationHandlerContext initContext(AuthorizationPolicy policy) {
		AuthorizationHandlerContext context = new AuthorizationHandlerContext();
		// Policy requirements come first, then the configurer's extended ones, which go into this
		// context only and never into the policy.
		if (policy != null && policy.getRequirements() != null && !policy.getRequirements().isEmpty()) {
			context.addRequirements(policy.getRequirements());
		}
		if (extendedRequirements != null) context.addRequirements(extendedRequirements);

		return context;
	}

	private Boolean allHandlersAbstained(AuthorizationHandlingStatistics stats) {
		return stats.hits == 0 && stats.misses == 0;
	}
}
