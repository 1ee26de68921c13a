/*
 * Builds in-memory corpus arrays from a text file with one sentence per line, and names the binary
 * files derived from a corpus. A first pass (count, or Vocabulary.initializeVocabulary) yields
 * word and sentence totals that size the arrays. A second pass over the file then maps each line
 * to vocabulary IDs, copies them into one flat int array and records where each sentence starts.
 * createRichSuffixArray wraps a finished corpus array in a SuffixArray.
 */
package nlp.datatypes.suffixArray;

import java.io.IOException;
import java.util.logging.Logger;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.LineReader;

public class SuffixArrayFactory {

   	/**
   	 * When true, count logs the running word total once every 10000 lines.
   	 */
   	public static boolean SHOW_PROGRESS = false;



	private static final Logger logger = Logger
			.getLogger(SuffixArrayFactory.class.getName());

	/**
	 * Each name joins corpus, language and extension with dots, e.g. corpusName "corp" and lang
	 * "en" give "corp.en.vcb"; alignment names join the two languages with a hyphen instead, as in
	 * "corp.en-fr.ali".
	 */
	public String getVocabularyFileName(String corpusName, String lang) {
		return corpusName + "." + lang + ".vcb";
	}

	public String getCorpusArrayFileName(String corpusName, String lang) {
		return corpusName + "." + lang + ".cpa";
	}

	public String getSuffixArrayFileName(String corpusName, String lang) {
		return corpusName + "." + lang + ".sfa";
	}
	public String getAlignmentArrayFileName(String corpusName, String sourceLang, String targetLang) {
	    return corpusName + "." + sourceLang + "-" + targetLang + ".ali";
	}


	public static CorpusArray createCorpusArray(String inputFilename)
			throws IOException {

			Vocabulary vocabulary = new Vocabulary();
			// The two totals returned here are passed on as the word and sentence counts that size
			// the arrays.
			int []ws= Vocabulary.initializeVocabulary(inputFilename,vocabulary);
		return createCorpusArray(inputFilename, vocabulary, ws[0], ws[1]);
	}

	public static CorpusArray createCorpusArray(String inputFilename,
			Vocabulary vocabulary) throws IOException {
		int[] ws=count(inputFilename);
		return createCorpusArray(inputFilename, vocabulary, ws[0], ws[1]);
	}


	/**
	 * Returns {words, sentences}, where a line's words are its whitespace-separated tokens after
	 * trimming; a blank line still adds one word, because splitting an empty string yields one
	 * empty element.
	 */
	static int [] count(String inputFilename)throws IOException {
		int numWords = 0;
		int numSentences = 0;

		LineReader lrin = new LineReader(inputFilename);
		for (String phraseString : lrin) {
			String[] words = phraseString.trim().split("\\s+");
			numWords += words.length;
			numSentences++;

            if (SHOW_PROGRESS && numSentences % 10000 == 0) {
                    logger.info("" + numWords);
            }
		}
		lrin.close();
		return new int[] {numWords, numSentences};
	}

	/**
	 * The totals must be at least what the second pass produces, or arraycopy or the sentence
	 * index write runs past the end. For lines "a b" and "c", corpus holds the IDs of a, b and c,
	 * and sentenceIndexes is {0, 2}.
	 */
	public static CorpusArray createCorpusArray(String inputFilename,
			Vocabulary vocab, int numWords, int numSentences)
			throws IOException {
		logger.fine(numSentences + " sentences;\t" + numWords + " words");
		int[] corpus = new int[numWords];
		int[] sentenceIndexes = new int[numSentences];
		int wordCounter = 0;
		int sentenceCounter = 0;
		LineReader lrin = new LineReader(inputFilename);
		for (String phraseString : lrin) {
			int[] words = vocab.getIDs(phraseString);
			sentenceIndexes[sentenceCounter] = wordCounter;
			sentenceCounter++;

			System.arraycopy(words, 0, corpus, wordCounter, words.length);
			wordCounter += words.length;
		}
		lrin.close();

		return new CorpusArray(corpus, sentenceIndexes, vocab);
	}
	
	/**
	 * Same as createCorpusArray, but the vocabulary's end-of-line ID follows each sentence, so the
	 * array needs one extra slot per sentence and later sentence starts shift: lines "a b" and "c"
	 * give a, b, EOL, c, EOL with sentenceIndexes {0, 3}.
	 */
	public static CorpusArray createCorpusArrayAddingEndSymbol(String inputFilename,
			Vocabulary vocab, int numWords, int numSentences)
					throws IOException {
		logger.fine(numSentences + " sentences;\t" + numWords + " words");
		int[] corpus = new int[numWords+numSentences];
		int[] sentenceIndexes = new int[numSentences];
		int wordCounter = 0;
		int sentenceCounter = 0;
		LineReader lrin = new LineReader(inputFilename);
		for (String phraseString : lrin) {
			int[] words = vocab.getIDs(phraseString);
			sentenceIndexes[sentenceCounter] = wordCounter;
			sentenceCounter++;
			
			System.arraycopy(words, 0, corpus, wordCounter, words.length);
			wordCounter += words.length;
			corpus[wordCounter]=vocab.getEndOfLineSymbolId();
			wordCounter++;
		}
		lrin.close();
		
		return new CorpusArray(corpus, sentenceIndexes, vocab);
	}

	public static SuffixArray createRichSuffixArray(CorpusArray corpusArray)
			throws IOException {
		return new SuffixArray(corpusArray, true);
	}
 

}
