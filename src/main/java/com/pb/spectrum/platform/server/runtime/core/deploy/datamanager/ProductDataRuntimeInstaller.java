/*
 * Installer that passes product data archives to ProductDataRuntimeManager for registration. It
 * enlists itself with a ProductDataDeployer when that deployer is injected, so the deployer calls
 * install for each archive it handles.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.datamanager;

import com.pb.spectrum.api.security.SystemMethod;
import com.pb.spectrum.platform.common.deploy.spd.ProductDataDeployer;
import com.pb.spectrum.platform.common.deploy.spd.ProductDataInstaller;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataException;
import com.pb.spectrum.platform.server.common.datamanager.ProductDataZip;
import com.pb.spectrum.platform.server.runtime.core.datamanager.ProductDataRuntimeManager;

/**
 * Installer that registers data SPDs.
 */
public class ProductDataRuntimeInstaller  
	implements ProductDataInstaller {

	private ProductDataRuntimeManager dataRuntimeManager;
	
    public void setDataRuntimeManager(ProductDataRuntimeManager dataManager) {
        this.dataRuntimeManager = dataManager;
    }

	/**
	 * The deployer is not stored; injecting it adds this installer to the deployer's installers,
	 * and that is how install gets called.
	 */
	public void setProductDataDeployer(ProductDataDeployer deployer) {
	    deployer.addInstaller(this);
	}
	
	@SystemMethod
	@Override
    public void install(ProductDataZip productData) throws ProductDataException {
        // Registration and its failures are left entirely to the runtime manager, whose
        // ProductDataException reaches the caller unchanged.
        dataRuntimeManager.register(productData);
    }
}
