/*
 * Holds one ClaimExtractor, created with the component, and returns that same instance on every
 * call.
 */
package gr.belbefen.commons.web.oidc.principal.extractor;

import org.springframework.stereotype.Component;

@Component
public class ClaimExtractorFactory {

	private final ClaimExtractor extractor = new ClaimExtractor();

	public ClaimExtractor getInstance() {
		return extractor;
	}
}
