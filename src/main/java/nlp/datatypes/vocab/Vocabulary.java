/*
 * Keeps a two-way word and ID mapping in two hash maps that are always updated together. New words
 * get the next dense ID in insertion order, and the constructor reserves NULL, the unknown word
 * and end-of-line as IDs 0, 1 and 2. Lookups of missing words or IDs fall back to the unknown
 * word. The table can be saved and loaded in a length-prefixed binary Externalizable form or as
 * "id word" text lines.
 */
package nlp.datatypes.vocab;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import nlp.io.LineReader;

public class Vocabulary implements SymbolTable, Externalizable {
	private static final Logger logger = Logger.getLogger(Vocabulary.class
			.getName());

	private String characterEncoding = "UTF-8";

	protected final Map<String, Integer> stringToInt;
	protected final Map<Integer, String> intToString;

	/**
	 * Cached at construction and not refreshed afterwards; with the constructor's insertion order
	 * it equals 2.
	 */
	public final int END_OF_LINE_SYMBOL_ID;

	public final String NULL_WORD_STRING = "NULL";
	public final int NULL_WORD_ID;

	/**
	 * Constructor with required NULL_WORD_STRING, UNKNOWN_WORD_STRING, and
	 * END_OF_LINE_SYMBOL_STRING.
	 */
	public Vocabulary() {
		stringToInt = new HashMap<String, Integer>();
		intToString = new HashMap<Integer, String>();

		// must add NULL substring
		addWord(NULL_WORD_STRING);
		addWord(UNKNOWN_WORD_STRING);
		addWord(SymbolTable.END_OF_LINE);
		END_OF_LINE_SYMBOL_ID = this.stringToInt
				.get(SymbolTable.END_OF_LINE);
		NULL_WORD_ID = this.stringToInt.get(NULL_WORD_STRING);
	}

	public Vocabulary(Set<String> words) {
		this();
		for (String word : words)
			addWord(word);
	}

	/**
	 * Populates a {@link Vocabulary} from a file.
	 *
	 * @param inputFilename
	 * @param vocab
	 * @throws java.io.IOException
	 */
	public static int[] initializeVocabulary(String inputFilename,
			Vocabulary vocab) throws IOException {
		// Returns {total tokens, line count}, with repeated tokens counted each time they occur.
		// For example, the single line "a b a" adds at most two new words and returns {3, 1}.
		int numSentences = 0;
		int numWords = 0;
		LineReader lineReader = new LineReader(inputFilename);
		for (String line : lineReader) {
			// Trimming first stops leading whitespace from producing an empty first token; an
			// empty line still yields one empty-string token, which is added and counted.
			String[] wordStrings = line.trim().split("\\s+");
			for (int i = 0; i < wordStrings.length; i++) {
				vocab.addWord(wordStrings[i]);
			}
			numWords += wordStrings.length;
			numSentences++;
		}
		lineReader.close();
		int[] numberOfWordsSentences = {numWords, numSentences};
		return numberOfWordsSentences;
	}

	/**
	 * Returns the number of words in a corpus and the number of sentences in
	 * one go.
	 *
	 * @param inputFilename
	 * @throws java.io.IOException
	 */
	public static int[] wc(String inputFilename)
			throws IOException {
		int numSentences = 0;
		int numWords = 0;
		LineReader lineReader = new LineReader(inputFilename);
		for (String line : lineReader) {
			// The line is not trimmed here, so " a b" splits into three tokens, the first one
			// empty.
			String[] wordStrings = line.split("\\s+");
			numWords += wordStrings.length;
			numSentences++;
		}
		lineReader.close();
		int[] numberOfWordsSentences = {numWords, numSentences};
		return numberOfWordsSentences;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		return intToString.size();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int[] addWords(String sentence) {
		return addWords(sentence.split("\\s+"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int[] addWords(String[] words) {
		int[] ids = new int[words.length];
		for (int t = 0; t < words.length; t++) {
			ids[t] = addWord(words[t]);
		}
		return ids;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int addWord(String word) {
		Integer id;
		// A word already present keeps its existing ID, so adding duplicates never grows the
		// table.
		if ((id = stringToInt.get(word)) != null) {
			return id;
		} else {
			// The next ID is the current entry count. Right after construction this is 3, so the
			// first added word gets ID 3.
			id = stringToInt.size();
			intToString.put(id, word);
			stringToInt.put(word, id);
		}
		return id;
	}

	/**
	 * Converts a sentence that is white-space separated into IDs that can be
	 * loaded into a {@link CorpusArray}.
	 *
	 * @param sentence A sentence, represented as a collection of tokens separated by whitespace
	 * @return An array containing {@link SymbolTable} IDs that correspond to words in sentence
	 */
	@Override
	public int[] getIDs(String sentence) {
		// Null or empty input gives an empty array. Any other word not in the table maps to the
		// unknown-word ID rather than being added.
		if (sentence == null || sentence.length() == 0) {
			return new int[0];
		}
		String[] words = sentence.split("\\s+");
		int[] wordIDs = new int[words.length];
		for (int i = 0; i < words.length; i++) {
			wordIDs[i] = getID(words[i]);
		}
		return wordIDs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getWord(int wordID) {
		String word = intToString.get(wordID);
		if (word == null) {
			// An ID with no entry yields the unknown-word string, never null.
			word = UNKNOWN_WORD_STRING;
		}
		return word;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getID(String wordString) {
		if (stringToInt.containsKey(wordString)) {
			return stringToInt.get(wordString);
		} else {
			return (stringToInt.get(Vocabulary.UNKNOWN_WORD_STRING));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getUnknownWordID() {
		return getID(UNKNOWN_WORD_STRING);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUnknownWord() {
		return Vocabulary.UNKNOWN_WORD_STRING;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getEndOfLineSymbolId() {
		return getID(SymbolTable.END_OF_LINE);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getEndOfLineSymbol() {
		return SymbolTable.END_OF_LINE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<Integer> getAllWordIds() {
		// These are the HashMap's live key-set views, so they change as words are added.
		return intToString.keySet();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<String> getAllWords() {
		return stringToInt.keySet();
	}

	/**
	 * This method reads words and their IDs from a binary stream into the vocabulary.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		int totalBytes = in.readInt();
		if (logger.isLoggable(Level.FINEST))
			logger.finest("Read total bytes: " + totalBytes);
		// The total counts its own 4-byte header, so 4 is removed before the loop. Each entry then
		// costs 8 bytes for the id and length ints plus the word bytes. For example, one word "ab"
		// in UTF-8 gives a total of 4 + 8 + 2 = 14.
		int bytesRemaining = totalBytes - 4;
		while (bytesRemaining > 0) {
			int id = in.readInt();
			int wordLength = in.readInt();
			bytesRemaining -= 8;
			byte[] wordBytes = new byte[wordLength];
			in.readFully(wordBytes);
			// Bytes are decoded with the current encoding, which must match the one used when the
			// data was written.
			String word = new String(wordBytes, this.characterEncoding);
			bytesRemaining -= wordBytes.length;
			intToString.put(id, word);
			stringToInt.put(word, id);
		}
	}

	/**
	 * Each line is split on a single space into an ID and a word. The entries are added on top of
	 * the constructor's reserved ones, and a file ID equal to a reserved ID replaces that entry in
	 * intToString.
	 */
	public void readExternalText(LineReader lr) {
		for (String line : lr) {
			String[] elements = line.split(" ");
			int id = Integer.valueOf(elements[0]);
			String word = elements[1];
			intToString.put(id, word);
			stringToInt.put(word, id);
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The total has to be computed before any entry is written because it goes in the header
		// ahead of them. The arithmetic matches what readExternal subtracts.
		int totalBytes = 0;
		for (String word : intToString.values()) {
			byte[] wordBytes = word.getBytes(characterEncoding);
			totalBytes += 8 + wordBytes.length;
		}
		totalBytes += 4;
		out.writeInt(totalBytes);

		for (Map.Entry<Integer, String> entry : intToString.entrySet()) {
			int id = entry.getKey();
			String word = entry.getValue();
			byte[] wordBytes = word.getBytes(characterEncoding);
			out.writeInt(id);
			out.writeInt(wordBytes.length);
			out.write(wordBytes);
		}
	}

	public void writeExternalText(PrintStream out) {
		for (Map.Entry<Integer, String> entry : intToString.entrySet()) {
			int id = entry.getKey();
			String word = entry.getValue();
			// Writes the "id word" line format that readExternalText parses.
			out.println("" + id + " " + word);
		}
	}

	/**
	 * @param charsetName E.g. "UTF-8", "ISO-8859-1"
	 */
	public void setExternalizableEncoding(String charsetName) {
		// Affects only the binary readExternal and writeExternal forms; the text methods do not
		// use this encoding.
		characterEncoding = charsetName;
	}

	/**
	 * @return Externalizable encoding.
	 */
	public String getExternalizableEncoding() {
		return characterEncoding;
	}
}
