package nlp.datatypes.corpusArray;

import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.vocab.SymbolTable;

/**
 * Word-level view of a corpus stored as one flat sequence of positions grouped into sentences.
 * SuffixArray sorts these positions and compares them only through this interface.
 */
public interface Corpus {
	
	/**
	 * return the word at corpus position.
	 * 
	 * @param corpusIndex
	 * @return
	 */
	public abstract String getWord(int corpusIndex);

	/**
	 * Integer id of the word at corpusIndex, from getVocabulary(). The suffix array compares and
	 * sorts by these ids, never by the strings.
	 */
	public abstract int getWordId(int corpusIndex);

	/**
	 * return the word ids of the corpus between begin and end.
	 * 
	 * @param begin
	 * @param end
	 * @return
	 */
	public abstract int[] getWordIds(int begin, int end);

	/**
	 * return the sentence id at corpus position.
	 * 
	 * @param corpusIndex
	 * @return
	 */
	public abstract int getSentenceId(int corpusIndex);

	public abstract int[] getSentenceIndices(int[] corpusIndex);

	/**
	 * return the sentence position for the given sentence id.
	 * 
	 * @param sentenceId
	 * @return
	 */
	public abstract int getSentencePosition(int sentenceId);

	/**
	 * return the sentence end position for the given sentence id.
	 * 
	 * @param sentenceId
	 * @return
	 */
	public abstract int getSentenceEndPosition(int sentenceId);

	/**
	 * return the sentence position that corpusIndex is in.
	 * 
	 * @param corpusIndex
	 * @return
	 */
	public abstract int getCurrentSentencePosition(int corpusIndex);

	/**
	 * return the sentence end position that corpusIndex is in.
	 * 
	 * @param corpusIndex
	 * @return
	 */
	public abstract int getCurrentSentenceEndPosition(int corpusIndex);

	/**
	 * return the sentence with the given sentence id.
	 * 
	 * @param sentenceId
	 * @return
	 */
	public abstract Phrase getSentence(int sentenceId);

	/**
	 * Number of word positions. A SuffixArray allocates one suffix, one lcp entry and one sentence
	 * id for each of them.
	 */
	public abstract int size();

	/**
	 * return number of sentence in the corpus.
	 */
	public abstract int getSentenceCount();

	/**
	 * compare phrase from corpus[corpusIndex], to the end of sentence, with
	 * phrase, in lexicographical order.
	 * 
	 * @param corpusIndex
	 * @param phrase
	 * @param from
	 * @param to
	 * @return
	 */
	public abstract int comparePhrase(int corpusIndex, Phrase phrase, int from, int to);

	/**
	 * compare the corpus starting at corpusIndex with the whole phrase, in
	 * lexicographical order.
	 * 
	 * @param corpusIndex
	 * @param phrase
	 * @return
	 */
	public abstract int comparePhrase(int corpusIndex, Phrase phrase);

	/**
	 * Vocabulary behind the ids from getWordId. SuffixArray's naive LCP computation stops at its
	 * end-of-line symbol id.
	 */
	public abstract SymbolTable getVocabulary();

	/**
	 * comparing suffix starting at suffixA, with another suffix starting at
	 * suffixB, in lexicographical order.
	 * 
	 * @param suffixA
	 * @param suffixB
	 * @return
	 */
	public abstract int compareSuffixes(int suffixA, int suffixB);

	/**
	 * comparing two suffixes starting at suffixA and suffixB, in
	 * lexicographical order.
	 * 
	 * 
	 * @param suffixA
	 * @param suffixB
	 * @param Length
	 *            the expected length that the two suffixes should be compared
	 * @return
	 */
	public abstract int compareSuffixes(int suffixA, int suffixB, int Length);

	/**
	 * create the corpus segment in position [begin,end)(exclusive of word at end)
	 * 
	 * @param begin
	 * @param end
	 * @return
	 */
	public abstract BasicPhrase getPhrase(int begin, int end);

}
