/*
 * Relays login outcomes from a login monitor to the failed-login configuration provider. Both
 * collaborators arrive through setters and must be set before initialize(), which subscribes this
 * object to the monitor. After that, each success or failure callback is handed on with the same
 * username.
 */
package com.pb.spectrum.platform.server.runtime.core.account;

import com.g1.dcg.server.security.LoginListener;
import com.g1.dcg.server.security.LoginMonitor;
import com.pb.spectrum.platform.server.config.api.account.FailedLoginConfigurationProvider;

/**
 * A login listener which receives notification of login success/failure and passes it on to the
 * failed login configuration provider.
 */
public class FailedLoginRuntimeManager implements LoginListener
{

    private FailedLoginConfigurationProvider failedLoginConfigurationProvider;
    private LoginMonitor loginMonitor;


    public void setFailedLoginConfigurationProvider( FailedLoginConfigurationProvider failedLoginConfigurationProvider )
    {
        this.failedLoginConfigurationProvider = failedLoginConfigurationProvider;
    }

    public void setLoginMonitor( LoginMonitor loginMonitor )
    {
        this.loginMonitor = loginMonitor;
    }

    /**
     * Must run after setLoginMonitor, since it dereferences the monitor with no null check;
     * calling it twice would register this listener twice with the monitor.
     */
    public void initialize()
    {
        loginMonitor.registerListener( this );
    }

    /**
     * No filtering or null check on the username; whatever the monitor reports reaches the
     * provider as is.
     */
    public void loginSucceeded( String username )
    {
       failedLoginConfigurationProvider.loginSucceeded( username );
    }

    public void loginFailed( String username )
    {
        failedLoginConfigurationProvider.loginFailed( username );
    }

    
}
