/*
 * Binds the settings under cache.api-key into a Spring bean, reusing the options that CacheOptions
 * defines.
 */
package gr.belbefen.commons.web.oidc.apikey;

import gr.belbefen.tools.cache.CacheOptions;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "cache.api-key")
public class ApiKeyCacheOptions extends CacheOptions { }
