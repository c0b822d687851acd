/*
 * Exposes the endpoints the example uses to exercise the library's checks: a named permission, a
 * department report checked as a resource, and two method-security annotations. A fourth endpoint
 * reports the current caller's claims. AuthorizationService does each programmatic check, and the
 * two factories supply the principal resolver and claim extractor that /public/me reads from.
 */
package gr.belbefen.commons.example;

import gr.belbefen.commons.web.authz.service.AuthorizationService;
import gr.belbefen.commons.web.oidc.principal.CurrentPrincipalResolverFactory;
import gr.belbefen.commons.web.oidc.principal.MyPrincipal;
import gr.belbefen.commons.web.oidc.principal.extractor.ClaimExtractor;
import gr.belbefen.commons.web.oidc.principal.extractor.ClaimExtractorFactory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

	private static final Logger logger = LoggerFactory.getLogger(ExampleController.class);

	private final AuthorizationService authorizationService;
	private final CurrentPrincipalResolverFactory principalResolverFactory;
	private final ClaimExtractorFactory claimExtractorFactory;

	public ExampleController(AuthorizationService authorizationService, CurrentPrincipalResolverFactory principalResolverFactory, ClaimExtractorFactory claimExtractorFactory) {
		this.authorizationService = authorizationService;
		this.principalResolverFactory = principalResolverFactory;
		this.claimExtractorFactory = claimExtractorFactory;
	}

	/**
	 * Both paths run the same check; the tests get 200 for an anonymous ping under /public but 401
	 * without a token under /api, so which paths need a caller is settled before this method.
	 */
	@GetMapping({"/public/check/{permission}", "/api/check/{permission}"})
	public String check(@PathVariable String permission) {
		logger.info("Checking permission {}", permission);
		// The result is not used: the tests get 403 when the permission is missing, so a denial
		// ends the request before the reply is built.
		authorizationService.authorizeForce(permission);
		return "granted " + permission;
	}

	@GetMapping("/api/reports/{department}")
	public String report(@PathVariable String department) {
		logger.info("Reading the report of {}", department);
		// The Report reaches the mapper bean in ExampleApplication, which asks for "reports-" plus
		// its department, so /api/reports/finance needs reports-finance.
		authorizationService.authorizeForce(List.of(new Report(department)), "reports");
		return "report of " + department;
	}

	/**
	 * Either authority grants access, so a caller holding admin in plain or SCOPE_ form gets in.
	 */
	@Secured({"admin", "SCOPE_admin"})
	@GetMapping("/api/admin")
	public String admin() {
		logger.info("Admin area");
		return "admin area";
	}

	/**
	 * The expression calls the bean named authorizationService before the method runs; a false
	 * result denies, which the tests see as 403 for bob.
	 */
	@PreAuthorize("@authorizationService.authorize('audit')")
	@GetMapping("/api/audit")
	public String audit() {
		logger.info("Audit trail");
		return "audit trail";
	}

	@GetMapping("/public/me")
	public Map<String, Object> me() {
		logger.info("Who am I");
		// An anonymous request still gets a principal here, one with authenticated false, as the
		// tests read back.
		MyPrincipal principal = principalResolverFactory.getInstance().currentPrincipal();
		ClaimExtractor claims = claimExtractorFactory.getInstance();
		// LinkedHashMap keeps the keys in this order in the JSON reply.
		Map<String, Object> me = new LinkedHashMap<>();
		me.put("authenticated", principal.isAuthenticated());
		me.put("subject", claims.subjectString(principal));
		me.put("name", claims.name(principal));
		me.put("client", claims.client(principal));
		me.put("roles", claims.roles(principal));
		// "department" is read as a plain claim name through the same extractor as the named
		// fields.
		me.put("department", claims.asStrings(principal, "department"));
		return me;
	}
}
