/*
 * Mutable per-check state shared with handlers: the principal being judged, the requirements to
 * check, a count of satisfied requirements and a count of handler calls. The counters move only
 * through satisfyRequirement and handlerCalled, and resetHandlersCount zeroes only the handler
 * count.
 */
package gr.belbefen.commons.web.authz.handler;

import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

public class AuthorizationHandlerContext{
    private Principal principal;
    private int satisfiedRequirements;
    private final List<AuthorizationRequirement> requirements;
    private int handlersCount = 0;

    public AuthorizationHandlerContext() {
        this.requirements = new ArrayList<>();
        this.satisfiedRequirements = 0;
        this.handlersCount = 0;
    }

    public Principal getPrincipal() {
        return this.principal;
    }

    public void setPrincipal(Principal principal) {
        this.principal = principal;
    }

    public int getSatisfiedRequirements() {
        return this.satisfiedRequirements;
    }

    public void satisfyRequirement() {
        this.satisfiedRequirements++;
    }

    /**
     * Returns the internal list itself, so later additions through addRequirements show up in a
     * list obtained earlier.
     */
    public List<? extends AuthorizationRequirement> getRequirements() {
        return this.requirements;
    }

    /**
     * Appends without removing duplicates, so adding the same list twice lists its requirements
     * twice.
     */
    public void addRequirements(List<? extends AuthorizationRequirement> requirementList) {
        this.requirements.addAll(requirementList);
    }

    public void handlerCalled() {
        this.handlersCount++;
    }
    public int getHandlersCount() {
        return this.handlersCount;
    }
    public void resetHandlersCount() {
        this.handlersCount = 0;
    }
}
