/*
 * Mutable bean describing a registered stage, filled in through its setters and read back through
 * its getters. Identity is the name alone: equals and hashCode use only name, so two instances
 * with the same name count as one key in a set or map, whatever their other fields hold. The
 * service exposure list belongs to this object: the setter copies the caller's list and
 * addServiceExposure appends to that copy.
 */
package com.pb.spectrum.platform.server.common.deploy.car.stage;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.stage.exposure.ServiceExposure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * What the server knows of a registered stage: its name and interface, where it comes from and how it may be used.
 * Two metadata are equal when their names are.
 */
public class StageMetadata implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String name;
	private String typeName;
	private String productGroup;
	private String carName;
	private boolean paletteItem;
	private boolean service;
	private boolean passthrough;
	private String licenseModule;
	private boolean allowDynamicInputPorts;
	private boolean allowDynamicOutputPorts;
	private boolean reportable;
	private boolean remotable;
	private Version version;
	private StageInterface stageInterface;
	/**
	 * Starts as an empty list, and the setter replaces null with an empty list, so
	 * addServiceExposure can always append.
	 */
	private List<ServiceExposure> serviceExposures = new ArrayList<>();
	private DataSchema schema;
	private String settingsClassname;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setTypeName(String typeName)
	{
		this.typeName = typeName;
	}

	public void setProductGroup(String productGroup)
	{
		this.productGroup = productGroup;
	}

	public void setCarName(String carName)
	{
		this.carName = carName;
	}

	public void setPaletteItem(boolean paletteItem)
	{
		this.paletteItem = paletteItem;
	}

	public boolean isService()
	{
		return service;
	}

	public void setService(boolean service)
	{
		this.service = service;
	}

	public void setPassthrough(boolean passthrough)
	{
		this.passthrough = passthrough;
	}

	/**
	 * @return the licence module the stage checks out, or null when it needs none
	 */
	public String getLicenseModule()
	{
		return licenseModule;
	}

	public void setLicenseModule(String licenseModule)
	{
		// Blank values are normalised to null, so "" or "  " means the stage needs no licence
		// module, matching the getter's contract; other values are kept as given, surrounding
		// spaces included.
		this.licenseModule = licenseModule != null && licenseModule.trim().isEmpty() ? null : licenseModule;
	}

	public boolean isAllowDynamicInputPorts()
	{
		return allowDynamicInputPorts;
	}

	public void setAllowDynamicInputPorts(boolean allowDynamicInputPorts)
	{
		this.allowDynamicInputPorts = allowDynamicInputPorts;
	}

	public boolean isAllowDynamicOutputPorts()
	{
		return allowDynamicOutputPorts;
	}

	public void setAllowDynamicOutputPorts(boolean allowDynamicOutputPorts)
	{
		this.allowDynamicOutputPorts = allowDynamicOutputPorts;
	}

	public void setReportable(boolean reportable)
	{
		this.reportable = reportable;
	}

	public void setRemotable(boolean remotable)
	{
		this.remotable = remotable;
	}

	public void setVersion(Version version)
	{
		this.version = version;
	}

	public StageInterface getStageInterface()
	{
		return stageInterface;
	}

	public void setStageInterface(StageInterface stageInterface)
	{
		this.stageInterface = stageInterface;
	}

	public void setServiceExposures(List<ServiceExposure> serviceExposures)
	{
		// Copying keeps later changes to the caller's list out of this object, and later
		// addServiceExposure calls out of the caller's list.
		this.serviceExposures = serviceExposures != null ? new ArrayList<>(serviceExposures) : new ArrayList<>();
	}

	public void addServiceExposure(ServiceExposure serviceExposure)
	{
		serviceExposures.add(serviceExposure);
	}

	public DataSchema getSchema()
	{
		return schema;
	}

	public void setSchema(DataSchema schema)
	{
		this.schema = schema;
	}

	public String getSettingsClassname()
	{
		return settingsClassname;
	}

	public void setSettingsClassname(String settingsClassname)
	{
		this.settingsClassname = settingsClassname;
	}

	@Override
	public boolean equals(Object o)
	{
		// Compares names only; two instances whose names are both null are equal.
		return this == o || (o instanceof StageMetadata && Objects.equals(name, ((StageMetadata) o).name));
	}

	@Override
	public int hashCode()
	{
		// Hashes the same single field equals compares, so equal instances always share a hash
		// code.
		return Objects.hashCode(name);
	}

	@Override
	public String toString()
	{
		return "StageMetadata[" + name + "]";
	}
}
