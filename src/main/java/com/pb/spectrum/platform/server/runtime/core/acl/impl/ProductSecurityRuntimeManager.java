/*
 * Implements the product security API by delegating to four injected collaborators: the ACL
 * configuration provider, the ACL security helper, the security helper and the account
 * configuration provider. Controlled-entity and role calls go straight to the ACL provider, and
 * the shorter overloads fill in default arguments before they reach it. Account calls wrap the
 * provider's checked AccountConfigurationException in ProductSecurityException, except listUsers,
 * which uses RuntimeException. Permission checks send wildcard ids to the ACL provider and all
 * other ids to the ACL helper.
 */
package com.pb.spectrum.platform.server.runtime.core.acl.impl;

import com.g1.dcg.server.security.AuthenticationException;
import com.g1.dcg.server.security.SecurityHelper;
import com.g1.dcg.server.security.UserAccount;
import com.pb.spectrum.api.security.AccountInfo;
import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductAuthenticationException;
import com.pb.spectrum.api.security.ProductSecurityAccessDeniedException;
import com.pb.spectrum.api.security.ProductSecurityException;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.api.security.ProductSecurityRole;
import com.pb.spectrum.api.security.ProductSecurityUser;
import com.pb.spectrum.platform.server.common.security.acl.AclSecurityHelper;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationException;
import com.pb.spectrum.platform.server.config.api.account.AccountConfigurationProvider;
import com.pb.spectrum.platform.server.config.api.acl.AclConfigurationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.transaction.annotation.Transactional;

public class ProductSecurityRuntimeManager implements ProductSecurityManager
{

    /**
     * The four collaborator fields are only assigned by the setters below and are never
     * null-checked, so each must be injected before any method that uses it is called.
     */
    private AclConfigurationProvider aclConfigurationProvider;
    private AclSecurityHelper aclSecurityHelper;
    private SecurityHelper securityHelper;

    private AccountConfigurationProvider accountConfigurationProvider;

    public void setAclConfigurationProvider( AclConfigurationProvider aclConfigurationProvider )
    {
        this.aclConfigurationProvider = aclConfigurationProvider;
    }

    public void setAclSecurityHelper( AclSecurityHelper aclSecurityHelper )
    {
        this.aclSecurityHelper = aclSecurityHelper;
    }

    public void setSecurityHelper( SecurityHelper securityHelper )
    {
        this.securityHelper = securityHelper;
    }

    public void setAccountConfigurationProvider( AccountConfigurationProvider accountConfigurationProvider )
    {
        this.accountConfigurationProvider = accountConfigurationProvider;
    }

    /**
     * @inheritDoc
     */
    public void registerControlledEntityType( String controlledEntityName, ProductSecurityPermission... permissions )
    {
        aclConfigurationProvider.registerType( controlledEntityName, ProductSecurityPermission.convert( permissions ),
                false );
    }

    /**
     * @inheritDoc
     */
    public void unregisterControlledEntityType( String typeToDelete ) throws ProductSecurityException
    {
        // Every exception is caught here, unchecked ones included, and rethrown with the type name
        // in the message and the cause attached.
        try
        {
            aclConfigurationProvider.unregisterType( typeToDelete );
        }
        catch( Exception e )
        {
            throw new ProductSecurityException( "Unable to unregister type=" + typeToDelete, e );
        }
    }


    //  These methods below all call into the other ACE-related methods

    /**
     * @inheritDoc
     */
    public void createControlledEntity( String controlledEntityName, String typeName )
    {
        // Overloads chain toward the four-argument form, so createControlledEntity("a", "t")
        // becomes ("a", "t", null) and then ("a", "t", null, false): no parent and no children
        // accepted.
        createControlledEntity( controlledEntityName, typeName, null );
    }

    /**
     * @inheritDoc
     */
    public void createControlledEntity( String controlledEntityName, String typeName, String dependsOn )
    {
        createControlledEntity( controlledEntityName, typeName, dependsOn, false );
    }

    /**
     * @inheritDoc
     */
    public void createControlledEntity( String controlledEntityName, String typeName, boolean acceptChildren )
    {
        // Skips the dependsOn overload and passes a null parent directly, keeping the caller's
        // acceptChildren value.
        createControlledEntity( controlledEntityName, typeName, null, acceptChildren );
    }

    /**
     * @inheritDoc
     */
    public void createControlledEntity( String controlledEntityName, String typeName, String dependsOn,
                                        boolean acceptChildren )
    {
        aclConfigurationProvider.createAce( controlledEntityName, typeName, dependsOn, acceptChildren );
    }

    /**
     * @inheritDoc
     */
    public void updateParent( String controlledEntityName, String typeName, String dependsOn )
    {
        aclConfigurationProvider.updateParent( controlledEntityName, typeName, dependsOn );
    }

    /**
     * @inheritDoc
     */
    public void deleteControlledEntity( String controlledEntityName, String typeName )
    {
        aclConfigurationProvider.deleteAce( controlledEntityName, typeName );
    }

    /**
     * @inheritDoc
     */
    public void addRole( ProductSecurityRole role )
    {
        // The one-argument form defaults readOnly to true, so roles added without an explicit flag
        // are read-only.
        addRole( role, true );
    }

    /**
     * @inheritDoc
     */
    public void addRole( ProductSecurityRole role, boolean readOnly )
    {
        aclConfigurationProvider.addRole( role, readOnly );
    }

    /**
     * @inheritDoc
     */
    public void addUser( ProductSecurityUser user ) throws ProductSecurityException
    {
        try
        {
            // The user's roles travel with the new account, so one call both creates the account
            // and assigns its roles.
            UserAccount account =
                    new UserAccount( user.getName(), user.getPassword(), user.getDescription(), user.getEmailAddress(),
                            true, user.getRoles() );
            accountConfigurationProvider.addAccount( account );
        }
        catch( AccountConfigurationException e )
        {
            // Only AccountConfigurationException is wrapped here; any unchecked exception from the
            // constructor or provider propagates unchanged.
            throw new ProductSecurityException( e );
        }
    }

    /**
     * @inheritDoc
     */
    public Collection<String> listRoles()
    {
        return aclConfigurationProvider.listRoles();
    }

    /**
     * @inheritDoc
     */
    public boolean isRoleReadOnly( String role )
    {
        return aclConfigurationProvider.isRoleReadOnly( role );
    }

    /**
     * @inheritDoc
     */
    public boolean hasAnyRole( String... roles )
    {
        return aclSecurityHelper.hasAnyRole( roles );
    }

    /**
     * @inheritDoc
     */
    public Set<String> listUserRoles( String username ) throws ProductSecurityException
    {
        // Returns a new set, so an unknown username yields an empty set rather than null, and
        // changes the caller makes to the result do not touch the account.
        Set<String> ret = new HashSet<String>();
        try
        {
            UserAccount account = accountConfigurationProvider.getAccount( username );
            if( account != null )
            {
                ret.addAll( account.getRoles() );
            }
        }
        catch( AccountConfigurationException e )
        {
            throw new ProductSecurityException( e );
        }
        return ret;
    }

    /**
     * @inheritDoc
     */
    @Transactional
    public void setUserRoles( String username, Set<String> roles ) throws ProductSecurityException
    {
        // An unknown username is silently ignored. Otherwise the given set replaces the account's
        // roles and is then persisted. Because of @Transactional, the read and the update share
        // one transaction when the call goes through a Spring transactional proxy.
        try
        {
            UserAccount account = accountConfigurationProvider.getAccount( username );
            if( account != null )
            {
                account.setRoles( roles );
                accountConfigurationProvider.updateAccount( account );
            }
        }
        catch( AccountConfigurationException e )
        {
            throw new ProductSecurityException( e );
        }
    }

    @Override
    public boolean hasPermission( String user, String aceId, ProductSecurityPermission permission )
    {

        // Routing depends on a literal asterisk. An id such as "a*" goes to the ACL provider with
        // the permission's numeric mask, while "a1" goes to the helper with the permission object.
        // A null aceId throws NullPointerException here.
        if( aceId.contains( "*" ) )
        {
            return aclConfigurationProvider.hasPermission( user, aceId, permission.getMask() );
        }
        else
        {
            return aclSecurityHelper.hasPermission( user, aceId, permission );
        }

    }

    @Override
    public void filterCollection( Collection<?> itemsToCheck, String objectType, ProductSecurityPermission permission,
                                  IdRetrievalStrategy retrievalStrategy )
    {
        aclSecurityHelper.filterCollection( itemsToCheck, objectType, permission, retrievalStrategy );
    }

    /**
     * @inheritDoc
     */
    public void checkPermission( String user, String aceName, ProductSecurityPermission permission )
            throws ProductSecurityAccessDeniedException
    {
        // Reuses hasPermission, so the same wildcard routing applies. The exception records both
        // the logged-in caller and the user whose permission was checked, which may differ.
        if( !hasPermission( user, aceName, permission ) )
        {
            throw new ProductSecurityAccessDeniedException( SecurityHelper.getInstance().getLoggedInUsername(),
                    user, aceName, permission );
        }
    }

    /**
     * @inheritDoc
     */
    public String getCurrentLoggedInUsername()
    {
        // Reads the static SecurityHelper instance rather than the injected securityHelper field,
        // as checkPermission and getCurrentLoggedInToken also do.
        return SecurityHelper.getInstance().getLoggedInUsername();
    }

    /**
     * @inheritDoc
     */
    public String getCurrentLoggedInToken()
    {
        return SecurityHelper.getInstance().getLoggedInToken();
    }

    public Collection<AccountInfo> listUsers()
    {
        try
        {
            // Only name and email address are copied into each AccountInfo. The checked exception
            // becomes unchecked because this method declares none.
            List<AccountInfo> ret = new ArrayList<AccountInfo>();
            for( UserAccount acct : accountConfigurationProvider.getAccounts() )
            {
                ret.add( new AccountInfo( acct.getName(), acct.getEmailAddress() ) );
            }
            return ret;
        }
        catch( AccountConfigurationException e )
        {
            throw new RuntimeException( e );
        }
    }

    public void renameControlledEntity( String aceName, String newAceName, String typeName )
    {
        aclConfigurationProvider.renameAce( aceName, newAceName, typeName );
    }

    public void copyControlledEntity( String typeName, String originalAceName, String newAceName,
                                      String dependentOnAceName )
    {
        aclConfigurationProvider.copyAce( typeName, originalAceName, newAceName, dependentOnAceName );
    }

    public void login( String username, String password ) throws ProductAuthenticationException
    {
        try
        {
            securityHelper.login( username, password, false );
        }
        catch( AuthenticationException e )
        {
            // The AuthenticationException is not attached, so callers get only this fixed message
            // whatever the cause of the failure was.
            throw new ProductAuthenticationException( "Invalid username or password.  Unable to authenticate." );
        }
    }

    public void changePassword( String username, String newPassword ) throws ProductSecurityException
    {
        try
        {
            accountConfigurationProvider.changePassword( username, newPassword );
        }
        catch( AccountConfigurationException e )
        {
            // Only the provider's message is carried over; the original exception is not attached
            // as the cause.
            throw new ProductSecurityException( e.getMessage() );
        }
    }

    public String getSystemToken()
    {
        // Uses the injected helper, unlike the logged-in-user accessors above.
        return securityHelper.getSystemToken();
    }
}
