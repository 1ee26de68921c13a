package nlp.io;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads a file written by an ObjectOutputStream, for the readExternal method of type.
 */
public class BinaryIn<T> extends ObjectInputStream {

	public BinaryIn(String filename, Class<T> type) throws IOException {
		super(new BufferedInputStream(new FileInputStream(filename)));
	}
}
