/*
 * Turns on Spring method-level security, including the @Secured annotation.
 */
package gr.belbefen.commons.web.authz.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;

@Configuration
@EnableMethodSecurity(securedEnabled = true)
public class MethodSecurityConfiguration {
}
