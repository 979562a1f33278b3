package com.pb.spectrum.api.security;

import java.util.Collection;

public interface ProductSecurityManager
{
	boolean hasPermission(String user, String aceId, ProductSecurityPermission permission);

	/**
	 * Removes from the collection the items on which the permission is not granted.
	 */
	void filterCollection(Collection<?> itemsToCheck, String objectType, ProductSecurityPermission permission,
			IdRetrievalStrategy retrievalStrategy);

	String getCurrentLoggedInUsername();

	void login(String username, String password) throws ProductAuthenticationException;
}
