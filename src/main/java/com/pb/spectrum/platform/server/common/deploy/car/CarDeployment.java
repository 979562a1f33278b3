/*
 * Holds one module deployment's class loader, Spring context, temporary folders and the installers
 * that accepted it, and tears them down in a single place, cleanUp, used both when deploy fails
 * and by undeploy. The deployed flag makes repeated deploy or undeploy calls do nothing, and both
 * are synchronized on the instance. Subclasses supply deployItems and undeployItems; collaborators
 * arrive through the setters, and a null aspect generator, class loader manager or lifecycle
 * manager is simply skipped.
 */
package com.pb.spectrum.platform.server.common.deploy.car;

import com.g1.dcg.server.classloader.ClassLoaderManager;
import com.g1.dcg.server.deploy.AppContextScanner;
import com.g1.dcg.server.deploy.DeploymentException;
import com.g1.dcg.server.deploy.Installer;
import com.g1.dcg.server.deploy.registry.ModuleInfo;
import com.pb.spectrum.platform.server.common.debug.DebugRegistrar;
import com.pb.spectrum.platform.server.common.deploy.car.aspects.AOPFileGenerator;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * One deployment of a module (CAR): its class loader and Spring context, and the installers that took its items.
 * <p>
 * {@link #deploy()}: a class loader over the CAR's classes and jars (CAR-INF/classes, CAR-INF/lib/*.jar and the
 * CAR's root), a context named {@link #getContextName()}, the CAR's own Spring XML (the bean registries,
 * CAR-INF/spring/*.xml by default), then {@link #deployItems}, the refresh of the context, the registration of the
 * class loader with the class loader manager, the context scanners, and the installers that accept the deployment,
 * in order. {@link #undeploy()} runs the installers in reverse, then {@link #undeployItems},
 * then closes the context and the class loader. Both run with the CAR's class loader as the thread's context
 * class loader.
 */
public abstract class CarDeployment
{
	private static final Logger logger = LoggerFactory.getLogger(CarDeployment.class);

	private static final String CLASSES_DIR = "CAR-INF/classes/";
	private static final String LIB_DIR = "CAR-INF/lib/";

	private final CarInfo carInfo;
	/**
	 * Installers whose install returned, in install order; cleanUp uninstalls them in reverse and
	 * empties the list.
	 */
	private final List<Installer> installedBy = new ArrayList<>();
	/**
	 * Temporary folders (the generated AOP folder, extracted libraries) that cleanUp deletes.
	 */
	private final List<File> workDirs = new ArrayList<>();
	private GenericApplicationContext appContext;
	private URLClassLoader classLoader;
	/**
	 * Becomes true once the context has refreshed; it gates deploy, undeploy and the undeployItems
	 * call in cleanUp.
	 */
	private boolean deployed;

	protected AOPFileGenerator aspectGenerator;
	protected List<AppContextScanner> appContextScanners = Collections.emptyList();
	/**
	 * Default pattern, resolved against the CAR's base URL in loadBeanRegistries.
	 */
	protected List<String> beanRegistries = Collections.singletonList("CAR-INF/spring/*.xml");
	protected ClassLoaderManager classLoaderManager;
	protected HttpClientFactory httpClientFactory;
	protected CarLifecycleManager carLifecycleManager;
	protected List<Installer> installers = Collections.emptyList();
	protected DebugRegistrar debugRegistrar;

	protected CarDeployment(CarInfo carInfo)
	{
		this.carInfo = carInfo;
	}

	public void setAspectGenerator(AOPFileGenerator aspectGenerator)
	{
		this.aspectGenerator = aspectGenerator;
	}

	public void setAppContextScanners(List<AppContextScanner> appContextScanners)
	{
		// Null becomes an empty list so deploy can iterate without a check.
		this.appContextScanners = appContextScanners != null ? appContextScanners : Collections.emptyList();
	}

	/**
	 * @param beanRegistries the CAR's Spring XML files, as resource patterns relative to the CAR
	 */
	public void setBeanRegistries(List<String> beanRegistries)
	{
		// Null keeps the current patterns rather than clearing them.
		if (beanRegistries != null)
		{
			this.beanRegistries = beanRegistries;
		}
	}

	public void setClassLoaderManager(ClassLoaderManager classLoaderManager)
	{
		this.classLoaderManager = classLoaderManager;
	}

	public void setHttpClientFactory(HttpClientFactory httpClientFactory)
	{
		this.httpClientFactory = httpClientFactory;
	}

	public void setCarLifecycleManager(CarLifecycleManager carLifecycleManager)
	{
		this.carLifecycleManager = carLifecycleManager;
	}

	public void setInstallers(List<Installer> installers)
	{
		// Null becomes an empty list so deploy can iterate without a check.
		this.installers = installers != null ? installers : Collections.emptyList();
	}

	public void setDebugRegistrar(DebugRegistrar debugRegistrar)
	{
		this.debugRegistrar = debugRegistrar;
	}

	/**
	 * @return the module's name
	 */
	public String getName()
	{
		return getCarMetadata().getName();
	}

	public URL getUrl()
	{
		return carInfo.getUrl();
	}

	public CarMetadata getCarMetadata()
	{
		return carInfo.getCarMetadata();
	}

	public ModuleInfo getModuleInfo()
	{
		return carInfo.getModuleInfo();
	}

	public GenericApplicationContext getAppContext()
	{
		return appContext;
	}

	protected String getContextName()
	{
		// For a module named "Geo" this gives "Geo-", used as the context id, display name and in
		// logs.
		return getCarMetadata().getName() + "-";
	}

	/**
	 * Registers the deployment's items in the context, before it is refreshed; the CAR's Spring XML is loaded.
	 */
	protected abstract void deployItems(GenericApplicationContext appContext) throws DeploymentException;

	/**
	 * Removes what {@link #deployItems} set up; the context is still open.
	 */
	protected abstract void undeployItems(GenericApplicationContext appContext);

	public synchronized void deploy() throws DeploymentException
	{
		// Once deployed, further calls do nothing until undeploy or a failed deploy clears the
		// flag.
		if (deployed)
		{
			return;
		}
		logger.info("Deploying {} ({})", getContextName(), getUrl());
		// Saved so the finally block restores the caller's context class loader on success and
		// failure alike.
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		try
		{
			// The class loader is built while the caller's loader is still current; only then does
			// it become the thread's context loader.
			classLoader = createClassLoader();
			Thread.currentThread().setContextClassLoader(classLoader);

			appContext = new GenericApplicationContext();
			appContext.setClassLoader(classLoader);
			appContext.setDisplayName(getContextName());
			appContext.setId(getContextName());
			if (getModuleInfo() != null)
			{
				// Registered before the Spring XML is read so the module's beans can reference it
				// by that name.
				appContext.getBeanFactory().registerSingleton(CarAppContext.MODULE_INFO_BEAN, getModuleInfo());
			}
			loadBeanRegistries();
			deployItems(appContext);
			// Refreshed only after deployItems, so the items are part of the context when its
			// singletons are created.
			appContext.refresh();
			// Set before registration, scanners and installers, so if any of them throws, cleanUp
			// also calls undeployItems; a failure before this point closes the context without
			// undeployItems.
			deployed = true;
			if (classLoaderManager != null)
			{
				classLoaderManager.register(getCarMetadata().getName(), classLoader);
			}
			for (AppContextScanner scanner : appContextScanners)
			{
				scanner.scan(appContext);
			}

			// Only installers that accept this deployment run; each is recorded after install
			// returns, so one that throws is not uninstalled.
			for (Installer installer : installers)
			{
				if (installer.accepts(this))
				{
					installer.install(this);
					installedBy.add(installer);
				}
			}
			if (carLifecycleManager != null)
			{
				// Told last, once every installer has run.
				carLifecycleManager.deployed(this);
			}
			logger.info("Deployed {}", getContextName());
		}
		catch (Exception e)
		{
			logger.error("Unable to deploy " + getUrl(), e);
			// cleanUp undoes whatever was set up before the failure; other exceptions are then
			// wrapped in DeploymentException.
			cleanUp();
			throw e instanceof DeploymentException ? (DeploymentException) e
					: new DeploymentException("Unable to deploy " + getUrl(), e);
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(previous);
		}
	}

	public synchronized void undeploy()
	{
		if (!deployed)
		{
			return;
		}
		logger.info("Undeploying {}", getContextName());
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		try
		{
			Thread.currentThread().setContextClassLoader(classLoader);
			// The lifecycle manager hears of the undeploy while everything is still live; its
			// failure is logged and teardown continues.
			if (carLifecycleManager != null)
			{
				try
				{
					carLifecycleManager.undeploying(this);
				}
				catch (RuntimeException e)
				{
					logger.warn("Lifecycle manager failed on undeploy of " + getContextName(), e);
				}
			}
			cleanUp();
		}
		finally
		{
			Thread.currentThread().setContextClassLoader(previous);
		}
		logger.info("Undeployed {}", getContextName());
	}

	private void cleanUp()
	{
		// Reverse order of install; a failing installer is logged and the rest still uninstall.
		List<Installer> reversed = new ArrayList<>(installedBy);
		Collections.reverse(reversed);
		for (Installer installer : reversed)
		{
			try
			{
				installer.uninstall(this);
			}
			catch (Exception e)
			{
				logger.warn("Installer " + installer.getClass().getName() + " failed to uninstall " + getContextName(), e);
			}
		}
		installedBy.clear();
		if (appContext != null)
		{
			try
			{
				if (deployed)
				{
					undeployItems(appContext);
				}
			}
			catch (RuntimeException e)
			{
				logger.warn("Unable to undeploy the items of " + getContextName(), e);
			}
			try
			{
				appContext.close();
			}
			catch (RuntimeException e)
			{
				logger.warn("Unable to close the context of " + getContextName(), e);
			}
		}
		deployed = false;
		// Removed by module name even when the failure came before register was reached.
		if (classLoaderManager != null)
		{
			classLoaderManager.removeClassLoader(getCarMetadata().getName());
		}
		if (classLoader != null)
		{
			try
			{
				// Closing the URLClassLoader releases the jar files it has open.
				classLoader.close();
			}
			catch (IOException e)
			{
				logger.debug("Unable to close the class loader of " + getContextName(), e);
			}
		}
		for (File dir : workDirs)
		{
			// deleteQuietly ignores folders that can't be removed.
			FileUtils.deleteQuietly(dir);
		}
		workDirs.clear();
	}

	private void loadBeanRegistries() throws IOException
	{
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(appContext);
		reader.setBeanClassLoader(classLoader);
		reader.setResourceLoader(appContext);
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(classLoader);
		// For example "file:/opt/deploy/Geo/" for a folder or "jar:file:/opt/deploy/Geo.car!/" for
		// a packed CAR, with each pattern appended.
		String base = baseUrl().toExternalForm();
		for (String registry : beanRegistries)
		{
			Resource[] resources = resolver.getResources(base + registry);
			// Sorted by file name so Spring XML loads in a fixed order whatever the resolver
			// returns; String.valueOf turns a null name into "null".
			Arrays.sort(resources, (a, b) -> String.valueOf(a.getFilename()).compareTo(String.valueOf(b.getFilename())));
			for (Resource resource : resources)
			{
				// Patterns that match nothing are skipped rather than failing the deploy.
				if (resource.exists())
				{
					logger.debug("Loading {} into {}", resource, getContextName());
					reader.loadBeanDefinitions(resource);
				}
			}
		}
	}

	private URL baseUrl() throws MalformedURLException
	{
		URL url = getUrl();
		if (isDirectory())
		{
			// Ensures a folder URL ends with '/' so patterns and relative URLs resolve inside it.
			return url.toExternalForm().endsWith("/") ? url : new URL(url.toExternalForm() + "/");
		}
		// A packed CAR is addressed through a jar: URL, e.g. "jar:file:/opt/Geo.car!/".
		return new URL("jar:" + url.toExternalForm() + "!/");
	}

	/**
	 * The module's file or folder (its URL, made by CarDeployer, is percent-encoded).
	 */
	private File carFile()
	{
		try
		{
			return CARVerifier.toFile(getUrl());
		}
		catch (DeploymentException e)
		{
			// Turns the checked exception into an unchecked one so isDirectory and the class
			// loader setup need no extra throws clause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private boolean isDirectory()
	{
		return carFile().isDirectory();
	}

	private URLClassLoader createClassLoader() throws IOException
	{
		List<URL> urls = new ArrayList<>();
		// The generated AOP folder goes first on the path, so its META-INF/aop.xml is found ahead
		// of any the module has.
		if (aspectGenerator != null)
		{
			File aopDir = aspectGenerator.generate(getCarMetadata().getName());
			if (aopDir != null)
			{
				workDirs.add(aopDir);
				urls.add(aopDir.toURI().toURL());
			}
		}
		URL base = baseUrl();
		if (isDirectory())
		{
			File root = carFile();
			File classes = new File(root, CLASSES_DIR);
			if (classes.isDirectory())
			{
				urls.add(classes.toURI().toURL());
			}
			// listFiles returns null when CAR-INF/lib is missing; only ".jar" names (any case) are
			// taken, sorted so the class path order is fixed.
			File[] jars = new File(root, LIB_DIR).listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
			if (jars != null)
			{
				Arrays.sort(jars);
				for (File jar : jars)
				{
					urls.add(jar.toURI().toURL());
				}
			}
			// The CAR's root comes last, after its classes and libraries.
			urls.add(root.toURI().toURL());
		}
		else
		{
			// Classes inside a packed CAR are read through a jar: URL such as
			// "jar:file:/opt/Geo.car!/CAR-INF/classes/".
			urls.add(new URL(base, CLASSES_DIR));
			// URLClassLoader can't load classes from a jar inside a jar, so the libraries are
			// copied out to disk first.
			urls.addAll(extractLibraries());
			urls.add(getUrl());
		}
		// The parent is the loader that loaded this class, so the module sees the platform's
		// classes.
		ClassLoader parent = CarDeployment.class.getClassLoader();
		return new URLClassLoader("car:" + getCarMetadata().getName(), urls.toArray(new URL[0]), parent);
	}

	private List<URL> extractLibraries() throws IOException
	{
		List<URL> urls = new ArrayList<>();
		File carFile = carFile();
		File libDir = null;
		try (JarFile jar = new JarFile(carFile))
		{
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements())
			{
				JarEntry entry = entries.nextElement();
				String name = entry.getName();
				// Only jars directly under CAR-INF/lib: "CAR-INF/lib/a.jar" is taken,
				// "CAR-INF/lib/x/b.jar" is not; the URLs follow the jar's entry order.
				if (!entry.isDirectory() && name.startsWith(LIB_DIR) && name.toLowerCase().endsWith(".jar")
						&& name.indexOf('/', LIB_DIR.length()) < 0)
				{
					if (libDir == null)
					{
						// Created only when a library is found, and added to workDirs at once so
						// cleanUp deletes it even if a later copy fails.
						libDir = Files.createTempDirectory("car-lib-" + getCarMetadata().getName()).toFile();
						workDirs.add(libDir);
					}
					File target = new File(libDir, name.substring(LIB_DIR.length()));
					try (InputStream in = jar.getInputStream(entry))
					{
						// REPLACE_EXISTING lets two entries with the same file name overwrite
						// rather than throw.
						Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					urls.add(target.toURI().toURL());
				}
			}
		}
		return urls;
	}
}
