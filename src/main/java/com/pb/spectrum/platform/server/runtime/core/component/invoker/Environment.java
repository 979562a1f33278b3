/*
 * Holds a component's runtime settings: a working directory, two Properties sets named variables
 * and properties, and a class path, and toString prints all four.
 */
package com.pb.spectrum.platform.server.runtime.core.component.invoker;

import com.pb.spectrum.platform.server.common.ClassPath;

import java.util.Properties;

public class Environment
{
	private String workingDirectory;
	private Properties variables;
	private Properties properties;
	/**
	 * Created eagerly and has no setter, so getClassPath never returns null and callers add to
	 * this one instance. The other fields stay null until set.
	 */
	private ClassPath classpath = new ClassPath();


	public String getWorkingDirectory() { return workingDirectory; }
	public void setWorkingDirectory(String workingDirectory) { this.workingDirectory = workingDirectory; }
	public Properties getVariables() { return variables; }
	public void setVariables(Properties variables) { this.variables = variables; }
	public Properties getProperties() { return properties; }
	public void setProperties(Properties properties) { this.properties = properties; }

	public ClassPath getClassPath() { return classpath; }
	
	@Override
	public String toString() {
		return "Environment [workingDirectory=" + workingDirectory
				+ ", variables=" + variables + ", properties=" + properties
				+ ", classpath=" + classpath + "]";
	}

}
