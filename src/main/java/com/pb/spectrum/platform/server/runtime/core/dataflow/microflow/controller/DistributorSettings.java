/*
 * A plain JAXB-bound bean that holds the distributor stage's configuration.
 * MicroFlowDistributorSettings unmarshals it from XML, and MicroFlowDistributor reads it to build
 * the start request and set up the controller.
 */
package com.pb.spectrum.platform.server.runtime.core.dataflow.microflow.controller;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * DistributorSettings bean
 * 
 */
@XmlRootElement
@XmlType(name = "DistributorSettings")
public class DistributorSettings {
	private String stageName;
	private String stageLabel;
	/**
	 * Settings of the target stage, passed unchanged as the stage settings of the start request.
	 */
	private String settings;
	/**
	 * Default runner count. The start request uses this value after option overrides, but the
	 * controller receives this raw value.
	 */
	private int numInstances;
	/**
	 * Default records per batch. Context options can replace it.
	 */
	private int batchSize;
	private String groupFieldName;
	
	public String getStageName() {
		return stageName;
	}
	public void setStageName(String stageName) {
		this.stageName = stageName;
	}
	public String getStageLabel() {
		return stageLabel;
	}
	public void setStageLabel(String stageLabel) {
		this.stageLabel = stageLabel;
	}
	public String getSettings() {
		return settings;
	}
	public void setSettings(String settings) {
		this.settings = settings;
	}
	
	public int getNumInstances() {
		return numInstances;
	}
	public void setNumInstances(int numInstances) {
		this.numInstances = numInstances;
	}
	public int getBatchSize() {
		return batchSize;
	}
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	public String getGroupFieldName() {
		return groupFieldName;
	}
	public void setGroupFieldName(String groupFieldName) {
		this.groupFieldName = groupFieldName;
	}
}
