/*
 * Unchecked exception, so callers need not declare it, whose message names the user, the
 * permission, and the object's type and name.
 */
package com.pb.spectrum.api.security;

public class ProductSecurityAccessDeniedException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ProductSecurityAccessDeniedException(String loggedInUser, String objectName, String objectType,
			ProductSecurityPermission permission)
	{
		// For example, user "u1", object "J", type "job" and READ give "User u1 is denied READ
		// permission on job J".
		super("User " + loggedInUser + " is denied " + permission + " permission on " + objectType + " "
				+ objectName);
	}
}
