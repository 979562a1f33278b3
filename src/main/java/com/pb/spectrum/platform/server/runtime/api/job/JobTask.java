/*
 * Wraps a general scheduling task as a job task by parsing the task's runnable XML into a job name
 * and a JobOptions object, then marking the task as a JOB. The constructor runs unmarshall, which
 * walks the root's direct child elements and routes each one: name sets the job name, options and
 * locations fill jobOptions, and notifications sets the address list. The helpers children and
 * text are shared by every step, so every value read is trimmed and a blank value counts as
 * absent.
 */
package com.pb.spectrum.platform.server.runtime.api.job;

import com.g1.cdq.util.XMLUtil;
import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.common.scheduling.task.GeneralTaskDecorator;
import com.pb.spectrum.platform.server.runtime.executors.api.job.JobOptions;
import com.pb.spectrum.platform.server.runtime.executors.api.job.StreamLocation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A task that runs a job. Its runnable XML:
 * <pre>
 * &lt;job&gt;
 *   &lt;name&gt;job name&lt;/name&gt;
 *   &lt;options&gt;&lt;option name="..."&gt;value&lt;/option&gt;&lt;/options&gt;
 *   &lt;locations&gt;&lt;location stage="stage label" schema="url"&gt;url&lt;/location&gt;&lt;/locations&gt;
 *   &lt;notifications&gt;&lt;address&gt;mail address&lt;/address&gt;&lt;/notifications&gt;
 * &lt;/job&gt;
 * </pre>
 */
public class JobTask extends GeneralTaskDecorator
{
	private static final long serialVersionUID = 1L;

	private String jobName;
	/**
	 * Starts as an empty JobOptions, so getJobOptions never returns null, even when the XML was
	 * blank.
	 */
	private JobOptions jobOptions = new JobOptions();

	/**
	 * Any ScheduleException from parsing escapes here, so no JobTask exists for bad XML, and the
	 * runnable type is set only after parsing succeeds.
	 */
	public JobTask(GeneralTask task) throws ScheduleException
	{
		this.task = task;
		unmarshall(task.getRunnableXml());
		setRunnableType(GeneralTask.RunnableType.JOB);
	}

	public String getJobName()
	{
		return jobName;
	}

	public JobOptions getJobOptions()
	{
		return jobOptions;
	}

	private void unmarshall(String xml) throws ScheduleException
	{
		// Null or blank XML returns without error and leaves jobName null, whereas XML that is
		// present but names no job throws below.
		if (xml == null || xml.trim().isEmpty())
		{
			return;
		}
		Element root;
		try
		{
			// Any parser failure is wrapped in a ScheduleException, which is the only checked
			// exception the constructor declares.
			root = XMLUtil.createDocument(xml).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new ScheduleException(e);
		}
		if (!"job".equals(root.getNodeName()))
		{
			throw new ScheduleException("Job task XML must have a <job> root element: " + xml);
		}
		// Unknown elements are ignored. A second name element overwrites the first, and each
		// notifications element calls setNotificationAddresses with its own list.
		for (Element child : children(root))
		{
			switch (child.getNodeName())
			{
				case "name":
					jobName = text(child);
					break;
				case "options":
					for (Element option : children(child))
					{
						if ("option".equals(option.getNodeName()))
						{
							jobOptions.setDataflowOption(option.getAttribute("name"), text(option));
						}
					}
					break;
				case "locations":
					for (Element location : children(child))
					{
						if ("location".equals(location.getNodeName()))
						{
							addLocation(location);
						}
					}
					break;
				case "notifications":
					List<String> addresses = new ArrayList<>();
					for (Element address : children(child))
					{
						// An address whose text is blank is skipped rather than added as null or
						// empty.
						if ("address".equals(address.getNodeName()) && text(address) != null)
						{
							addresses.add(text(address));
						}
					}
					jobOptions.setNotificationAddresses(addresses);
					break;
				default:
					break;
			}
		}
		// Fallback for the bare form: <job> Nightly </job> has no child elements, so its trimmed
		// text "Nightly" becomes the job name.
		if (jobName == null && children(root).isEmpty())
		{
			jobName = text(root);
		}
		// Reached when the root has child elements but no non-blank name, or when a bare root's
		// text is blank.
		if (jobName == null)
		{
			throw new ScheduleException("Job task XML names no job: " + xml);
		}
	}

	private void addLocation(Element element) throws ScheduleException
	{
		// The DOM returns an empty string for a missing attribute, so this catches both an absent
		// and an empty stage.
		String stage = element.getAttribute("stage");
		if (stage.isEmpty())
		{
			throw new ScheduleException("A job task location names no stage");
		}
		// The text and the schema attribute are each optional and are added on their own:
		// <location stage="Read">file:/a</location> adds only a location and no schema.
		String url = text(element);
		if (url != null)
		{
			StreamLocation location = new StreamLocation();
			location.setUrl(url);
			jobOptions.addLocation(stage, location);
		}
		String schema = element.getAttribute("schema");
		if (!schema.isEmpty())
		{
			StreamLocation location = new StreamLocation();
			location.setUrl(schema);
			jobOptions.addLocationSchema(stage, location);
		}
	}

	/**
	 * Keeps only direct element children in document order, skipping text, comment and other node
	 * types.
	 */
	private static List<Element> children(Element parent)
	{
		List<Element> elements = new ArrayList<>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element)
			{
				elements.add((Element) node);
			}
		}
		return elements;
	}

	/**
	 * getTextContent joins all descendant text, so the result is that whole text trimmed, or null
	 * when it is blank.
	 */
	private static String text(Element element)
	{
		String text = element.getTextContent();
		return text != null && !text.trim().isEmpty() ? text.trim() : null;
	}
}
