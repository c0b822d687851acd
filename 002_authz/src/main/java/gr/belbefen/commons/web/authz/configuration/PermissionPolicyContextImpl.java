/*
 * Lazily builds forward and reverse lookup tables from the configured policy map and answers the
 * handlers' permission queries from them. Every public query first calls refresh(false). On the
 * first call, refresh copies the policy map and claim list from AuthorizationConfiguration and
 * runs reload(); later calls return at once until refresh(true) forces a rebuild. reload()
 * rebuilds all seven Hashtables from the raw policies. Unknown permissions, roles or claims yield
 * empty sets or false rather than null.
 */
package gr.belbefen.commons.web.authz.configuration;

import gr.belbefen.tools.logging.LoggerService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("permissionPolicyContextImpl")
public class PermissionPolicyContextImpl implements PermissionPolicyContext {

	private static final LoggerService logger = new LoggerService(LoggerFactory.getLogger(PermissionPolicyContextImpl.class));

	/**
	 * Source of the raw policy map and extended-claim list; it is read only inside refresh.
	 */
	protected final AuthorizationConfiguration authorizationConfiguration;
	
	/**
	 * Null until the first refresh; a non-null value is what marks the tables as loaded.
	 */
	protected HashMap<String, Permission> policies;
	protected List<String> extendedClaims;
	
	public PermissionPolicyContextImpl(AuthorizationConfiguration authorizationConfiguration) {
		this.authorizationConfiguration = authorizationConfiguration;
	}

	@Override
	public List<String> getRawExtendedClaims() {
		this.refresh(false);
		return this.extendedClaims;
	}

	@Override
	public HashMap<String, Permission> getRawPolicies() {
		this.refresh(false);
		return this.policies;
	}

	@Override
	public synchronized void refresh(boolean force) {
		// Without force, only the first call loads anything.
		if (!force && this.policies != null) return;

		// policies must be assigned before reload(). reload reads through getRawPolicies(), which
		// calls refresh(false) again, and the non-null map makes that inner call return at once
		// instead of recursing. The lock is reentrant, so the same thread may re-enter.
		this.policies = this.authorizationConfiguration.getRawPolicies();
		this.extendedClaims = this.authorizationConfiguration.getRawExtendedClaims();
		logger.info("Authorization policies found: {}", this.policies.size());
		this.reload();
	}

    /**
     * Permission to the roles that grant it; it stores the Permission's own set object, which
     * rolesHaving returns as is.
     */
    private Hashtable<String, HashSet<String>> permissionRoleMap;
    /**
     * Permission, then claim name, to the claim values that grant it; permissions with no claim
     * rules get no entry.
     */
    private Hashtable<String, Hashtable<String, HashSet<String>>> permissionClaimMap;
    private Hashtable<String, HashSet<String>> permissionClientMap;
    private Hashtable<String, Boolean> permissionAnonymousMap;
    private Hashtable<String, Boolean> permissionAuthenticatedMap;
    /**
     * Role to the permissions it grants, the inverse of permissionRoleMap.
     */
    private Hashtable<String, HashSet<String>> rolePermissionsMap;
    /**
     * Claim name, then claim value, to the permissions granted by that value.
     */
    private Hashtable<String, Hashtable<String, HashSet<String>>> claimPermissionsMap;

    /**
     * Replaces every table with a new Hashtable before filling it, so entries for permissions
     * dropped from the policy map do not linger after a forced refresh. Each table is built in its
     * own pass over the policy map.
     */
    protected void reload() {
        this.permissionRoleMap = new Hashtable<>();
        this.getRawPolicies().forEach((key, value) -> {
            this.permissionRoleMap.put(key, (HashSet<String>) value.getRoles());
        });

        this.permissionClaimMap = new Hashtable<>();
        this.getRawPolicies().forEach((key, value) -> {
            if (value.getClaims() == null || value.getClaims().size() <= 0) return;
            Hashtable<String, HashSet<String>> claimsSet = new Hashtable<>();
            for (PermissionClaims claims : value.getClaims())
                claimsSet.put(claims.getClaim(), new HashSet<>(claims.getValues()));
            this.permissionClaimMap.put(key, claimsSet);
        });

        this.permissionClientMap = new Hashtable<>();
        this.getRawPolicies().forEach((key, value) -> {
            // Copies the clients into a new set, so clientsHaving hands out this table's set
            // rather than the Permission's own.
            this.permissionClientMap.put(key, new HashSet<String>(value.getClients()));
        });

        this.permissionAnonymousMap = new Hashtable<>();
        this.getRawPolicies().forEach((key, value) -> {
            this.permissionAnonymousMap.put(key, value.getAllowAnonymous());
        });

        this.permissionAuthenticatedMap = new Hashtable<>();
        this.getRawPolicies().forEach((key, value) -> {
            this.permissionAuthenticatedMap.put(key, value.getAllowAuthenticated());
        });

        this.rolePermissionsMap = new Hashtable<>();
        this.getRawPolicies().forEach((key, value) -> {
            if (value.getRoles() == null || value.getRoles().size() <= 0) return;
            for (String role : value.getRoles()) {
                // The first policy naming a role creates its set, and later ones add to it.
                // Example: read granted to admin and write granted to admin give admin -> {read,
                // write}.
                if (this.rolePermissionsMap.get(role) == null) this.rolePermissionsMap.put(role, new HashSet<>(List.of(key)));
                else this.rolePermissionsMap.get(role).add(key); 
            }
        });

        this.claimPermissionsMap = new Hashtable<>();
        this.getRawPolicies().forEach((key, value) -> {
            if (value.getClaims() == null || value.getClaims().size() <= 0) return;
            for (PermissionClaims claimPolicy : value.getClaims()) {
                // This is the first time the claim name is seen, so the loop creates its value
                // table, seeds each value with this permission, and then skips the merge loop
                // below.
                if (this.claimPermissionsMap.get(claimPolicy.getClaim()) == null) {
                    this.claimPermissionsMap.put(claimPolicy.getClaim(), new Hashtable<>());
                    for (String claimValue : claimPolicy.getValues()) {
                        this.claimPermissionsMap.get(claimPolicy.getClaim()).put(claimValue, new HashSet<>(List.of(key)));
                    }
                    continue;
                }
                for (String claimValue : claimPolicy.getValues()) {
                    // For a new value, computeIfAbsent seeds it with this permission and the add
                    // is a no-op on the set; for a known value, only the add has effect. Example:
                    // dept=sales granting read, then write, yields sales -> {read, write}.
                    this.claimPermissionsMap.get(claimPolicy.getClaim()).computeIfAbsent(claimValue, k -> new HashSet<>(List.of(key)));
                    this.claimPermissionsMap.get(claimPolicy.getClaim()).get(claimValue).add(key);
                }
            }
        });
        
		logger.info("Authorization configuration import completed");
    }

    @Override
    public Set<String> permissionsOfRoles(Collection<String> roles) {
		this.refresh(false);

        HashSet<String> permissions = new HashSet<>();
        for (String role : roles) {
            if (this.rolePermissionsMap.get(role) == null) continue;
            permissions.addAll(this.rolePermissionsMap.get(role));
        }
        return permissions;
    }

    @Override
    public Set<String> permissionsOfClaims(String claim, Collection<String> values) {
		this.refresh(false);

        HashSet<String> permissions = new HashSet<>();
        // Union, over the given values, of the permissions each value of this claim grants; an
        // unknown claim name or value adds nothing.
        for (String value : values) if (this.claimPermissionsMap.get(claim) != null && this.claimPermissionsMap.get(claim).get(value) != null) permissions.addAll(this.claimPermissionsMap.get(claim).get(value));
        return permissions;
    }

    @Override
    public Set<String> rolesHaving(String permission) {
		this.refresh(false);
        // For a known permission this returns the stored table set itself, so a caller that
        // changes it changes the table; an unknown permission gets a fresh empty set.
        if(this.permissionRoleMap.get(permission) == null) return new HashSet<>();
        return this.permissionRoleMap.get(permission);
    }

    @Override
    public Set<String> claimsHaving(String claim, String permission) {
		this.refresh(false);
        // The empty set is returned unless both the permission and the claim name have an entry,
        // so callers can test membership without null checks.
        if (this.permissionClaimMap.get(permission) != null) if (this.permissionClaimMap.get(permission).get(claim) != null) return this.permissionClaimMap.get(permission).get(claim);
        return new HashSet<>();
    }

    @Override
    public Set<String> clientsHaving(String permission) {
		this.refresh(false);
        if(this.permissionClientMap.get(permission) == null) return new HashSet<>();
        return this.permissionClientMap.get(permission);
    }

    @Override
    public Boolean allowAnonymous(String permission) {
		this.refresh(false);
        // A permission with no policy counts as not open to anonymous callers.
        if(this.permissionAnonymousMap.get(permission) == null) return false;
        return this.permissionAnonymousMap.get(permission);
    }

    @Override
    public Boolean allowAuthenticated(String permission) {
		this.refresh(false);
        // A permission with no policy counts as not open to every authenticated caller.
        if(this.permissionAuthenticatedMap.get(permission) == null) return false;
        return this.permissionAuthenticatedMap.get(permission);
    }

}
