/*
 * Enables binding of LoggingPrincipalContextProperties from configuration so the filter can inject
 * it.
 */
package gr.belbefen.commons.web.oidc.configuration.filter;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({LoggingPrincipalContextProperties.class})
public class LoggingPrincipalContextConfiguration {

}
