/*
 * Checks how the resolver turns handler votes into a decision under each strategy, and when
 * authorize fails outright. It also checks that a configurer's extra requirements join every
 * policy. The strategy test sets the vote counts by hand and calls applyStrategy directly, so no
 * handler runs there.
 */
package gr.belbefen.commons.web.authz.policy.resolver;

import static gr.belbefen.commons.web.authz.policy.resolver.AuthorizationPolicyResolverStrategy.AFFIRMATIVE_BASED;
import static gr.belbefen.commons.web.authz.policy.resolver.AuthorizationPolicyResolverStrategy.CONSENSUS_BASED;
import static gr.belbefen.commons.web.authz.policy.resolver.AuthorizationPolicyResolverStrategy.STRICT_AFFIRMATIVE_BASED;
import static gr.belbefen.commons.web.authz.policy.resolver.AuthorizationPolicyResolverStrategy.STRICT_CONSENSUS_BASED;
import static gr.belbefen.commons.web.authz.policy.resolver.AuthorizationPolicyResolverStrategy.STRICT_UNANIMOUS_BASED;
import static gr.belbefen.commons.web.authz.policy.resolver.AuthorizationPolicyResolverStrategy.UNANIMOUS_BASED;
import static org.assertj.core.api.Assertions.assertThat;

import gr.belbefen.commons.web.authz.AuthzFixtures;
import gr.belbefen.commons.web.authz.handler.AuthorizationHandlerContext;
import gr.belbefen.commons.web.authz.handler.AuthorizationHandlingStatistics;
import gr.belbefen.commons.web.authz.policy.AuthorizationPolicy;
import gr.belbefen.commons.web.authz.policy.AuthorizationPolicyBuilder;
import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;
import gr.belbefen.commons.web.authz.policy.PermissionAuthorizationRequirement;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.api.Test;

class AuthorizationPolicyResolverTest {

	/**
	 * Only read is granted, and only to role admin, which the fixture caller holds.
	 */
	private final AuthorizationPolicyResolverImpl resolver = AuthzFixtures.resolver(AuthzFixtures.context(Map.of(
			"authorization.policies.read.roles", "admin")));

	private static AuthorizationPolicy policy(AuthorizationRequirement... requirements) {
		return new AuthorizationPolicyBuilder().withRequirements(requirements).build();
	}

	private static final PermissionAuthorizationRequirement READ = new PermissionAuthorizationRequirement(List.of("read"), false);

	/**
	 * Each row gives hits and misses, then the expected outcome per strategy in the order of the
	 * strategies array. With 2 hits and 1 miss only the two affirmative strategies pass. A 1-1 tie
	 * passes none, 1-0 passes all, and any row with zero hits passes none.
	 */
	@ParameterizedTest
	@CsvSource({
			// hits, misses, then whether each strategy satisfies the requirement:
			// AFFIRMATIVE, CONSENSUS, UNANIMOUS, STRICT_AFFIRMATIVE, STRICT_CONSENSUS, STRICT_UNANIMOUS
			"2, 1, true,  false, false, true,  false, false",
			"1, 1, false, false, false, false, false, false",
			"1, 0, true,  true,  true,  true,  true,  true",
			"0, 1, false, false, false, false, false, false",
			"0, 0, false, false, false, false, false, false"})
	void eachStrategyDecidesFromTheVotes(int hits, int misses, boolean affirmative, boolean consensus, boolean unanimous,
			boolean strictAffirmative, boolean strictConsensus, boolean strictUnanimous) {
		// The order must match the boolean columns of the CSV rows, since expected is indexed the
		// same way.
		AuthorizationPolicyResolverStrategy[] strategies = {AFFIRMATIVE_BASED, CONSENSUS_BASED, UNANIMOUS_BASED,
				STRICT_AFFIRMATIVE_BASED, STRICT_CONSENSUS_BASED, STRICT_UNANIMOUS_BASED};
		boolean[] expected = {affirmative, consensus, unanimous, strictAffirmative, strictConsensus, strictUnanimous};
		for (int i = 0; i < strategies.length; i++) {
			AuthorizationHandlingStatistics stats = AuthorizationHandlingStatistics.getInstance();
			// Both counts are set again before every strategy, so each strategy decides from the
			// row's own numbers.
			stats.hits = hits;
			stats.misses = misses;
			AuthorizationHandlerContext context = new AuthorizationHandlerContext();
			// The strategy field is assigned directly on the shared resolver; each iteration
			// overwrites it before applyStrategy runs.
			resolver.strategy = strategies[i];
			resolver.applyStrategy(stats, context);
			// A pass shows up as exactly one satisfied requirement in the fresh handler context.
			assertThat(context.getSatisfiedRequirements() == 1).as(strategies[i].name()).isEqualTo(expected[i]);
		}
	}

	@Test
	void noPrincipalNoRequirementOrNoHandlerForTheRequirementsClassFails() {
		// The baseline: admin holds read, so the same policy passes here.
		assertThat(resolver.authorize(AuthzFixtures.caller(), policy(READ)).hasSucceeded()).isTrue();
		// A null principal gives a failed result rather than an exception.
		assertThat(resolver.authorize(null, policy(READ)).hasSucceeded()).isFalse();
		// The three-argument form with a null second argument and a policy with no requirements
		// fails.
		assertThat(resolver.authorize(AuthzFixtures.caller(), null, policy()).hasSucceeded()).isFalse();
		AuthorizationRequirement subclass = new PermissionAuthorizationRequirement(List.of("read"), false) { };
		// The anonymous subclass has its own class. The test expects no handler to take it, so
		// handlers are picked by exact requirement class, not by instanceof.
		assertThat(resolver.authorize(AuthzFixtures.caller(), policy(subclass)).hasSucceeded()).isFalse();
	}

	@Test
	void aConfigurersExtraRequirementsApplyToEveryPolicy() {
		// A separate resolver keeps the configurer from changing the one the other tests share.
		AuthorizationPolicyResolverImpl extended = AuthzFixtures.resolver(AuthzFixtures.context(Map.of("authorization.policies.read.roles", "admin")));
		extended.applyConfigurer(new AuthorizationPolicyConfigurer() {
			@Override
			public List<? extends AuthorizationRequirement> extendRequirements() {
				return List.of(new PermissionAuthorizationRequirement(List.of("write"), false));
			}
		});
		// The configurer adds a write requirement to every policy. The caller lacks write, so even
		// the READ policy now fails: the added requirement must pass too.
		assertThat(extended.authorize(AuthzFixtures.caller(), policy(READ)).hasSucceeded()).isFalse();
	}
}
