/*
 * Tests drive ParseCAFile over real files in a JUnit temporary folder. Each test writes input with
 * write, builds expected maps with section, and compares them with parse(), or checks where
 * markProcessed leaves a copied or moved file. Expected maps are keyed by each section's header
 * value, and every section also holds the header key itself.
 */
package com.quabelor.ca.servicedesk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParseCAFileTest {

	/**
	 * Continued value lines are expected joined with the platform separator by default, so
	 * "two\nlines" becomes "two" + NL + "lines".
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * Each test gets a fresh root directory that is deleted afterwards, so files never leak
	 * between tests.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String content, String encoding) throws IOException {
		File file = new File(folder.getRoot(), name);
		FileUtils.writeStringToFile(file, content, encoding);
		return file;
	}

	/**
	 * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
	 * last key, and a repeated key keeps its later value.
	 */
	private static Map<String, String> section(String... keysAndValues) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	@Test
	public void parsesSectionsWithValuesRunningOverLines() throws IOException {
		// the header keeps text after a second "=", and the last value is kept with no divider after it
		File file = write("data.txt", "SECTION=a=b\nNX_A=1\nNX_B=two\nlines\n-----\nSECTION=\n-----\nSECTION=two\nNX_C=3\n", "UTF-8");

		Map<String, Map<String, String>> expected = new HashMap<String, Map<String, String>>();
		expected.put("a=b", section("SECTION", "a=b", "NX_A", "1", "NX_B", "two" + NL + "lines"));
		// The bare header "SECTION=" gives a section keyed by the empty string.
		expected.put("", section("SECTION", ""));
		expected.put("two", section("SECTION", "two", "NX_C", "3"));
		assertEquals(expected, new ParseCAFile(file.getPath()).parse());

		// a line read after a divider does not change the section before it
		file = write("ended.txt", "SECTION=one\nNX_A=1\n-----\nlater\n", "UTF-8");
		// Reusing the map means only the second file's sections are expected.
		expected.clear();
		expected.put("one", section("SECTION", "one", "NX_A", "1"));
		assertEquals(expected, new ParseCAFile(file.getPath()).parse());
	}

	@Test
	public void parsesAnotherDialect() throws IOException {
		File file = write("data.txt", "PART:x\nK_A:caf\u00e9\nK_B:1\n2\n===\nPART:y\nK_C:3\n===\n", "ISO-8859-1");
		ParseCAFile parser = new ParseCAFile(file.getPath());
		parser.setEncoding("ISO-8859-1");
		// Every marker is set before parse; "2" lacks the K_ prefix, so it continues K_B and is
		// joined with "|".
		parser.setEQUALS(":");
		parser.setFILE_SECTION_HEADER("PART");
		parser.setFILE_SECTION_DIVIDER("===");
		parser.setNEW_KEY_PREFIX("K_");
		parser.setNEWLINE("|");

		Map<String, Map<String, String>> expected = new HashMap<String, Map<String, String>>();
		expected.put("x", section("PART", "x", "K_A", "caf\u00e9", "K_B", "1|2"));
		expected.put("y", section("PART", "y", "K_C", "3"));
		assertEquals(expected, parser.parse());
	}

	@Test
	public void marksProcessedByCopying() throws IOException {
		File file = write("data.txt", "SECTION=one\n", "UTF-8");
		File done = new File(folder.getRoot(), "done");
		ParseCAFile parser = new ParseCAFile(file.getPath());

		parser.markProcessed(done.getPath(), "named.txt");
		assertEquals(new File(done, "named.txt").getPath(), parser.getProcessedFile());
		assertEquals("SECTION=one\n", FileUtils.readFileToString(new File(parser.getProcessedFile()), "UTF-8"));

		parser.markProcessed(done.getPath());
		// With no name given, the copy is named after the source plus a dot and twelve digits.
		assertTrue(parser.getProcessedFile().matches(".*data\\.txt\\.\\d{12}"));
		assertEquals(done.getPath(), new File(parser.getProcessedFile()).getParent());

		// With no folder given, the copy lands in a "quabelor" directory beside the source, which
		// stays in place.
		parser.markProcessed();
		assertEquals(new File(folder.getRoot(), "quabelor").getPath(), new File(parser.getProcessedFile()).getParent());
		assertTrue(new File(parser.getProcessedFile()).isFile());
		assertTrue(file.isFile());

		// a file given by a bare name is resolved against the working directory
		File bare = new File("ParseCAFileTest.txt");
		FileUtils.copyFile(file, bare);
		try {
			parser = new ParseCAFile(bare.getName());
			parser.markProcessed();
			// A bare source name yields a relative "quabelor" folder; the finally block removes
			// both files so the working directory is left unchanged.
			assertEquals("quabelor", new File(parser.getProcessedFile()).getParent());
			assertTrue(new File(parser.getProcessedFile()).isFile());
		} finally {
			FileUtils.forceDelete(bare);
			FileUtils.deleteDirectory(new File("quabelor"));
		}
	}

	@Test
	public void marksProcessedByMoving() throws IOException {
		File file = write("data.txt", "SECTION=one\n", "UTF-8");
		ParseCAFile parser = new ParseCAFile(file.getPath());
		// With copying off, markProcessed moves the file, so the source no longer exists.
		parser.setCopyAfterProcessing(false);

		parser.markProcessed(folder.getRoot().getPath() + "/done", "moved.txt");
		assertFalse(file.exists());
		assertEquals("SECTION=one\n", FileUtils.readFileToString(new File(parser.getProcessedFile()), "UTF-8"));
	}
}
