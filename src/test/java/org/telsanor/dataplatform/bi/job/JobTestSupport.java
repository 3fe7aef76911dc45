package org.telsanor.dataplatform.bi.job;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a job the way its main does (ToolRunner, local mode) with its folders pointed at a
 * temporary folder by -D options, and reads what it wrote.
 */
public abstract class JobTestSupport {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The absolute path of a name under the temporary folder. */
	protected String path(String name) {
		return new File(tmp.getRoot(), name).getPath();
	}

	/** Writes the lines to a file under the temporary folder. */
	protected String write(String name, String... lines) throws IOException {
		File file = new File(tmp.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines));
		return file.getPath();
	}

	/** Runs the job; each template pair is a key k of mapred.job.k.datapath.template and its value. */
	protected int run(Tool job, String[] templates, String... args) throws Exception {
		List<String> all = new ArrayList<String>();
		for (int i = 0; i < templates.length; i += 2) {
			all.add("-D");
			all.add("mapred.job." + templates[i] + ".datapath.template=" + templates[i + 1]);
		}
		all.addAll(Arrays.asList(args));
		return ToolRunner.run(job, all.toArray(new String[0]));
	}

	protected static String[] templates(String... keyValues) {
		return keyValues;
	}

	/** The lines of the files in a folder whose names start with prefix, sorted. */
	protected List<String> read(String folder, String prefix) throws IOException {
		List<String> lines = new ArrayList<String>();
		File[] files = new File(folder).listFiles();
		for (File file : files) {
			if (file.isFile() && file.getName().startsWith(prefix)) {
				lines.addAll(Files.readAllLines(file.toPath()));
			}
		}
		Collections.sort(lines);
		return lines;
	}

	protected static void assertLines(List<String> actual, String... expected) {
		List<String> sorted = new ArrayList<String>(Arrays.asList(expected));
		Collections.sort(sorted);
		assertEquals(String.join("\n", sorted), String.join("\n", actual));
	}

	/** n empty "||" fields, with the given index/value pairs filled. */
	protected static String fields(int n, Object... indexValues) {
		String[] f = new String[n];
		Arrays.fill(f, "");
		for (int i = 0; i < indexValues.length; i += 2) {
			f[(Integer) indexValues[i]] = String.valueOf(indexValues[i + 1]);
		}
		return String.join("||", f);
	}
}
