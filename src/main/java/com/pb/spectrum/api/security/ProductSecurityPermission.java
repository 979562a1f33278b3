/*
 * Permissions, each holding one bit of an int mask, which convert ORs together.
 */
package com.pb.spectrum.api.security;

public enum ProductSecurityPermission
{
	/**
	 * Masks are 1, 2, 4 and 32.
	 */
	READ(1),
	WRITE(1 << 1),
	CREATE(1 << 2),
	EXECUTE(1 << 5);

	private final int mask;

	ProductSecurityPermission(int mask)
	{
		this.mask = mask;
	}

	public int getMask()
	{
		return mask;
	}

	/**
	 * @return the combined mask of the permissions
	 */
	public static int convert(ProductSecurityPermission... permissions)
	{
		// For example, READ and EXECUTE give 1 | 32 = 33; repeats change nothing, and a null array
		// or no arguments give 0.
		int mask = 0;
		if (permissions != null)
		{
			for (ProductSecurityPermission permission : permissions)
			{
				mask |= permission.mask;
			}
		}
		return mask;
	}
}
