/*
 * Contract for access-control configuration. Secured types are registered with permissions and a
 * read-only flag. Named entries of a type are created, reparented, renamed, copied or deleted, and
 * roles are added and listed. Permission checks test a user against an entry using a mask.
 */
package com.pb.spectrum.platform.server.config.api.acl;

import com.pb.spectrum.api.security.ProductSecurityRole;

import java.util.Collection;

public interface AclConfigurationProvider
{
	void registerType(String typeName, int permissions, boolean readOnly);

	void unregisterType(String typeName);

	void createAce(String aceName, String typeName, String dependsOn, boolean acceptChildren);

	void updateParent(String aceName, String typeName, String dependsOn);

	void deleteAce(String aceName, String typeName);

	void renameAce(String aceName, String newAceName, String typeName);

	void copyAce(String typeName, String originalAceName, String newAceName, String dependentOnAceName);

	void addRole(ProductSecurityRole role, boolean readOnly);

	Collection<String> listRoles();

	boolean isRoleReadOnly(String role);

	boolean hasPermission(String user, String aceName, int mask);
}
