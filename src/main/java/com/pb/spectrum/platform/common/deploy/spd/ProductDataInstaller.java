/*
 * Installs one product data zip, failing with ProductDataException.
 */
package com.pb.spectrum.platform.common.deploy.spd;

import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataZip;

public interface ProductDataInstaller
{
	void install(ProductDataZip productData) throws ProductDataException;
}
