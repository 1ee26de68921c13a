/*
 * Checks that LineReader strips both CRLF and LF endings, counts lines before reading, and shares
 * one read position between next(), readLine() and its iterator.
 */
package nlp.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LineReaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void linesComeBackWithoutLineEndsAndAreCounted() throws Exception {
		File file = folder.newFile("text");
		// Four lines: a CRLF end, an LF end, an empty line, and a last line with no line end.
		Files.write(file.toPath(), "première ligne\r\nsecond\n\nlast".getBytes(StandardCharsets.UTF_8));

		LineReader reader = new LineReader(file.getPath());
		assertEquals(4, reader.countLines());
		assertEquals("première ligne", reader.next());
		assertEquals("second", reader.readLine());
		List<String> rest = new ArrayList<String>();
		// Iteration resumes after the two lines already read, so it yields only the empty line and
		// "last".
		for (String line : reader) {
			rest.add(line);
		}
		assertEquals(List.of("", "last"), rest);
		assertFalse(reader.hasNext());
		reader.close();
	}
}
