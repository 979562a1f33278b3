/*
 * Builds the scheduled task list by rereading every task XML file in the tasks folder on each
 * call. Each file is converted through TaskDefinition into a GeneralTask, with the file's base
 * name as the default id, and a task is kept only when its runnable type is wanted.
 */
package com.pb.spectrum.platform.server.config.file;

import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;
import com.pb.spectrum.platform.server.config.api.task.TaskConfigurationProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduled tasks from &lt;definitions&gt;/tasks/*.xml, one &lt;task&gt; a file (format: {@link TaskDefinition}).
 * A file that cannot be read is skipped with a warning.
 */
public class FileTaskConfigurationProvider implements TaskConfigurationProvider
{
	private static final Logger logger = LoggerFactory.getLogger(FileTaskConfigurationProvider.class);

	private File definitionsDir;

	public void setDefinitionsDir(File definitionsDir)
	{
		this.definitionsDir = definitionsDir;
	}

	/**
	 * @param runnableTypes the types wanted (null: all)
	 */
	@Override
	public List<GeneralTask> listTasks(Set<GeneralTask.RunnableType> runnableTypes)
	{
		List<GeneralTask> tasks = new ArrayList<>();
		for (File file : DefinitionFolder.listFiles(definitionsDir, DefinitionFolder.TASKS))
		{
			GeneralTask task;
			// Any exception, whether from reading, unmarshalling or toTask (a missing type, or not
			// exactly one runnable element), skips only this file; try-with-resources closes the
			// stream either way.
			try (InputStream in = Files.newInputStream(file.toPath()))
			{
				task = DefinitionFolder.unmarshal(in, TaskDefinition.class, file.getPath()).toTask(DefinitionFolder.baseName(file));
			}
			catch (Exception e)
			{
				logger.warn("Skipping unreadable task file {}: {}", file, DefinitionFolder.describe(e));
				continue;
			}
			// A null set keeps every task, while an empty set keeps none.
			if (runnableTypes == null || runnableTypes.contains(task.getRunnableType()))
			{
				tasks.add(task);
			}
		}
		return tasks;
	}
}
