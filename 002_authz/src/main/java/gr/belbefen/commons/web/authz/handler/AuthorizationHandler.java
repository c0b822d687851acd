/*
 * Base class for handlers that each judge one kind of requirement and answer with one of the three
 * int outcomes below. supporting() names the requirement class the handler accepts.
 */
package gr.belbefen.commons.web.authz.handler;

import gr.belbefen.commons.web.authz.policy.AuthorizationRequirement;

public abstract class AuthorizationHandler<T extends AuthorizationRequirement> {

    public static final int ACCESS_GRANTED = 1;
    public static final int ACCESS_NOT_DETERMINED = 0;
    public static final int ACCESS_DENIED = -1;


    protected AuthorizationHandler(){
    }

    public abstract int handleRequirement(AuthorizationHandlerContext context, Object resource, AuthorizationRequirement requirement);
    public abstract Class<? extends AuthorizationRequirement> supporting();

}
