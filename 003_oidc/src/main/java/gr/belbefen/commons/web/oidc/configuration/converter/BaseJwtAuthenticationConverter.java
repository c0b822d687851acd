/*
 * Converts a validated Jwt into a BaseOAuth2AuthenticationToken whose authorities come from a list
 * of per-claim converters. Each claim name given to the constructor becomes a
 * JwtGrantedAuthoritiesConverter, and addJwtGrantedAuthoritiesConverter can append more. convert
 * runs every converter in list order, concatenates their results and wraps them in a
 * JwtAuthenticationToken. If setPrincipalClaimName was called, that claim supplies the token's
 * name; otherwise the two-argument JwtAuthenticationToken constructor picks it. Both setters
 * change shared state, so call them before the converter handles requests.
 */
package gr.belbefen.commons.web.oidc.configuration.converter;

import gr.belbefen.commons.web.oidc.token.BaseOAuth2AuthenticationToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.security.oauth2.server.resource.authentication.JwtGrantedAuthoritiesConverter;
import org.springframework.util.Assert;

public class BaseJwtAuthenticationConverter implements Converter<Jwt, BaseOAuth2AuthenticationToken> {

	/**
	 * Results of these converters are concatenated in list order; an empty list yields no
	 * authorities.
	 */
	private final List<Converter<Jwt, Collection<GrantedAuthority>>> jwtGrantedAuthoritiesConverters;

	/**
	 * Stays null until setPrincipalClaimName is called, and null selects the default naming in
	 * convert.
	 */
	private String principalClaimName;

	public BaseJwtAuthenticationConverter() {
		this.jwtGrantedAuthoritiesConverters = new ArrayList<>();
	}

	public BaseJwtAuthenticationConverter(Set<String> claimNames) {
		// A null set gives an empty list. Otherwise each name becomes one converter in the set's
		// iteration order, so {"roles","groups"} yields two converters.
		this.jwtGrantedAuthoritiesConverters = claimNames == null ? new ArrayList<>(): claimNames.stream().map(this::authoritiesConverter).collect(Collectors.toList());
	}

	private JwtGrantedAuthoritiesConverter authoritiesConverter(String claimName){
		JwtGrantedAuthoritiesConverter jwtGrantedRoleAuthoritiesConverter = new JwtGrantedAuthoritiesConverter();
		jwtGrantedRoleAuthoritiesConverter.setAuthoritiesClaimName(claimName);
		// With an empty prefix, a claim value "admin" becomes the authority "admin" rather than
		// "SCOPE_admin".
		jwtGrantedRoleAuthoritiesConverter.setAuthorityPrefix("");
		return jwtGrantedRoleAuthoritiesConverter;
	}

	@Override
	public final BaseOAuth2AuthenticationToken convert(Jwt jwt) {

		Collection<GrantedAuthority> authorities = this.extractAuthorities(jwt);

		if (principalClaimName == null){
			return new BaseOAuth2AuthenticationToken(new JwtAuthenticationToken(jwt, authorities), authorities);
		}
		// The claim value is read as a String and becomes the authentication name.
		String name = jwt.getClaim(this.principalClaimName);
		return new BaseOAuth2AuthenticationToken(new JwtAuthenticationToken(jwt, authorities, name), authorities);
	}

	/**
	 * Converters that return null are skipped. Duplicates are kept, so "admin" present in two
	 * claims yields two entries.
	 */
	protected Collection<GrantedAuthority> extractAuthorities(Jwt jwt) {
		return this.jwtGrantedAuthoritiesConverters.stream().map(converter -> converter.convert(jwt)).filter(Objects::nonNull).flatMap(Collection::stream).collect(Collectors.toList());
	}

	public void addJwtGrantedAuthoritiesConverter(Converter<Jwt, Collection<GrantedAuthority>> jwtGrantedAuthoritiesConverter) {
		Assert.notNull(jwtGrantedAuthoritiesConverter, "jwtGrantedAuthoritiesConverter cannot be null");
		this.jwtGrantedAuthoritiesConverters.add(jwtGrantedAuthoritiesConverter);
	}

	public void setPrincipalClaimName(String principalClaimName) {
		// hasText rejects null, empty and whitespace-only names, so the field is either null or
		// non-blank.
		Assert.hasText(principalClaimName, "principalClaimName cannot be empty");
		this.principalClaimName = principalClaimName;
	}

}
