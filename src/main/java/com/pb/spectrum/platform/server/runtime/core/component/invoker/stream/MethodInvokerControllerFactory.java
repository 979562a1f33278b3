package com.pb.spectrum.platform.server.runtime.core.component.invoker.stream;

import com.g1.cdq.util.VariableSubstitution;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.g1.dcg.server.perfmon.mbean.PerformanceMonitorManager;
import com.pb.spectrum.common.spring.PropertyParser;
import com.pb.spectrum.platform.server.common.ClassPath;
import com.pb.spectrum.platform.server.common.api.ThrowableUtil;
import com.pb.spectrum.platform.server.common.cluster.ClusterInfo;
import com.pb.spectrum.platform.server.common.logging.LogbackFilter;
import com.pb.spectrum.platform.server.runtime.core.component.RemoteBeanMetadata;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.Environment;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.MethodInvokerSetupException;
import com.pb.spectrum.platform.server.runtime.core.component.invoker.TimeoutException;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcess;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessCallback;
import com.pb.spectrum.platform.server.runtime.core.process.JavaProcessFactory;
import com.pb.spectrum.platform.server.runtime.core.rmi.RMIRegistryManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launches a separate process that contains a MethodInvoker wrapper for remote component.
 *
 * This implementation starts Java processes using an implementation of the {@link JavaProcessFactory} class.
 */
public class 	MethodInvokerControllerFactory {

	private static final Logger logger = LoggerFactory.getLogger(MethodInvokerControllerFactory.class);

	private static final String JDK_PROPERTIES_FILENAME = "jdk.properties";

	private static final String EXT_CLASSPATH_FILENAME = "classpath.ext";

	private static final String JAVA_SECURITY_POLICY    = "java.security.policy";
	private static final String RESOURCE_NAME = "resource.name";
	private static final String RESOURCE_NAME_DEFAULT = "";

	/** Name of the property determining whether to exclude the types directory from the classpath. */
	private static final String TYPE_CLASSPATH_PROPERTY = "spectrum.classpath.excludeTypes";
	
	private static final String LOGBACK_CONFIGURATION_FILE = "logback.configurationFile";
	
	private static final String SERVER_MODULES_DIR = "g1.server.modules.dir";

	/** How many times (multiplied by registry poll interval) to try looking up the MethodInvokerController. */
	private static final int MAX_ATTEMPTS = 3 * 80;

	private static final String CONFIG_HOSTNAME = "spectrum.configuration.hostname";
	
	private static final String CONFIG_PORT = "spectrum.configuration.port";
	
	private static final String TRANSACTION_HOSTNAME = "spectrum.transaction.hostname";
	
	private static final String TRANSACTION_PORT = "spectrum.transaction.port";
	
	private static final String RUNTIME_HOSTNAME = "spectrum.runtime.hostname";
	
	private static final String RUNTIME_PORT = "spectrum.runtime.port";
	

	private RMIRegistryManager    registryManager;

	// the callback invoked when the MethodInvoker exits
	private JavaProcessCallback   callback;

	private JavaProcessFactory    jdkRegistry;

	private ClusterInfo clusterInfo;
	private String      confDir;

	private String typesDir;

	MethodInvokerControllerFactory(JavaProcessCallback callback, RMIRegistryManager registryManager,
			JavaProcessFactory jdkRegistry,
			ClusterInfo clusterInfo, String confDir, String typesDir) {
		this.registryManager = registryManager;
		this.callback  = callback;
		this.jdkRegistry = jdkRegistry;
		this.clusterInfo = clusterInfo;
		this.confDir     = confDir;
		this.typesDir    = typesDir;
	}

	/**
	 * Creates a separate Java Process containing a running  MethodInvokerController wrapper.
	 *
	 * @param remoteBeanMetadata describes the target remote component
	 * @param moduleInfo describes the run time environment
	 *
	 * @return an instance of MethodInvokerController
	 *
	 * @exception MethodInvokerSetupException on error
	 *
	 * @see #waitForController
	 */
	public MethodInvokerController create( RemoteBeanMetadata remoteBeanMetadata,
			ModuleInfo moduleInfo,  Properties properties, VMInfo vmInfo) throws MethodInvokerSetupException {

		try {
			File moduleDir = null;

			if ( remoteBeanMetadata.getModule() != null ) {
				moduleDir = new File( moduleInfo.getModulePath(), remoteBeanMetadata.getModule().trim() );
			}

			Environment env = createEnvironment(moduleInfo, moduleDir, properties, vmInfo);
			logger.debug("Environment for {}: {}", remoteBeanMetadata.getName(), env);

			List<String> vmargList = createVMArgs(env, vmInfo);
			Properties jdkProperties = getJdkProperties(remoteBeanMetadata.getName(),
					moduleDir);

			String remoteComponentId = remoteBeanMetadata.getName() + new UID();
			JavaProcess javaProcess = jdkRegistry.create(remoteComponentId,
					MethodInvokerControllerImpl.class.getName(),
					jdkProperties);
			javaProcess.setWorkingDirectory(new File( env.getWorkingDirectory() ));

			if (vmInfo.getMinimumMemory() > 0) {
				javaProcess.addVmArg("-Xms" + vmInfo.getMinimumMemory() + "m");
			}

			if (vmInfo.getMaximumMemory() > 0) {
				javaProcess.addVmArg("-Xmx" + vmInfo.getMaximumMemory() + "m");
			}

			for (String vmarg : vmargList) {
				javaProcess.addVmArg(vmarg);
			}

			ClassPath classPath = env.getClassPath();

			// the classes the MethodInvokerControllerImpl requires to run
			classPath.add(com.g1.dcg.server.perfmon.Monitor.class);
			classPath.add(MethodInvokerControllerImpl.class);
			classPath.add(LogbackFilter.class);
			classPath.add(org.objectweb.asm.Type.class);
			classPath.add(ConcurrentMap.class);
			classPath.add(com.g1.dcg.component.Initializable.class);
			classPath.add(com.pb.spectrum.api.datetime.Date.class);
			classPath.add(org.joda.time.LocalDate.class);
			classPath.add(com.g1.dcg.stage.metadata.Option.class);
			classPath.add(JavaProcess.class);
			classPath.add(org.apache.commons.logging.LogFactory.class);
			classPath.add(org.apache.commons.logging.Log.class);
			classPath.add(ThrowableUtil.class);
			
			// Add the logback classes required by the RCC process
			classPath.add("org.slf4j.impl.StaticLoggerBinder");
			classPath.add("org.slf4j.LoggerFactory");
			classPath.add("ch.qos.logback.core.Appender");

			classPath.add(remoteBeanMetadata.getBeanClass());
			// add JAR files from the "lib" directory to the classpath for an application
			File file = new File(moduleDir, "lib");
			if (file.exists()) {
				classPath.addDirectoryWildcard(file);
			}

			// Add the jars of the types directory, unless the java properties say otherwise
			if (!excludeTypesClasspath(vmInfo)) {
				File typesDir = new File(this.typesDir);
				if (typesDir.exists()) {
					classPath.addDirectoryWildcard(typesDir);
				}
			}
			
			// add any entries specified in an external definition file, "classpath.ext"
			addExtEntries(moduleDir, classPath);

			javaProcess.setClassPath(classPath);

			Properties props = env.getProperties();
			Enumeration enumKeys = props.propertyNames();
			while ( enumKeys.hasMoreElements() ) {
				String key   = (String) enumKeys.nextElement();
				String value = props.getProperty(key);
				javaProcess.addProperty(key, value);
			}
			// pass the java security policy name
			javaProcess.addProperty(JAVA_SECURITY_POLICY, confDir + "/activation.policy");

			javaProcess.addProperty(RESOURCE_NAME, properties.getProperty(RESOURCE_NAME, RESOURCE_NAME_DEFAULT));
			
			// pass the logback config file
			javaProcess.addProperty(LOGBACK_CONFIGURATION_FILE, confDir + "/logback.xml");
			
			javaProcess.setEnvironment(env.getVariables());


			// The main implementation class, namely MethodInvokerControllerImpl, takes three parameters:
			// 1. remote component identifier
			// 2. a stringified classname
			// 3. the appropriate RMI port
			javaProcess.addArgument(remoteComponentId);

			// this is the classname of the target remote component
			javaProcess.addArgument(remoteBeanMetadata.getBeanClass().getName());

			// note that both the controller and the remote component invoker (spawned by the controller)
			// use the same port for the RMI Registry
			javaProcess.addArgument(String.valueOf(registryManager.getPort()));

			// the callback to invoke when the MethodInvoker exits
			javaProcess.addCallback(callback);

			logger.debug("Java Process for {}: {}", remoteBeanMetadata.getName(), javaProcess);

			javaProcess.start();

			MethodInvokerController controller = waitForController(javaProcess, remoteComponentId);

			// Add in the currently active "Monitors" to the PerformanceMonitorManager
			PerformanceMonitorManager.addRemoteMonitor(controller);

			return controller;

		} catch (Exception e) {
			throw new MethodInvokerSetupException(e);
		}
	}

	/**
	 * Builds the system properties and environment variables for the controller process.
	 */
	private Environment createEnvironment(ModuleInfo moduleInfo, File moduleDir, Properties userData, VMInfo vmInfo)
	throws IOException
	{
		Environment env = new Environment();


		// Create properties

		Properties baseProps = new Properties();
		for (Object key : System.getProperties().keySet()) {
			baseProps.setProperty(key.toString(),   System.getProperty(key.toString()));
		}

		baseProps.putAll( createModuleConfProperties() );

		baseProps.put( SERVER_MODULES_DIR, moduleInfo.getModulePath());

		baseProps.putAll(moduleInfo.getSystemProperties());

		Properties props = createProperties(moduleInfo, moduleDir, vmInfo);

		if (logger.isDebugEnabled()) {
			props.list(System.out);
		}

		populateHostInfo(baseProps);

		PropertyParser.parse(props, baseProps, true);

		env.setProperties(props);
		baseProps.putAll(props);

		// Create environment variables

		Properties vars = createEnvironmentVariables(vmInfo);
		if (userData != null) {
			VariableSubstitution.substituteMapValues(vars, userData);
			vars.putAll( userData );
		}
		PropertyParser.parse(vars, baseProps, true);
		env.setVariables(vars);

		env.setWorkingDirectory(".");
		
		return env;
	}

	/**
	 * Initializes network properties if not set. 
	 *@param baseProps {@link Properties}.
	 */
	private void populateHostInfo(Properties baseProps) {
		String configHostname = baseProps.getProperty(CONFIG_HOSTNAME);
		if (configHostname == null) {
			baseProps.setProperty(CONFIG_HOSTNAME, clusterInfo.getConfigurationAddress());
		}
		String configPort = baseProps.getProperty(CONFIG_PORT);
		if (configPort == null) {
			baseProps.setProperty(CONFIG_PORT, String.valueOf(clusterInfo.getConfigurationPort()));
		}
		String transactionHostname = baseProps.getProperty(TRANSACTION_HOSTNAME);
		if (transactionHostname == null) {
			baseProps.setProperty(TRANSACTION_HOSTNAME, clusterInfo.getTransactionAddress());
		}
		String transactionPort = baseProps.getProperty(TRANSACTION_PORT);
		if (transactionPort == null) {
			baseProps.setProperty(TRANSACTION_PORT, String.valueOf(clusterInfo.getTransactionPort()));
		}
		String runtimeHostname = baseProps.getProperty(RUNTIME_HOSTNAME);
		if (runtimeHostname == null) {
			baseProps.setProperty(RUNTIME_HOSTNAME, clusterInfo.getRuntimeAddress());
		}
		String runtimePort = baseProps.getProperty(RUNTIME_PORT);
		if (runtimePort == null) {
			baseProps.setProperty(RUNTIME_PORT, String.valueOf(clusterInfo.getRuntimePort()));
		}
	}

	/**
	 * Load properties for the module's jdk.properties file (if it exists).
	 *
	 * First, check for a component specific jdk.properties file.
	 * If this does not exist, check for a module jdk.properties file. If this does not exist, return null.
	 *
	 * @param componentName This is the name of the component.
	 * 		The name of the component specific jdk.properties will be of the form <i>componentName</i>-jdk.properties.
	 *
	 * @param moduleDir	The module directory containing the jdk properties.
	 *
	 * @return Properties from the corresponding jdk.properties file or null if none exist.
	 *
	 * @exception IOException on error reading from file system.
	 */
	private Properties getJdkProperties(String componentName, File moduleDir)
	throws IOException
	{
		// check for new style (multiple per app) files
		File jdkPropertiesFile = new File(moduleDir, componentName + "-" + JDK_PROPERTIES_FILENAME);
		if (!jdkPropertiesFile.exists()) {
			// check for module specific jdk properties files
			jdkPropertiesFile = new File(moduleDir, JDK_PROPERTIES_FILENAME);
		
			if (!jdkPropertiesFile.exists()) {
				logger.debug("Using default JDK properties");
				return null;
			}
			logger.debug("Using module-specific JDK properties");
		} else {
			logger.debug("Using component-specific JDK properties");
		}

		Properties props = new Properties();
		try (InputStream inputStream = new FileInputStream(jdkPropertiesFile); ) {
			props.load(inputStream);
		}

		return props;
	}

	private List<String> createVMArgs( Environment env, VMInfo vmInfo )
	throws IOException   {
		List<String> vmargList = new ArrayList<>();

		try (Reader argsReader = createVMArgReader(vmInfo);
			 BufferedReader reader = new BufferedReader(argsReader);)
		{
			String line;
			StringBuilder builder = new StringBuilder();

			// lines starting with a "#" char are skipped
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("#")) {
					builder.append(line).append(" ");
				}
			}

			String vmargsLine = builder.toString().trim();
			if (!vmargsLine.isEmpty()) {
				for (String vmarg : vmargsLine.split("[\\s]+")) {
					String arg = VariableSubstitution.substitute( vmarg, env.getProperties() );
					vmargList.add(arg);
				}
			}
		}

		return vmargList;
	}

	private Reader createVMArgReader(VMInfo vmInfo)
	{
		String vmargs = (vmInfo.getVmargs() != null ? vmInfo.getVmargs() : "");
		return new StringReader(vmargs);
	}

	private Properties createProperties(ModuleInfo moduleInfo, File moduleDir, VMInfo vmInfo)
	throws IOException
	{
		Properties props = new Properties();

		props.setProperty( SERVER_MODULES_DIR, moduleInfo.getModulePath());
		props.putAll(moduleInfo.getSystemProperties());

		if (moduleDir != null) {
			File file = new File(moduleDir, "lib");
			if (file.exists()) {
				String libpath = file.getCanonicalFile().getAbsolutePath();
				String binPath = System.getProperty("g1.server.dir") + "/bin";
				libpath += File.pathSeparator + binPath;
				props.setProperty("java.library.path", libpath);
			}

			Properties javaProps = loadJavaProperties(vmInfo);
			props.putAll(javaProps);
		}

		return props;
	}

	private Properties createEnvironmentVariables(VMInfo vmInfo)
	{
		Properties env = new Properties();
		env.putAll( System.getenv() );

		if (vmInfo.getEnvironmentVariables() != null) {
			vmInfo.getEnvironmentVariables().forEach(env::put);
		}

		return env;
	}

	private void addExtEntries(File moduleDir, ClassPath classPath)
	throws IOException
	{
		File extDefFile = new File(moduleDir, EXT_CLASSPATH_FILENAME);
		if (extDefFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(extDefFile))) {
				String line;
				StringBuilder sb = new StringBuilder();
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#")) {
						continue; 	// skip over comment
					}
					File extDir = new File(line);
					if (!extDir.exists()) {
						logger.warn("Specified ext classpath directory does not exist: " + extDir.getAbsolutePath());
					} else if (!extDir.isDirectory()) {
						logger.warn("Specified ext classpath directory is not a directory: "
								+extDir.getAbsolutePath());
					} else {
						classPath.addDirectory(extDir);
						classPath.addDirectoryWildcard(extDir);
					}
				}
			}
			logger.debug("classpath ext file found at {}", extDefFile);
		}
	}

	private Properties createModuleConfProperties() throws IOException {

		Properties props = new java.util.Properties();

		File modulesConfDir = new File(this.confDir, "modules");
		File[] propertyFiles = modulesConfDir.listFiles(PROPERTIES_FILTER);
		if (propertyFiles != null) {
			for (File propertyFile : propertyFiles) {
				try (FileInputStream fileStream = new FileInputStream(propertyFile) ){
					props.load(fileStream);
				}
			}
		}
		return props;
	}

	/**
	 * Looks up the MethodInvokerController in the RMI Registry.
	 *
	 * Checks at regular intervals for the registry lookup.
	 *
	 * @param process The process which has not yet completed its startup.
	 * @param name	 The registry binding name.
	 *
	 * @return The MethodInvokerController.
	 *
	 * @exception RemoteException
	 */
	private MethodInvokerController waitForController(JavaProcess process, String name)
	throws RemoteException, InterruptedException, TimeoutException
	{
		Registry registry = LocateRegistry.getRegistry(registryManager.getPort());

		int attempts = 0;
		while (process.getExitCode() == 0 && attempts < MAX_ATTEMPTS) {
			try {
				attempts++;
				return ((MethodInvokerController) registry.lookup(name));
			} catch (NotBoundException e) {
				Thread.sleep(500);
			} catch (Exception e) {
				logger.error("Exception while waiting for controller", e);
				Thread.sleep(500);
			}
		}

		throw new TimeoutException("Unable to contact Remote Component controller");
	}


	private boolean excludeTypesClasspath(VMInfo vmInfo) {
		Properties properties = loadJavaProperties(vmInfo);
		String value = properties.getProperty(TYPE_CLASSPATH_PROPERTY, "false");
		return Boolean.parseBoolean(value);
	}

	private Properties loadJavaProperties(VMInfo vmInfo) {
		Properties javaProps = new Properties();
		if (vmInfo.getJavaProperties() != null) {
			vmInfo.getJavaProperties().forEach(javaProps::put);
		}
		return javaProps;
	}

	private static final FilenameFilter PROPERTIES_FILTER = (dir, name) -> name.endsWith(".properties");
}
