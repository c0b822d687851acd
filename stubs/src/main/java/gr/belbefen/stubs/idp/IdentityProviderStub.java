/*
 * Stand-in for the identity provider, a sign-in service that is not rebuilt here. It serves on
 * localhost, at the port of the setting "idp.port" (default 9000), what the library asks of one:
 * the discovery document and signing keys, API keys exchanged for signed JWTs at /connect/token
 * (grant_type=api_key), and token introspection. Identities (api key -> claims) are read from
 * stubs/src/main/resources/identities.json; the RSA key is made at each start.
 */
package gr.belbefen.stubs.idp;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.JSONObjectUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class IdentityProviderStub {

	private static final long DEFAULT_LIFETIME_SECONDS = 3600;

	private final HttpServer server;
	private final String issuer;
	private final RSAKey key;
	private final Map<String, Object> identities;

	public static void main(String[] args) throws Exception {
		IdentityProviderStub stub = start(Integer.parseInt(System.getProperty("idp.port", "9000")));
		System.out.println("Identity provider stand-in serving " + stub.issuer());
	}

	/**
	 * Starts serving at once; port 0 takes a free port.
	 */
	public static IdentityProviderStub start(int port) throws IOException, JOSEException, ParseException {
		return new IdentityProviderStub(port);
	}

	private IdentityProviderStub(int port) throws IOException, JOSEException, ParseException {
		this.key = new RSAKeyGenerator(2048).keyID("stub-key").generate();
		try (InputStream data = getClass().getResourceAsStream("/identities.json")) {
			this.identities = JSONObjectUtils.parse(new String(data.readAllBytes(), StandardCharsets.UTF_8));
		}
		this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		this.issuer = "http://localhost:" + this.server.getAddress().getPort();
		// Only four fields are served, fewer than the discovery document of a real OpenID provider
		// carries, which also lists fields such as response_types_supported.
		this.server.createContext("/.well-known/openid-configuration", exchange -> send(exchange, 200, Map.of(
				"issuer", issuer,
				"jwks_uri", issuer + "/jwks",
				"token_endpoint", issuer + "/connect/token",
				"introspection_endpoint", issuer + "/connect/introspect")));
		this.server.createContext("/jwks", exchange -> send(exchange, 200, new JWKSet(key.toPublicJWK()).toJSONObject()));
		this.server.createContext("/connect/token", this::token);
		this.server.createContext("/connect/introspect", this::introspect);
		this.server.start();
	}

	public String issuer() {
		return issuer;
	}

	public void stop() {
		server.stop(0);
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		Object identity = identities.get(form.get("api_key"));
		if (!"api_key".equals(form.get("grant_type")) || !(identity instanceof Map<?, ?> claims)) {
			send(exchange, 400, Map.of("error", "invalid_grant"));
			return;
		}
		long lifetime = claims.get("expires_in") instanceof Number seconds ? seconds.longValue() : DEFAULT_LIFETIME_SECONDS;
		long now = System.currentTimeMillis();
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
				.issuer(issuer)
				.issueTime(new Date(now))
				.expirationTime(new Date(now + lifetime * 1000));
		claims.forEach((name, value) -> {
			if (!"expires_in".equals(name)) builder.claim((String) name, value);
		});
		try {
			SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(), builder.build());
			jwt.sign(new RSASSASigner(key));
			System.out.println("Token issued for " + claims.get("sub"));
			send(exchange, 200, Map.of("access_token", jwt.serialize(), "token_type", "Bearer", "expires_in", lifetime));
		} catch (JOSEException e) {
			send(exchange, 500, Map.of("error", "server_error"));
		}
	}

	/**
	 * Active only when the token carries this stand-in's signature, has not expired and is meant for
	 * the asking resource: its client id (HTTP Basic) stands among the token's audiences.
	 */
	private void introspect(HttpExchange exchange) throws IOException {
		try {
			SignedJWT jwt = SignedJWT.parse(form(exchange).get("token"));
			JWTClaimsSet claims = jwt.getJWTClaimsSet();
			// Only the client id is taken from the Basic header; the secret after the colon is
			// never checked, whereas a real introspection endpoint authenticates its caller.
			String basic = new String(Base64.getDecoder().decode(exchange.getRequestHeaders().getFirst("Authorization").substring(6)), StandardCharsets.UTF_8);
			String clientId = URLDecoder.decode(basic.substring(0, basic.indexOf(':')), StandardCharsets.UTF_8);
			if (jwt.verify(new RSASSAVerifier(key.toRSAPublicKey())) && claims.getExpirationTime().after(new Date()) && claims.getAudience().contains(clientId)) {
				Map<String, Object> answer = new HashMap<>(claims.toJSONObject());
				answer.put("active", true);
				send(exchange, 200, answer);
				return;
			}
		} catch (ParseException | JOSEException | RuntimeException e) {
			// not a token of this stand-in: inactive
		}
		send(exchange, 200, Map.of("active", false));
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] parts = pair.split("=", 2);
			if (parts.length == 2) form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
		}
		return form;
	}

	private static void send(HttpExchange exchange, int status, Map<String, ?> body) throws IOException {
		byte[] bytes = JSONObjectUtils.toJSONString(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
