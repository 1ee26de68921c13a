/*
 * Test helper that copies five files from the examples folder into a given directory and creates
 * an empty system subfolder there. config rewrites a shipped properties file so that its dataDir
 * and systemDir point into that directory. write and lines create and read UTF-8 files in it, and
 * stdout and stderr capture what a job prints.
 */
package nlp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * The shipped example data copied into a temporary folder, with the shipped settings pointed at it.
 */
public class ExampleData {

	public interface Job {
		void run() throws Exception;
	}

	public final File dir;

	public ExampleData(File dir) throws IOException {
		this.dir = dir;
		// REPLACE_EXISTING lets a second ExampleData reuse a directory that already holds these
		// files.
		for (String name : new String[] { "corpus.fr", "corpus.en", "corpus.fr-en.align", "input.fr", "tagged.pt" }) {
			Files.copy(new File("examples", name).toPath(), new File(dir, name).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
		}
		new File(dir, "system").mkdir();
	}

	public String path(String name) {
		return new File(dir, name).getPath();
	}

	/**
	 * Writes the shipped settings file with dataDir and systemDir in this folder, and the given
	 * "key=value" settings on top.
	 */
	public String config(String shipped, String... settings) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(new File("examples", shipped))) {
			properties.load(in);
		}
		// Set after loading, so they override the shipped values; the extra settings are applied
		// afterwards and can override these two as well.
		properties.setProperty("dataDir", dir.getPath());
		properties.setProperty("systemDir", path("system"));
		for (String setting : settings) {
			// Splits at the first '=' only, so a value may itself contain '='; a setting without
			// any '=' throws ArrayIndexOutOfBoundsException on the next line.
			String[] keyValue = setting.split("=", 2);
			properties.setProperty(keyValue[0], keyValue[1]);
		}
		// Each call writes a new uniquely named file, so several configurations can exist side by
		// side in one test.
		File file = File.createTempFile("test", ".properties", dir);
		try (FileOutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		}
		return file.getPath();
	}

	public String write(String name, String... lines) throws IOException {
		Files.write(new File(dir, name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return path(name);
	}

	public List<String> lines(String name) throws IOException {
		return Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
	}

	/** What the job prints on System.out. */
	public static String stdout(Job job) throws Exception {
		return capture(job, false);
	}

	/** What the job prints on System.err. */
	public static String stderr(Job job) throws Exception {
		return capture(job, true);
	}

	private static String capture(Job job, boolean err) throws Exception {
		PrintStream saved = err ? System.err : System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on, and the buffer is decoded with the same UTF-8 charset used here for
		// encoding.
		PrintStream out = new PrintStream(buffer, true, "UTF-8");
		if (err) {
			System.setErr(out);
		} else {
			System.setOut(out);
		}
		try {
			job.run();
		} finally {
			// The saved stream is put back even when the job throws, so a failing job leaves later
			// output uncaptured.
			if (err) {
				System.setErr(saved);
			} else {
				System.setOut(saved);
			}
		}
		return buffer.toString("UTF-8");
	}
}
