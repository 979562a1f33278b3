/*
 * Around advice on DefaultGateway.process(ServiceRequest) that authenticates each request. If a
 * user is already logged in, the request's account.id context entry must match that user and is
 * then overwritten with it. With no login, or with an anonymous one, the account.id and
 * account.password context entries log a user in for the duration of the call, and that login is
 * logged out afterwards. afterPropertiesSet insists that a SecurityHelper was injected.
 */
package com.pb.spectrum.platform.server.runtime.core.service.impl;

import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.g1.dcg.server.security.AuthenticationException;
import com.g1.dcg.server.security.SecurityHelper;
import com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.InitializingBean;

@Aspect
public class ServiceProcessAspect implements InitializingBean {

    private static final Log log = LogFactory.getLog(ServiceProcessAspect.class);

    private static final String LOGGED_IN_USER_ACCOUNT_MISMATCH =
            "Logged in user account does not match context user account";

    private SecurityHelper securityHelper;

    public void setSecurityHelper(SecurityHelper securityHelper) {
        this.securityHelper = securityHelper;
    }

    /**
     * Fails bean initialization when no SecurityHelper was injected, so the advice never runs with
     * a null helper.
     */
    public void afterPropertiesSet() throws Exception {
        if (securityHelper == null) {
            throw new IllegalArgumentException("securityHelper required");
        }
    }

    @Around("process(request)")
    public Object process(ProceedingJoinPoint jp, ServiceRequest request) throws Throwable {

        // The service name serves as the role only in log messages.
        String role = request.getServiceName();

        boolean localLogin = false;

        // Read before any login happens, so the mismatch check below compares the caller's
        // original value.
        String accountId = request.getContext("account.id");

        if (securityHelper.isLoggedIn()) {
            if (securityHelper.isAnonymousLogin()) {
                // For an anonymous session, the context credentials are used to log in, and the
                // flag marks that login to be undone after the call.
                localLogin = localLogin(request);
            }
            // the context account, if given, must match the logged in user
            if (accountId != null &&
                    !accountId.equals(SecurityHelper.getInstance().getLoggedInUsername())) {
                log.error(LOGGED_IN_USER_ACCOUNT_MISMATCH + ": context.accountId=" + accountId +
                        " loggedInUser=" + SecurityHelper.getInstance().getLoggedInUsername() +
                        " serviceName=" + role);
                // For example, a session for user alice with account.id set to bob ends here,
                // while an absent account.id passes and is filled with alice below.
                throw new AuthenticationException(LOGGED_IN_USER_ACCOUNT_MISMATCH);
            }

            //now set the user on the request context
            request.setContext("account.id", SecurityHelper.getInstance().getLoggedInUsername());
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Authorizing service request: with role '" + role + "'");
            }
            // With no session at all, context credentials are required, and localLogin throws if
            // account.id is missing or empty.
            localLogin = localLogin(request);
        }

        try {
            // Proceeds with the same request object, which may now carry the rewritten account.id.
            return jp.proceed(new Object[]{request});
        } finally {
            // Only a login made by this advice is logged out, and a session that was already
            // authenticated is left as it was.
            if (localLogin) {
                securityHelper.logout();
            }
        }
    }

    /**
     * Logs in with account.id and account.password from the context, timing the attempt under an
     * Authentication monitor. It returns true on success and throws AuthenticationException when
     * the username is null or empty, so it never returns false, and the password may be null.
     */
    private boolean localLogin(ServiceRequest request) {
        Monitor monitor = MonitorFactory.start("Authentication");
        String username = request.getContext("account.id");
        String password = request.getContext("account.password");
        boolean loggedIn = false;
        if (username != null && username.length() != 0) {
            securityHelper.login(username, password, true);
            loggedIn = true;
        } else {
            throw new AuthenticationException("Username and password not provided in service context");
        }
        monitor.stop();
        return loggedIn;
    }

    /**
     * Matches executions of DefaultGateway.process that take a ServiceRequest and return a
     * ServiceResponse, binding that argument as request for the around advice.
     */
    @Pointcut("execution(com.pb.spectrum.platform.server.runtime.api.service.ServiceResponse " +
            "com.pb.spectrum.platform.server.runtime.core.gateway.impl.DefaultGateway.process" +
            "(com.pb.spectrum.platform.server.runtime.api.service.ServiceRequest)) && args(request)")
    public void process(ServiceRequest request) {
    }

}
