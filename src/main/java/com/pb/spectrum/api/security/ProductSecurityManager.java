package com.pb.spectrum.api.security;

import java.util.Collection;
import java.util.Set;

public interface ProductSecurityManager
{
	void registerControlledEntityType(String controlledEntityName, ProductSecurityPermission... permissions);

	void unregisterControlledEntityType(String typeToDelete) throws ProductSecurityException;

	void createControlledEntity(String controlledEntityName, String typeName);

	void createControlledEntity(String controlledEntityName, String typeName, String dependsOn);

	void createControlledEntity(String controlledEntityName, String typeName, boolean acceptChildren);

	void createControlledEntity(String controlledEntityName, String typeName, String dependsOn, boolean acceptChildren);

	void updateParent(String controlledEntityName, String typeName, String dependsOn);

	void deleteControlledEntity(String controlledEntityName, String typeName);

	void renameControlledEntity(String aceName, String newAceName, String typeName);

	void copyControlledEntity(String typeName, String originalAceName, String newAceName, String dependentOnAceName);

	void addRole(ProductSecurityRole role);

	void addRole(ProductSecurityRole role, boolean readOnly);

	void addUser(ProductSecurityUser user) throws ProductSecurityException;

	Collection<String> listRoles();

	boolean isRoleReadOnly(String role);

	boolean hasAnyRole(String... roles);

	Set<String> listUserRoles(String username) throws ProductSecurityException;

	void setUserRoles(String username, Set<String> roles) throws ProductSecurityException;

	Collection<AccountInfo> listUsers();

	boolean hasPermission(String user, String aceId, ProductSecurityPermission permission);

	/**
	 * Removes from the collection the items on which the permission is not granted.
	 */
	void filterCollection(Collection<?> itemsToCheck, String objectType, ProductSecurityPermission permission,
			IdRetrievalStrategy retrievalStrategy);

	void checkPermission(String user, String aceName, ProductSecurityPermission permission)
			throws ProductSecurityAccessDeniedException;

	String getCurrentLoggedInUsername();

	String getCurrentLoggedInToken();

	String getSystemToken();

	void login(String username, String password) throws ProductAuthenticationException;

	void changePassword(String username, String newPassword) throws ProductSecurityException;
}
