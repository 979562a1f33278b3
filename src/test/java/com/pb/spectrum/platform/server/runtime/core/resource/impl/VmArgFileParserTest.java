/*
 * Checks how a module's java.vmargs text is parsed. Each case writes the text to one file in a
 * fresh temporary folder and parses it. It then reads the heap sizes in megabytes, the other
 * arguments joined by single spaces, and whether anything overrides the defaults.
 */
package com.pb.spectrum.platform.server.runtime.core.resource.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A module's java.vmargs override for its remote component processes: comment lines skipped, lines joined, the
 * heap sizes taken out of the arguments and counted in megabytes.
 */
class VmArgFileParserTest
{
	@TempDir
	Path dir;

	@Test
	void heapSizesAreTakenOutInMegabytesAndCommentsSkipped() throws Exception
	{
		// The -Xmx9g on the comment line is ignored. -Xmx2G counts as 2 × 1024 = 2048, and the run
		// of spaces and the blank line disappear from the joined arguments.
		VmArgFileParser parser = parse("# -Xmx9g -Dignored=1\n-Xms256m -Dexample=1\n\n-Xmx2G   -XX:+UseG1GC\n");
		assertEquals(2048, parser.getMaxMemory());
		assertEquals(256, parser.getMinMemory());
		assertEquals("-Dexample=1 -XX:+UseG1GC", parser.getVmargs());
		assertTrue(parser.hasOverrides());

		parser = parse("-Xmx512m\n");
		assertEquals(512, parser.getMaxMemory());
		// With only a heap size, no other arguments remain and getVmargs is null rather than
		// empty.
		assertEquals(null, parser.getVmargs());
		assertTrue(parser.hasOverrides(), "a heap size alone is an override");
	}

	@Test
	void aMissingOrCommentOnlyFileIsNoOverride() throws Exception
	{
		// Parsing a file that does not exist throws nothing.
		assertFalse(new VmArgFileParser(dir.resolve("absent.vmargs").toFile()).parse().hasOverrides());
		assertFalse(parse("# -Xmx1g\n\n").hasOverrides());
	}

	private VmArgFileParser parse(String text) throws Exception
	{
		// Every call writes the same file name, replacing the previous text.
		File file = Files.writeString(dir.resolve("java.vmargs"), text).toFile();
		return new VmArgFileParser(file).parse();
	}
}
