package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;

import java.net.URL;

/**
 * A module (CAR) to deploy: where it is, its metadata and the server's module information.
 */
public class CarInfo
{
	private final URL url;
	private final CarMetadata carMetadata;
	private final ModuleInfo moduleInfo;

	public CarInfo(URL url, CarMetadata carMetadata, ModuleInfo moduleInfo)
	{
		this.url = url;
		this.carMetadata = carMetadata;
		this.moduleInfo = moduleInfo;
	}

	/**
	 * @return the CAR: a folder (the URL ends with '/') or a packed .car file
	 */
	public URL getUrl()
	{
		return url;
	}

	public CarMetadata getCarMetadata()
	{
		return carMetadata;
	}

	public ModuleInfo getModuleInfo()
	{
		return moduleInfo;
	}
}
