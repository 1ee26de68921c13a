package nlp.smt.tools;

import java.io.IOException;
import java.io.ObjectInput;
import java.util.concurrent.ExecutionException;

import nlp.datatypes.system.Configuration;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.BinaryIn;
import nlp.io.LineReader;

/**
 * Marks the words of a text that are out of the source vocabulary
 * 
 * 
 */
public class OOVTager {
	public Configuration config;

	public Vocabulary sourceVocab;

	/**
	 * The argument is the path of a binary vocabulary file, read directly without a configuration.
	 */
	public OOVTager(String vocabulary) throws IOException,
			ClassNotFoundException, InterruptedException, ExecutionException {
		// create a BinaryIn stream and read source vocabulary from binary file
		ObjectInput sourceVocabIn = new BinaryIn<Vocabulary>(vocabulary,
				Vocabulary.class);
		sourceVocab = new Vocabulary();
		sourceVocab.readExternal(sourceVocabIn);

		// close input
		sourceVocabIn.close();
	}

	/**
	 * prints the input file with out-of-vocabulary words in brackets
	 * 
	 */
	public void run(String inFile) throws IOException {
		System.err.println("==========Results===========");
		LineReader lineReader = new LineReader(inFile);
		for (String line : lineReader) // parse line
		{
			// Splitting on runs of whitespace rewrites spacing: every word is followed by one
			// space, including the last on each line.
			String[] wordStrings = line.split("\\s+");
			for (int i = 0; i < wordStrings.length; i++) // foreach word
			{
				if (wordStrings[i].isEmpty()) // blank line or leading whitespace
					continue;
				if (sourceVocab.getID(wordStrings[i]) == sourceVocab
						.getUnknownWordID()) { // word not in vocabulary
					System.out.print("[" + wordStrings[i] + "] ");
				} else
					System.out.print(wordStrings[i] + " ");
			}
			System.out.println();
		}
		lineReader.close();
	}

	public static void main(String[] args) throws IOException,
			ClassNotFoundException, InterruptedException, ExecutionException {
		// args[0] is the vocabulary file and args[1] is the text to tag.
		OOVTager tager = new OOVTager(args[0]);
		tager.run(args[1]);
	}
}
