package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.api.scheduling.ScheduleCondition;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * A scheduled task as written in &lt;definitions&gt;/tasks/*.xml:
 * <pre>
 * &lt;task name="Nightly" type="JOB" enabled="true"&gt;            type: JOB, PROCESS or HOTFILE (GeneralTask.RunnableType)
 *   &lt;schedule start="2026-12-10T22:00:00" interval="86400000" end="2027-01-01T00:00:00"/&gt;
 *   &lt;job&gt;&lt;name&gt;ExampleJob&lt;/name&gt;&lt;/job&gt;                  the runnable XML, handed to the task's runner as is
 * &lt;/task&gt;
 * </pre>
 * The one element other than &lt;schedule&gt; is the runnable XML: &lt;job&gt; for a JOB (see JobTask),
 * &lt;processflow&gt;&lt;name&gt;..&lt;/name&gt;&lt;/processflow&gt; for a PROCESS, the hot-folder XML for a HOTFILE.
 * The task's id is its id attribute, else the file's name less ".xml"; its name defaults to its id.
 */
@XmlRootElement(name = "task")
@XmlAccessorType(XmlAccessType.FIELD)
public class TaskDefinition
{
	@XmlAttribute
	private String id;

	@XmlAttribute
	private String name;

	@XmlAttribute(required = true)
	private GeneralTask.RunnableType type;

	@XmlAttribute
	private boolean enabled = true;

	@XmlElement
	private Schedule schedule;

	@XmlAnyElement
	private List<Element> runnable = new ArrayList<>();

	/**
	 * @param defaultId the id of a task that names none
	 */
	GeneralTask toTask(String defaultId) throws TransformerException
	{
		if (type == null)
		{
			throw new IllegalArgumentException("The task has no (known) type");
		}
		if (runnable == null || runnable.size() != 1)
		{
			throw new IllegalArgumentException("The task must hold exactly one runnable element besides <schedule>, not "
					+ (runnable == null ? 0 : runnable.size()));
		}
		GeneralTask task = new GeneralTask();
		task.setId(id != null && !id.isEmpty() ? id : defaultId);
		task.setName(name != null && !name.isEmpty() ? name : task.getId());
		task.setEnabled(enabled);
		task.setRunnableType(type);
		task.setRunnableXml(toXml(runnable.get(0)));
		task.setSchedule(schedule);
		return task;
	}

	private static String toXml(Element element) throws TransformerException
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter writer = new StringWriter();
		transformer.transform(new DOMSource(element), new StreamResult(writer));
		return writer.toString();
	}

	/**
	 * When a task runs. With an interval (milliseconds): at start + k * interval, k = 0, 1, 2..., the first such time
	 * after the previous run (at or after now for the first run, so a start in the past does not make the task run at once
	 * after a restart); without a start, at once and then every interval after the previous run. Without an
	 * interval: once, at start (at once when there is none; not at all when start has already passed). Never after
	 * end.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Schedule implements ScheduleCondition
	{
		private static final long serialVersionUID = 1L;

		@XmlAttribute
		private Date start;

		@XmlAttribute
		private long interval;

		@XmlAttribute
		private Date end;

		@Override
		public Date getNextRun(Date previousRun)
		{
			Date next;
			if (interval <= 0)
			{
				if (previousRun != null)
				{
					return null;
				}
				if (start == null)
				{
					next = new Date();
				}
				else if (start.getTime() < System.currentTimeMillis())
				{
					return null;
				}
				else
				{
					next = start;
				}
			}
			else if (start == null)
			{
				next = previousRun == null ? new Date() : new Date(previousRun.getTime() + interval);
			}
			else
			{
				// the first start + k * interval after the previous run, or at or after now for the first run
				long first = start.getTime();
				long after = previousRun != null ? previousRun.getTime() : System.currentTimeMillis() - 1;
				next = new Date(after < first ? first : first + ((after - first) / interval + 1) * interval);
			}
			return (end != null && next.after(end)) ? null : next;
		}
	}
}
