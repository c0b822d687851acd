/*
 * Public counters for hits, misses and abstentions; getInstance returns a new zeroed object on
 * each call.
 */
package gr.belbefen.commons.web.authz.handler;

public class AuthorizationHandlingStatistics {

    public int hits = 0;
    public int misses = 0;
    public int abstained = 0;

    public static AuthorizationHandlingStatistics getInstance() {return new AuthorizationHandlingStatistics();}
}
