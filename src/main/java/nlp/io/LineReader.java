/*
 * Reads a UTF-8 file line by line, either as an iterator or through readLine. hasNext reads one
 * line ahead into nextLine, and both readLine and next hand out that buffered line before reading
 * further, so the two styles can be mixed without skipping a line.
 */
package nlp.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads a UTF-8 text file one line at a time, each line without its line end.
 */
public class LineReader implements Reader<String> {

	private final String filename;
	private final BufferedReader reader;
	/**
	 * Line read ahead by hasNext and not yet handed out; null when nothing is buffered.
	 */
	private String nextLine;

	public LineReader(String filename) throws IOException {
		this.filename = filename;
		this.reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(filename), StandardCharsets.UTF_8));
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	@Override
	public boolean ready() throws IOException {
		// A buffered line counts as ready even when the underlying stream has nothing left.
		return nextLine != null || reader.ready();
	}

	@Override
	public String readLine() throws IOException {
		if (nextLine != null) {
			String line = nextLine;
			nextLine = null;
			return line;
		}
		return reader.readLine();
	}

	@Override
	public boolean hasNext() {
		if (nextLine == null) {
			try {
				nextLine = reader.readLine();
			} catch (IOException e) {
				// Iterator.hasNext cannot throw a checked exception, so the read error is wrapped.
				throw new UncheckedIOException(e);
			}
		}
		return nextLine != null;
	}

	@Override
	public String next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		String line = nextLine;
		nextLine = null;
		return line;
	}

	@Override
	public Iterator<String> iterator() {
		// The reader is its own iterator, so a second loop continues where the first one stopped
		// rather than starting over.
		return this;
	}

	/**
	 * Number of lines in the whole file, counted in a pass of its own.
	 */
	public int countLines() throws IOException {
		int count = 0;
		try (BufferedReader counter = new BufferedReader(new InputStreamReader(
				new FileInputStream(filename), StandardCharsets.UTF_8))) {
			while (counter.readLine() != null) {
				count++;
			}
		}
		return count;
	}
}
