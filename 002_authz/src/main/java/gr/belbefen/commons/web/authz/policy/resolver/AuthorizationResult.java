/*
 * Immutable outcome of an authorization call; each factory call returns a new instance.
 */
package gr.belbefen.commons.web.authz.policy.resolver;

public class AuthorizationResult {
	private final boolean succeeded;

	public AuthorizationResult(boolean succeeded) {
		this.succeeded = succeeded;
	}

	public static AuthorizationResult success() {
		return new AuthorizationResult(true);
	}

	public static AuthorizationResult failure() {
		return new AuthorizationResult(false);
	}

	public boolean hasSucceeded() {
		return succeeded;
	}
}
