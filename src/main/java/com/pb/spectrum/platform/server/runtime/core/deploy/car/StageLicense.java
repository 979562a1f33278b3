/*
 * Holds a stage name together with the names of its module and CAR; the constructor sets all three
 * without null checks, and the class offers only getters.
 */
package com.pb.spectrum.platform.server.runtime.core.deploy.car;

public class StageLicense {

	private String stageName;
	private String moduleName;
	private String carName;
	
	public StageLicense(String stageName, String moduleName, String carName){
		this.stageName = stageName;
		this.moduleName = moduleName;
		this.carName = carName;
	}

	public String getStageName() {
		return stageName;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getCarName() {
		return carName;
	}
	
}
