package gr.belbefen.commons.web.authz.policy.resolver;

/**
 * AFFIRMATIVE_BASED is the default. STRICT variants leave a requirement unsatisfied when every
 * handler abstained.
 */
public enum AuthorizationPolicyResolverStrategy {
    /**
     * No negative votes and at least one positive
     */
    UNANIMOUS_BASED,
    /**
     * More positive than negative votes
     */
    AFFIRMATIVE_BASED,
    /**
     * No negative votes and at least one positive
     */
    CONSENSUS_BASED,

    /**
     * At least one vote must exist and all must be true
     */
    STRICT_UNANIMOUS_BASED,

    /**
     * Most votes should be positive and one vote should exist
     */
    STRICT_AFFIRMATIVE_BASED,

    /**
     * No negative votes and at least one positive
     */
    STRICT_CONSENSUS_BASED

}
