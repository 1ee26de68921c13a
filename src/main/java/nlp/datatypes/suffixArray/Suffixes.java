package nlp.datatypes.suffixArray;

import nlp.datatypes.corpusArray.Corpus;
import nlp.datatypes.vocab.SymbolTable;

/**
 * class to represent the suffix array of the sentences in a corpus
 *
 */
public interface Suffixes {

    /**
     * Return the vocabulary of the suffix array
     *
     * @return
     */
    public SymbolTable getVocabulary();

    public Corpus getCorpus();

    /**
     * returns the number of words (repetitions) in the whole suffix array
     *
     * @return
     */
    public int size();
    
    /**
     * i indexes the suffix array, as in the methods below; the result is a position in the corpus
     * from getCorpus.
     */
    public int getCorpusIndex(int i);

    /**
     * Get the sentence id of the sentence containing the suffix identified by
     * i
     *
     * @param i
     * @return
     */
    public int getSentenceId(int i);

    /**
     * Get the index of the suffix
     *
     * @param i
     * @return
     */
    public int getSentencePosition(int i);


    /**
     * Get all positions in corpus for all occurrences
     * of this phrase
     * @return
     */
    public int[] getAllPositionsInCorpus(int [] phraseWords);

}
