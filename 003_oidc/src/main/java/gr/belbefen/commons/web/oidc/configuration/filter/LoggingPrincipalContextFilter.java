/*
 * Puts identity values of the current principal into the SLF4J MDC so that log lines written
 * during a request carry them. Before the chain continues, it resolves the principal through the
 * resolver factory. For each MDC key configured in the properties, it stores the subject, client
 * or name produced by the claim extractor. The finally block removes those keys whether the chain
 * returns or throws, so values do not carry over to the next request on the same thread.
 */
package gr.belbefen.commons.web.oidc.configuration.filter;

import gr.belbefen.commons.web.oidc.principal.CurrentPrincipalResolverFactory;
import gr.belbefen.commons.web.oidc.principal.MyPrincipal;
import gr.belbefen.commons.web.oidc.principal.extractor.ClaimExtractorFactory;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class LoggingPrincipalContextFilter extends OncePerRequestFilter {

    @Autowired
	private LoggingPrincipalContextProperties properties;
    @Autowired
    private CurrentPrincipalResolverFactory currentPrincipalResolverFactory;
    @Autowired
    private ClaimExtractorFactory claimExtractorFactory;
	
	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		try {
			// The principal is resolved before the chain runs and may be null.
			MyPrincipal principal = this.currentPrincipalResolverFactory.getInstance().currentPrincipal();
			insertIntoMDC(principal);
			filterChain.doFilter(request, response);
		} finally {
			clearMDC();
		}
	}

	private void insertIntoMDC(MyPrincipal principal) {
		// With no principal nothing is added, though clearMDC still runs in the finally block.
		if (principal == null) return;

		// An entry is written only when both the configured key and the extracted value are
		// non-empty; an empty subject leaves the key absent.
		if (isSet(properties.getSubjectKey()) && isSet(claimExtractorFactory.getInstance().subjectString(principal)))
			MDC.put(properties.getSubjectKey(), claimExtractorFactory.getInstance().subjectString(principal));
		if (isSet(properties.getClientKey()) && isSet(claimExtractorFactory.getInstance().client(principal)))
			MDC.put(properties.getClientKey(), claimExtractorFactory.getInstance().client(principal));
		if (isSet(properties.getNameKey()) && isSet(claimExtractorFactory.getInstance().name(principal)))
			MDC.put(properties.getNameKey(), claimExtractorFactory.getInstance().name(principal));
	}

	/**
	 * Removes every configured key whether or not it was put, and leaves unconfigured keys
	 * untouched.
	 */
	void clearMDC() {
		if (isSet(properties.getSubjectKey())) MDC.remove(properties.getSubjectKey());
		if (isSet(properties.getClientKey())) MDC.remove(properties.getClientKey());
		if (isSet(properties.getNameKey())) MDC.remove(properties.getNameKey());
	}

	/**
	 * Only null and "" count as unset; a key of " " is treated as set.
	 */
	private Boolean isSet(String value) {
		return value != null && !value.isEmpty();
	}
}
