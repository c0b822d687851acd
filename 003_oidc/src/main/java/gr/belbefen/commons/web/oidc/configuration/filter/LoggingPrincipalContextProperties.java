/*
 * Holds the three MDC key names bound from logging.context.principal.*. A key left null or empty
 * disables that entry, so an empty configuration makes the filter add and remove nothing.
 */
package gr.belbefen.commons.web.oidc.configuration.filter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "logging.context.principal")
public class LoggingPrincipalContextProperties {

    private String subjectKey;
    private String nameKey;
    private String clientKey;

    public String getSubjectKey() {
        return subjectKey;
    }

    public void setSubjectKey(String subjectKey) {
        this.subjectKey = subjectKey;
    }

    public String getNameKey() {
        return nameKey;
    }

    public void setNameKey(String nameKey) {
        this.nameKey = nameKey;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }
}
