package nlp.datatypes.corpusArray;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.util.Arrays;

import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.LineReader;

/**
 * A corpus held as one array of word ids, each sentence followed by the end-of-line symbol, and
 * the start position of each sentence.
 */
public class CorpusArray implements Corpus, Externalizable {

	/**
	 * Base of the packed positions sentenceId * Max_Sentence_Length + offset; longer than any
	 * sentence.
	 */
	public static final int Max_Sentence_Length = 1000;

	protected final Vocabulary vocabulary;
	protected int[] corpus;
	protected int[] sentenceStarts;

	public CorpusArray(int[] corpus, int[] sentenceStarts, Vocabulary vocabulary) {
		this.corpus = corpus;
		this.sentenceStarts = sentenceStarts;
		this.vocabulary = vocabulary;
	}

	/**
	 * An empty corpus, to be filled by readExternal or readExternalText.
	 */
	public CorpusArray(Vocabulary vocabulary) {
		this(new int[0], new int[0], vocabulary);
	}

	@Override
	public Vocabulary getVocabulary() {
		return vocabulary;
	}

	@Override
	public String getWord(int corpusIndex) {
		return vocabulary.getWord(corpus[corpusIndex]);
	}

	@Override
	public int getWordId(int corpusIndex) {
		return corpus[corpusIndex];
	}

	@Override
	public int[] getWordIds(int begin, int end) {
		return Arrays.copyOfRange(corpus, begin, end);
	}

	@Override
	public int getSentenceId(int corpusIndex) {
		// the last sentence whose start is not after corpusIndex
		int low = 0;
		int up = sentenceStarts.length - 1;
		while (low < up) {
			int mid = (low + up + 1) >>> 1;
			if (sentenceStarts[mid] <= corpusIndex) {
				low = mid;
			} else {
				up = mid - 1;
			}
		}
		return low;
	}

	@Override
	public int[] getSentenceIndices(int[] corpusIndex) {
		int[] sentenceIds = new int[corpusIndex.length];
		for (int i = 0; i < corpusIndex.length; i++) {
			sentenceIds[i] = getSentenceId(corpusIndex[i]);
		}
		return sentenceIds;
	}

	/**
	 * For sentenceId equal to the sentence count this is size(), the end of the last sentence.
	 */
	@Override
	public int getSentencePosition(int sentenceId) {
		if (sentenceId == sentenceStarts.length) {
			return corpus.length;
		}
		return sentenceStarts[sentenceId];
	}

	/**
	 * Exclusive end: the start of the next sentence, just after this one's end-of-line symbol.
	 */
	@Override
	public int getSentenceEndPosition(int sentenceId) {
		return getSentencePosition(sentenceId + 1);
	}

	@Override
	public int getCurrentSentencePosition(int corpusIndex) {
		return getSentencePosition(getSentenceId(corpusIndex));
	}

	/**
	 * Position of the end-of-line symbol of the sentence holding corpusIndex.
	 */
	@Override
	public int getCurrentSentenceEndPosition(int corpusIndex) {
		return getSentenceEndPosition(getSentenceId(corpusIndex)) - 1;
	}

	/**
	 * The words of the sentence, without its end-of-line symbol.
	 */
	@Override
	public Phrase getSentence(int sentenceId) {
		int start = getSentencePosition(sentenceId);
		int end = getSentenceEndPosition(sentenceId);
		if (end > start && corpus[end - 1] == vocabulary.getEndOfLineSymbolId()) {
			end--;
		}
		return getPhrase(start, end);
	}

	@Override
	public BasicPhrase getPhrase(int begin, int end) {
		return new BasicPhrase(getWordIds(begin, end), vocabulary);
	}

	@Override
	public int size() {
		return corpus.length;
	}

	@Override
	public int getSentenceCount() {
		return sentenceStarts.length;
	}

	@Override
	public int comparePhrase(int corpusIndex, Phrase phrase, int from, int to) {
		int endOfLine = vocabulary.getEndOfLineSymbolId();
		for (int i = from; i < to; i++) {
			int position = corpusIndex + i - from;
			if (position >= corpus.length) {
				return -1;
			}
			int diff = corpus[position] - phrase.getWordID(i);
			if (diff != 0) {
				return diff;
			}
			if (corpus[position] == endOfLine && i < to - 1) {
				return -1; // the suffix ends here, before the phrase
			}
		}
		return 0;
	}

	@Override
	public int comparePhrase(int corpusIndex, Phrase phrase) {
		return comparePhrase(corpusIndex, phrase, 0, phrase.size());
	}

	@Override
	public int compareSuffixes(int suffixA, int suffixB) {
		return compareSuffixes(suffixA, suffixB, Integer.MAX_VALUE);
	}

	/**
	 * Compares word by word, up to length words or the end-of-line symbol that ends a suffix.
	 */
	@Override
	public int compareSuffixes(int suffixA, int suffixB, int length) {
		int endOfLine = vocabulary.getEndOfLineSymbolId();
		for (int k = 0; k < length; k++) {
			int a = suffixA + k;
			int b = suffixB + k;
			if (a >= corpus.length || b >= corpus.length) {
				return Boolean.compare(a < corpus.length, b < corpus.length);
			}
			if (corpus[a] != corpus[b]) {
				return corpus[a] - corpus[b];
			}
			if (corpus[a] == endOfLine) {
				return 0;
			}
		}
		return 0;
	}

	// //////////////////////////////////////////////////////////////
	// methods regarding I/O
	// ////////////////////////////
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		writeInts(out, corpus);
		writeInts(out, sentenceStarts);
	}

	private static void writeInts(ObjectOutput out, int[] values) throws IOException {
		out.writeInt(values.length);
		for (int value : values) {
			out.writeInt(value);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		corpus = readInts(in);
		sentenceStarts = readInts(in);
	}

	private static int[] readInts(ObjectInput in) throws IOException {
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
		return values;
	}

	/**
	 * Two lines per array: its length, then its values separated by spaces; the corpus first,
	 * then the sentence starts.
	 */
	public void writeExternalText(PrintStream out) {
		writeIntsText(out, corpus);
		writeIntsText(out, sentenceStarts);
	}

	private static void writeIntsText(PrintStream out, int[] values) {
		out.println(values.length);
		StringBuilder line = new StringBuilder();
		for (int value : values) {
			line.append(value).append(' ');
		}
		out.println(line.toString().trim());
	}

	public void readExternalText(LineReader lr) throws IOException {
		corpus = readIntsText(lr);
		sentenceStarts = readIntsText(lr);
	}

	private static int[] readIntsText(LineReader lr) throws IOException {
		int[] values = new int[Integer.parseInt(lr.readLine().trim())];
		String[] elements = lr.readLine().trim().split(" ");
		for (int i = 0; i < values.length; i++) {
			values[i] = Integer.parseInt(elements[i]);
		}
		return values;
	}
}
