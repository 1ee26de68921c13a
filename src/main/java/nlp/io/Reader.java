package nlp.io;

import java.io.IOException;
import java.util.Iterator;

/**
 * Reader abstracts over input that can either produce elements as an iterator
 * (<code>Iterable</code>), as well as read input in a line-based fashion using
 * <code>readLine()</code> and <code>ready()</code>. The template parameter
 * specifies what type of entities are returned by iteration operations and by
 * <code>readLine()</code>.
 */
public interface Reader<E> extends Iterable<E>, Iterator<E> {
	/**
	 * Close the underlying resource.
	 */
	public void close() throws IOException;

	/**
	 * Can we read another line?
	 */
	public boolean ready() throws IOException;

	/**
	 * Read another line.
	 */
	public E readLine() throws IOException;
}
