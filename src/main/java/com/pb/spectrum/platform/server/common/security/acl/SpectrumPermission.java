/*
 * Names two ProductSecurityPermission constants under this class; the private constructor keeps
 * the class from being instantiated.
 */
package com.pb.spectrum.platform.server.common.security.acl;

import com.pb.spectrum.api.security.ProductSecurityPermission;

public final class SpectrumPermission
{
	public static final ProductSecurityPermission WRITE = ProductSecurityPermission.WRITE;
	public static final ProductSecurityPermission CREATE = ProductSecurityPermission.CREATE;

	private SpectrumPermission()
	{
	}
}
