package nlp.smt.tools;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import nlp.datatypes.system.Configuration;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.BinaryIn;
import nlp.io.LineReader;

/**
 * Counts the distinct words of test files that are out of the source
 * vocabulary
 * 
 * 
 */
public class OOVCounter {

	/**
	 * the logger used to beautify system's output
	 */
	public final static Logger logger = Logger.getLogger(OOVCounter.class
			.getName());

	public Configuration config;

	public Vocabulary sourceVocab;

	public OOVCounter(String configuration) throws IOException,
			ClassNotFoundException, InterruptedException, ExecutionException {
		this.config = new Configuration(configuration);

		// The path is dataDir/corpusName.sourceLang.vcb. For example, data dir "data", corpus
		// "corpus" and language "fr" give data/corpus.fr.vcb.
		String sourcebinaryVocabFilename = this.config.dataDir
				+ File.separator + this.config.corpusName
				+ "."
				+ this.config.sourceLang
				+ ".vcb";

		// create a BinaryIn stream and read source vocabulary from binary file
		ObjectInput sourceVocabIn = new BinaryIn<Vocabulary>(
				sourcebinaryVocabFilename, Vocabulary.class);
		sourceVocab = new Vocabulary();
		logger.info("Reading binary source vocabulary from disk at "
				+ sourcebinaryVocabFilename);
		sourceVocab.readExternal(sourceVocabIn);

		// close input
		sourceVocabIn.close();
	}

	/**
	 * prints the OOV words of each file args[1..] and the OOV rate per file
	 * 
	 */
	public void run(String[] args) throws IOException {
		System.err.println("==========Results===========");
		System.err.println("corpus:\t\t" + this.config.corpusName);

		// foreach test file
		for (int id = 1; id < args.length; id++) {
			// Used only as a set of seen words. Each distinct word is counted and checked once, so
			// the rate is over word types, not tokens.
			Map<String, Integer> grams = new HashMap<String, Integer>();
			int nbr = 0;
			int oov = 0;
			LineReader lineReader = new LineReader(args[id]);
			for (String line : lineReader) // parse line
			{
				String[] wordStrings = line.split("\\s+");
				for (int i = 0; i < wordStrings.length; i++) // foreach word
				{
					if (wordStrings[i].isEmpty()) // blank line or leading whitespace
						continue;
					if (!grams.containsKey(wordStrings[i])) // add it if not
					// already stored
					{
						grams.put(wordStrings[i], 0);
						nbr++;
						if (this.sourceVocab.getID(wordStrings[i]) == this.sourceVocab
								.getUnknownWordID()) // word not in vocabulary
						{
							oov++;
							// OOV words go to stdout and the summary goes to stderr, so the two
							// can be redirected apart.
							System.out.println(wordStrings[i]);
						}
					}

				}

			}

			lineReader.close();
			System.err.println("Tradfile:\t" + args[id]);
			// Integer arithmetic truncates the rate, e.g. 7 of 30 gives 23%. A file with no words
			// leaves nbr at 0 and gives a rate of 0%.
			System.err.println("1-gram\t" + oov + "/" + nbr + " || " + (nbr == 0 ? 0 : 100
					* oov / nbr) + "%");
		}

	}

	public static void main(String[] args) throws IOException,
			ClassNotFoundException, InterruptedException, ExecutionException {
		OOVCounter counter = new OOVCounter(args[0]);
		counter.run(args);
	}
}
