/*
 * Each check builds a FileTask for a single file under a JUnit temporary folder, runs a fresh
 * FileTaskRunner synchronously, and asserts it gathered no exceptions before looking at the files
 * on disk. The second test also checks that setTask refuses a plain GeneralTask.
 */
package com.pb.spectrum.platform.server.runtime.core.task.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pb.spectrum.api.scheduling.ScheduleException;
import com.pb.spectrum.platform.server.common.scheduling.GeneralTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The post actions a hot folder applies to the files it has handled: delete, move (replacing a file of the same
 * name, leaving a file already in the folder alone), rename (keeping the extension), nothing.
 */
class FileTaskRunnerTest
{
	@TempDir
	Path dir;

	@Test
	void deletesMovesRenamesOrLeavesTheFiles() throws Exception
	{
		File deleted = file("in/a.csv", "a");
		run(FileAction.DELETE, null, deleted);
		assertFalse(deleted.exists());

		File moved = file("in/b.csv", "new");
		File older = file("done/b.csv", "old");
		// MOVE into a folder that already holds b.csv overwrites that file, so the old text gives
		// way to "new".
		run(FileAction.MOVE, dir.resolve("done").toString(), moved);
		assertFalse(moved.exists());
		assertEquals("new", Files.readString(older.toPath(), StandardCharsets.UTF_8));

		File renamed = file("in/c.csv", "c");
		FileTaskRunner runner = run(FileAction.RENAME, null, renamed);
		assertFalse(renamed.exists());
		File[] names = runner.getRenamedFiles();
		// The new name is the base name, then underscore-separated groups of two, two, four, two,
		// two and two digits, then the original ".csv".
		assertTrue(names[0].exists() && names[0].getName().matches("c_\\d\\d_\\d\\d_\\d{4}_\\d\\d_\\d\\d_\\d\\d\\.csv"),
				names[0].getName());

		File kept = file("in/d.csv", "d");
		run(FileAction.NONE, null, kept);
		assertTrue(kept.exists());
	}

	@Test
	void aFileAlreadyInTheDestinationStaysAndOnlyFileTasksAreTaken() throws Exception
	{
		File there = file("done/e.csv", "e");
		// Moving a file whose own folder is the destination leaves it in place with its text
		// intact.
		run(FileAction.MOVE, dir.resolve("done").toString(), there);
		assertEquals("e", Files.readString(there.toPath(), StandardCharsets.UTF_8));

		// setTask takes only a FileTask; a GeneralTask is refused with ScheduleException.
		assertThrows(ScheduleException.class, () -> new FileTaskRunner().setTask(new GeneralTask()));
	}

	private FileTaskRunner run(FileAction action, String destination, File file) throws Exception
	{
		FileTaskRunner runner = new FileTaskRunner();
		runner.setTask(new FileTask(action, destination, new File[] { file }));
		runner.run();
		// The runner gathers failures instead of throwing them, so an empty list means success;
		// its text becomes the assertion message.
		assertTrue(runner.getExceptions().isEmpty(), String.valueOf(runner.getExceptions()));
		return runner;
	}

	private File file(String name, String text) throws Exception
	{
		Path path = dir.resolve(name);
		// Parent folders are created first so that names such as in/a.csv and done/b.csv can be
		// written.
		Files.createDirectories(path.getParent());
		return Files.writeString(path, text, StandardCharsets.UTF_8).toFile();
	}
}
