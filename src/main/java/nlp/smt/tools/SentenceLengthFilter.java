/*
 * Copies the lines of a file whose whitespace-split token count lies strictly between two bounds
 * into a file named after the input and the bounds; empty lines are dropped.
 */
package nlp.smt.tools;

import java.io.IOException;
import java.io.PrintStream;

import nlp.io.LineReader;

public abstract class SentenceLengthFilter {

	public static void process(String file, int lowBound, int upBound) throws IOException {
		LineReader lineReader = new LineReader(file);
		PrintStream outputFile = new PrintStream(file + ".clean" + lowBound + "-" + upBound);
		for (String line : lineReader) {
			if (!line.isEmpty()) {
				int length = line.split("\\s+").length;
				// E.g. bounds 1 and 50 keep lines of 2 to 49 tokens, written to "file.clean1-50".
				if (length > lowBound && length < upBound) {
					outputFile.println(line);
				}
			}
		}
		lineReader.close();
		outputFile.close();
	}

	public static void main(String[] args) throws IOException {
		int lowBound = Integer.valueOf(args[1]);
		int upBound = Integer.valueOf(args[2]);
		System.out.println("Start");
		process(args[0], lowBound, upBound);
		System.out.println("End");
	}

}
