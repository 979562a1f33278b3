/*
 * Turns a parsed components document into a Builder that makes one DeployedStageSpecification per
 * stage element, in document order. make checks only the root element up front; stages, their
 * attributes and interfaces are read each time the builder runs, so errors in them surface then as
 * BuildException. Attribute values are trimmed and blank ones count as absent throughout.
 */
package com.pb.spectrum.platform.server.common.deploy.car.component;

import com.g1.dcg.stage.metadata.StageInterface;
import com.pb.spectrum.platform.server.common.deploy.car.component.builder.BuildException;
import com.pb.spectrum.platform.server.common.deploy.car.component.builder.Builder;
import com.pb.spectrum.platform.server.common.deploy.car.metadata.CarMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.StageMetadata;
import com.pb.spectrum.platform.server.common.deploy.car.stage.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the components XML of a module (CAR-INF/components/*.xml):
 *
 * <pre>
 * &lt;components&gt;
 *   &lt;stage name="Upper" class="com.example.UpperStage" settingsClass="com.example.UpperSettings"
 *          service="true" palette="true" passthrough="false" reportable="false" remotable="false"
 *          dynamicInputs="false" dynamicOutputs="false" licenseModule="" productGroup="" version=""
 *          interface="com/example/UpperStage.xml"&gt;
 *     &lt;stageInterface&gt;...&lt;/stageInterface&gt;          (optional, inline)
 *     &lt;dependency property="dataSource" ref="someBean"/&gt;
 *     &lt;table name="T1"/&gt;
 *   &lt;/stage&gt;
 *   &lt;stage name="Lookup" component="lookupBean" .../&gt;
 * &lt;/components&gt;
 * </pre>
 *
 * A stage is a class ("class") or a bean of the module's Spring XML ("component"). Its interface is the inline
 * stageInterface element, else the resource named by "interface", else the resource &lt;class path&gt;.xml, read
 * with the thread's context class loader; else it is empty.
 */
public final class ComponentDeploymentBuilderFactory
{
	private ComponentDeploymentBuilderFactory()
	{
	}

	public static Builder make(Document document, CarMetadata carMetadata) throws BuildException
	{
		if (document == null || document.getDocumentElement() == null)
		{
			throw new BuildException("Empty components document");
		}
		Element root = document.getDocumentElement();
		if (!"components".equals(localName(root)))
		{
			throw new BuildException("Unknown components document: <" + localName(root) + ">");
		}
		// The lambda captures the root and metadata; each call walks the DOM again and builds new
		// specifications.
		return () -> build(root, carMetadata);
	}

	private static ComponentDeployment build(Element root, CarMetadata carMetadata) throws BuildException
	{
		List<DeployedStageSpecification> specs = new ArrayList<>();
		// Only direct stage children of the root are read; other elements are ignored.
		for (Element stage : children(root, "stage"))
		{
			specs.add(buildStage(stage, carMetadata));
		}
		return new ComponentDeployment(specs);
	}

	private static DeployedStageSpecification buildStage(Element stage, CarMetadata carMetadata) throws BuildException
	{
		String name = attribute(stage, "name");
		String classname = attribute(stage, "class");
		String component = attribute(stage, "component");
		if (name == null)
		{
			throw new BuildException("A stage has no name");
		}
		// Exactly one of class and component: both absent, or both present, is rejected.
		if ((classname == null) == (component == null))
		{
			throw new BuildException("Stage " + name + " needs either a class or a component");
		}

		StageMetadata metadata = new StageMetadata();
		metadata.setName(name);
		// The type name is the stage name.
		metadata.setTypeName(name);
		String productGroup = attribute(stage, "productGroup");
		// Product group comes from the stage attribute, else the CAR's metadata, else "Other
		// Services".
		if (productGroup == null && carMetadata != null)
		{
			productGroup = carMetadata.getProductGroup();
		}
		metadata.setProductGroup(productGroup != null ? productGroup : "Other Services");
		metadata.setCarName(carMetadata != null ? carMetadata.getName() : null);
		metadata.setService(flag(stage, "service", false));
		// palette defaults to true; every other flag defaults to false.
		metadata.setPaletteItem(flag(stage, "palette", true));
		metadata.setPassthrough(flag(stage, "passthrough", false));
		metadata.setReportable(flag(stage, "reportable", false));
		metadata.setRemotable(flag(stage, "remotable", false));
		metadata.setAllowDynamicInputPorts(flag(stage, "dynamicInputs", false));
		metadata.setAllowDynamicOutputPorts(flag(stage, "dynamicOutputs", false));
		metadata.setLicenseModule(attribute(stage, "licenseModule"));
		metadata.setSettingsClassname(attribute(stage, "settingsClass"));
		String version = attribute(stage, "version");
		if (version != null)
		{
			// Parsed only when present; otherwise StageMetadata keeps its own version.
			metadata.setVersion(new Version(version));
		}
		StageInterface stageInterface = readInterface(stage, classname);
		// The interface's name is overwritten with the stage name whatever the XML said.
		stageInterface.setName(name);
		metadata.setStageInterface(stageInterface);

		Map<String, String> dependencies = new LinkedHashMap<>();
		for (Element dependency : children(stage, "dependency"))
		{
			String property = attribute(dependency, "property");
			String ref = attribute(dependency, "ref");
			if (property == null || ref == null)
			{
				throw new BuildException("A dependency of stage " + name + " needs a property and a ref");
			}
			// Kept in document order; a repeated property keeps the last ref.
			dependencies.put(property, ref);
		}

		List<String> tablenames = null;
		for (Element table : children(stage, "table"))
		{
			String tableName = attribute(table, "name");
			if (tableName == null)
			{
				// A table can also be given as text, e.g. <table>T1</table>.
				tableName = table.getTextContent().trim();
			}
			// Empty names are skipped; with no table the list stays null rather than empty.
			if (!tableName.isEmpty())
			{
				if (tablenames == null)
				{
					tablenames = new ArrayList<>();
				}
				tablenames.add(tableName);
			}
		}
		return new DeployedStageSpecification(metadata, classname, component, dependencies, tablenames);
	}

	private static StageInterface readInterface(Element stage, String classname) throws BuildException
	{
		try
		{
			// A new JAXB context is made on every call.
			JAXBContext context = JAXBContext.newInstance(StageInterface.class);
			List<Element> inline = children(stage, "stageInterface");
			if (!inline.isEmpty())
			{
				// Only the first inline stageInterface is used, and it wins over the interface
				// attribute.
				return context.createUnmarshaller().unmarshal(inline.get(0), StageInterface.class).getValue();
			}
			String resource = attribute(stage, "interface");
			if (resource == null && classname != null)
			{
				// "com.example.UpperStage" becomes "com/example/UpperStage.xml".
				resource = classname.replace('.', '/') + ".xml";
			}
			// The resource is looked up with the calling thread's context class loader, so what is
			// found depends on the caller's loader.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (resource != null && cl != null)
			{
				try (InputStream in = cl.getResourceAsStream(resource))
				{
					// A missing resource is not an error; the stage falls through to an empty
					// interface.
					if (in != null)
					{
						return context.createUnmarshaller().unmarshal(new StreamSource(in), StageInterface.class).getValue();
					}
				}
			}
			// Also reached by a component stage with no inline interface and no interface
			// attribute.
			return new StageInterface();
		}
		catch (JAXBException | IOException e)
		{
			throw new BuildException("Unable to read the interface of stage " + attribute(stage, "name"), e);
		}
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> elements = new ArrayList<>();
		// Walks siblings, so only direct children match, never deeper descendants.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && name.equals(localName(node)))
			{
				elements.add((Element) node);
			}
		}
		return elements;
	}

	private static String localName(Node node)
	{
		// getLocalName is null for nodes built without namespace awareness, so the node name is
		// used instead.
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	private static String attribute(Element element, String name)
	{
		// DOM's getAttribute returns "" for a missing attribute, so missing and blank both become
		// null.
		String value = element.getAttribute(name);
		return value == null || value.trim().isEmpty() ? null : value.trim();
	}

	private static boolean flag(Element element, String name, boolean defaultValue)
	{
		String value = attribute(element, name);
		// Anything but "true" (any case) is false, e.g. "yes" gives false; only an absent value
		// uses the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}
}
