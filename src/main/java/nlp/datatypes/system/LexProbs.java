package nlp.datatypes.system;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nlp.datatypes.alignment.AlignGrid;
import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.vocab.SymbolTable;
import nlp.datatypes.vocab.Vocabulary;
import nlp.smt.tools.Counts;
import nlp.smt.tools.Pair;

/**
 * stores and compiles lexical probabilities
 * 
 */
public class LexProbs implements LexicalProbabilities {

	private final static Logger logger = Logger.getLogger(LexProbs.class
			.getName());

	/**
	 * Counts how often source and target word types are aligned, including alignments to NULL, and
	 * answers lexical probabilities from those counts.
	 */
	protected Vocabulary sourceVocab;
	protected Vocabulary targetVocab;

	protected CorpusArray sourceCorpus;
	protected CorpusArray targetCorpus;

	/**
	 * Keyed by sentence ID. Each grid is indexed by word offsets within its sentence, not by
	 * corpus positions.
	 */
	protected Map<Integer, AlignGrid> alignments; // sentence Id ->
	// alignment grid

	protected float floorProbability;
	// count the number of times a word type is aligned to another word type
	// used to compute lexical probabilities
	protected Counts<Integer, Integer> comptes;

	public LexProbs(CorpusArray sourceCorpus, CorpusArray targetCorpus,
			Map<Integer, AlignGrid> aligns, float floorProbability) {
		super();
		this.sourceVocab = sourceCorpus.getVocabulary();
		this.targetVocab = targetCorpus.getVocabulary();
		this.sourceCorpus = sourceCorpus;
		this.targetCorpus = targetCorpus;
		this.alignments = aligns;
		this.floorProbability = floorProbability;
		// Counts are built eagerly, so the corpora and alignments must be set first. Every
		// sentence from 0 to the source sentence count minus 1 needs a grid in the map.
		this.comptes = initializeCooccurrenceCounts();
	}

	/**
	 * Leaves every field unset, including the counts that the probability methods read.
	 */
	public LexProbs() {

	}

	/**
	 * Given a source corpus index and the alignment grid of its sentence,
	 * return the corpus indices of the aligned target words, or null if the
	 * word is not aligned.
	 */
	public static int[] getAlignedTargetIndices(int sourceIndex,
			AlignGrid alignment, CorpusArray sourceCorpus,
			CorpusArray targetCorpus) {
		
		int sentenceID = sourceCorpus.getSentenceId(sourceIndex);
        int sourceSentenceStartPosition = sourceCorpus.getSentencePosition(sentenceID);
        int targetSentenceStartPosition = targetCorpus.getSentencePosition(sentenceID);
        
        // Converts the corpus position to an offset in the sentence, asks the grid for the range
        // [offset, offset+1), then shifts the results back to target corpus positions. For
        // example, a source sentence starting at 100 and a word at 103 give offset 3. With the
        // target sentence starting at 80, points 1 and 2 become 81 and 82.
        int sourcePhraseStart = sourceIndex - sourceSentenceStartPosition;
        int[] targetIndices = alignment.getTargetPoints(sourcePhraseStart, sourcePhraseStart + 1);
        
        // An empty result becomes null, which callers treat as "unaligned".
        if (targetIndices.length > 0) {
        	for (int i = 0; i < targetIndices.length; i++) {
        		targetIndices[i] += targetSentenceStartPosition;
        	}

        	return targetIndices;
        }
        
        else return null;
		
	}

	/**
	 * Given a target corpus index and the alignment grid of its sentence,
	 * return the corpus indices of the aligned source words, or null if the
	 * word is not aligned.
	 */
	private static int[] getAlignedSourceIndices(int targetIndex,
			AlignGrid alignment, CorpusArray sourceCorpus,
			CorpusArray targetCorpus) {
		
		int sentenceID = targetCorpus.getSentenceId(targetIndex);
        int sourceSentenceStartPosition = sourceCorpus.getSentencePosition(sentenceID);
        int targetSentenceStartPosition = targetCorpus.getSentencePosition(sentenceID);
        
        int targetPhraseStart = targetIndex - targetSentenceStartPosition;
        int[] sourceIndices = alignment.getSourcePoints(targetPhraseStart, targetPhraseStart + 1);
        
        if (sourceIndices.length > 0) {
        	for (int i = 0; i < sourceIndices.length; i++) {
        		sourceIndices[i] += sourceSentenceStartPosition;
        	}
        	
        	return sourceIndices;
        }
        
        else return null;
	}
	
	
	/**
	 * Given the sentence alignments, read the parallel corpus and use them to
	 * count co-occurrences of source and target words.
	 * 
	 */
	public static Counts<Integer, Integer> initializeCounts(CorpusArray sourceCA,
			CorpusArray targetCA, Map<Integer, AlignGrid> aligns, float floorProbability) {

		// initialize the counts
		Counts<Integer, Integer> counts = new Counts<Integer, Integer>(
				floorProbability);

		// Only sentences that have an entry in the map are counted. The instance version walks
		// every sentence from 0.
		for (Integer sentenceID : aligns.keySet()) {
			// for every new sentence alignment
			int sourceStart = sourceCA.getSentencePosition(sentenceID);
            int sourceEnd = sourceCA.getSentenceEndPosition(sentenceID) - 1;
            int targetStart = targetCA.getSentencePosition(sentenceID);
            int targetEnd =  targetCA.getSentenceEndPosition(sentenceID) - 1;
			
            // The end positions are exclusive; - 1 leaves out the end-of-line symbol.
            for (int sourceIndex = sourceStart; sourceIndex < sourceEnd; sourceIndex++) {
			      int sourceWord = sourceCA.getWordId(sourceIndex);
			      
			      int targetPoints[] = getAlignedTargetIndices(sourceIndex, aligns.get(sentenceID), sourceCA, targetCA);			      
			      if (targetPoints != null) {
					      // Increment counts for (sourceWord, targetWord)
					    	  for (int targetPoint : targetPoints) {
							      int targetWord = targetCA.getWordId(targetPoint);
							      
							      // A source word aligned to k target words adds k counts, one per
							      // aligned target word.
							      counts.incrementCount(sourceWord, targetWord);
					      	}
			      }

			      else {
					      // Increment counts for (sourceWord, NULL)
					      counts.incrementCount(sourceWord,
							      targetCA.getVocabulary().NULL_WORD_ID);
			          }
			      }
			    
						// Now increment counts for (NULL, targetWord)
			    for (int targetIndex = targetStart; targetIndex < targetEnd; targetIndex++) {
			      int targetWord = targetCA.getWordId(targetIndex);
			      int[] sourcesPoints= getAlignedSourceIndices(targetIndex, aligns.get(sentenceID), sourceCA, targetCA);
			      
			      // a target word that has not been aligned counts toward the NULL
			      if (sourcesPoints == null) {
						counts.incrementCount(
								sourceCA.getVocabulary().NULL_WORD_ID,
								targetWord
								);
			      }
			    }
		}

		return counts;
	}

	/**
	 * Given a source corpus index and the alignment grids, return the corpus
	 * indices of the aligned target words, or null if the word is not aligned.
	 */
	private int[] getAlignedTargetIndices(Map<Integer, AlignGrid> aligns,
			int sourceIndex, CorpusArray sourceCorpus, CorpusArray targetCorpus) {
		int sentenceID = sourceCorpus.getSentenceId(sourceIndex);
        int sourceSentenceStartPosition = sourceCorpus.getSentencePosition(sentenceID);
        int targetSentenceStartPosition = targetCorpus.getSentencePosition(sentenceID);
        
		AlignGrid alignment = aligns.get(sentenceID);
		
        int sourcePhraseStart = sourceIndex - sourceSentenceStartPosition;
        int[] targetIndices = alignment.getTargetPoints(sourcePhraseStart, sourcePhraseStart + 1);
        
        if (targetIndices.length > 0) {
        	for (int i = 0; i < targetIndices.length; i++) {
        		targetIndices[i] += targetSentenceStartPosition;
        	}
        	
        	return targetIndices;
        }
        
        else return null;
	}

	/**
	 * Given a target corpus index and the alignment grids, return the corpus
	 * indices of the aligned source words, or null if the word is not aligned.
	 */
	public int[] getAlignedSourceIndices(Map<Integer, AlignGrid> aligns,
			int targetIndex, CorpusArray sourceCorpus, CorpusArray targetCorpus) {
        int sentenceID = targetCorpus.getSentenceId(targetIndex);
        int sourceSentenceStartPosition = sourceCorpus.getSentencePosition(sentenceID);
        int targetSentenceStartPosition = targetCorpus.getSentencePosition(sentenceID);
        
        AlignGrid alignement = aligns.get(sentenceID);
        
        int targetPhraseStart = targetIndex - targetSentenceStartPosition;
        int[] sourceIndices = alignement.getSourcePoints(targetPhraseStart, targetPhraseStart + 1);
        
        if (sourceIndices.length > 0) {
        	for (int i = 0; i < sourceIndices.length; i++) {
        		sourceIndices[i] += sourceSentenceStartPosition;
        	}
        	
        	return sourceIndices;
        }
        
        else return null;
		
	}
	
	/**
	 * Read the parallel corpus and use the alignments to count co-occurrences
	 * of source and target words.
	 * 
	 */
	private Counts<Integer, Integer> initializeCooccurrenceCounts() {

		if (logger.isLoggable(Level.FINE)) {
			logger
					.fine("Counting word co-occurrence from parallel corpus. Using floor probability "
							+ floorProbability);
		}

		int numSentences = sourceCorpus.getSentenceCount();

		// initialize the counts
		Counts<Integer, Integer> counts = new Counts<Integer, Integer>(
				floorProbability);

		// Iterates all sentences, so the alignments map must cover every ID in this range.
		for (int sentenceID = 0; sentenceID < numSentences; sentenceID++) {
			// for every new sentence alignment
            
            int sourceStart = sourceCorpus.getSentencePosition(sentenceID);
            int sourceEnd = sourceCorpus.getSentenceEndPosition(sentenceID) - 1;
            int targetStart = targetCorpus.getSentencePosition(sentenceID);
            int targetEnd =  targetCorpus.getSentenceEndPosition(sentenceID) - 1;
            
			for (int sourceIndex = sourceStart; sourceIndex < sourceEnd; sourceIndex++) {
			      int sourceWord = sourceCorpus.getWordId(sourceIndex);
			      
			      int targetPoints[] = getAlignedTargetIndices(alignments, sourceIndex, sourceCorpus, targetCorpus);			      
			      if (targetPoints != null) {
			    	// Increment counts for (sourceWord, targetWord)
					    for (int targetPoint : targetPoints) {
						      int targetWord = targetCorpus.getWordId(targetPoint);
						      
						      counts.incrementCount(sourceWord, targetWord);
						}
			      }

			      else {
					      // Increment counts for (sourceWord, NULL)
					      counts.incrementCount(sourceWord,
							      targetVocab.NULL_WORD_ID);
			          }
			      }
			    
						// Now increment counts for (NULL, targetWord)
			    for (int targetIndex = targetStart; targetIndex < targetEnd; targetIndex++) {
			      int targetWord = targetCorpus.getWordId(targetIndex);
			      int[] sourcesPoints= getAlignedSourceIndices(alignments, targetIndex, sourceCorpus, targetCorpus);
			      
			      // a target word that has not been aligned counts toward the NULL
			      if (sourcesPoints == null) {
						counts.incrementCount(
								sourceVocab.NULL_WORD_ID,
								targetWord
								);
			      }
			    }
		}

		return counts;
	}

	/*****************************************************************************************************************
	 * Implementation of the LexicalProbabilities interface.
	 ****************************************************************************************************************/

	public float sourceGivenTarget(Integer sourceWord, Integer targetWord) {
		// P(source | target) is read from the reverse direction of the counts, which takes the
		// target word first.
		return this.comptes.getReverseProbability(targetWord, sourceWord);
	}

	public float targetGivenSource(Integer sourceWord, Integer targetWord) {
		return this.comptes.getProbability(sourceWord, targetWord);
	}

	public float sourceGivenTarget(String sourceWord, String targetWord) {
		// A null word is passed on as a null ID.
		Integer targetID = targetWord == null ? null : targetVocab
				.getID(targetWord);
		Integer sourceID = sourceWord == null ? null : sourceVocab
				.getID(sourceWord);
		return sourceGivenTarget(sourceID, targetID);
	}

	public float targetGivenSource(String sourceWord, String targetWord) {
		Integer targetID = targetWord == null ? null : targetVocab
				.getID(targetWord);
		Integer sourceID = sourceWord == null ? null : sourceVocab
				.getID(sourceWord);
		return targetGivenSource(sourceID, targetID);
	}

	public float getFloorProbability() {
		return floorProbability;
	}

	public SymbolTable getSourceVocab() {
		return sourceVocab;
	}

	public SymbolTable getTargetVocab() {
		return targetVocab;
	}

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {

	}

	public void writeExternal(ObjectOutput out) throws IOException {
	}

	public String toString() {
		StringBuilder s = new StringBuilder();
		// A null ID in a pair is printed as NULL. Each line reads: source, target, P(target |
		// source), P(source | target).
		for (Pair<Integer, Integer> pair : comptes) {
			Integer sourceID = pair.first;
			Integer targetID = pair.second;
			if (sourceID == null) {
				s.append("NULL");
			} else
				s.append(sourceVocab.getWord(sourceID));
			s.append(' ');
			if (targetID == null) {
				s.append("NULL");
			} else
				s.append(targetVocab.getWord(targetID));
			s.append(' ');
			s.append(targetGivenSource(sourceID, targetID));
			s.append(' ');
			s.append(sourceGivenTarget(sourceID, targetID));
			s.append('\n');
		}
		return s.toString();
	}
	  
	/**
	 * lexS2T gets lines of "source target P(target|source)", and lexT2S gets "target source
	 * P(source|target)". Both streams receive their lines for the same pairs in the same order.
	 */
	public void writeLexProbs(PrintStream lexS2T, PrintStream lexT2S){
		for (Integer sourceId : comptes.counts.keySet()){
			Map<Integer, Integer> map = comptes.counts.get(sourceId);
			for (Integer targetId : map.keySet()){
				String tmp;
				
				// The -1 key is written as NULL instead of being looked up in the vocabulary.
				if(sourceId == Integer.valueOf(-1)){
					lexS2T.print("NULL");
					tmp = "NULL";
				}
				else{
					lexS2T.print(sourceVocab.getWord(sourceId));
					tmp = sourceVocab.getWord(sourceId);
				}
				
				lexS2T.print(' ');
				
				if (targetId == Integer.valueOf(-1)){
					lexS2T.print("NULL");
					lexT2S.print("NULL" + " " + tmp);
				}
				else{
					lexS2T.print(targetVocab.getWord(targetId));
					lexT2S.print(targetVocab.getWord(targetId) + " " + tmp);
				}
					
				lexS2T.print(' ');
				lexT2S.print(' ');
				
				lexS2T.print(targetGivenSource(sourceId, targetId));
				lexT2S.print(sourceGivenTarget(sourceId, targetId));
				
				lexS2T.print("\n");
				lexT2S.print("\n");
			}
		}
	}
	
	/**
	 * Writes the raw co-occurrence counts, one "source target count" line per pair, with -1 shown
	 * as NULL.
	 */
	public void writeLexCounts(PrintStream output){
		for (Integer sourceId : comptes.counts.keySet()){
			Map<Integer, Integer> map = comptes.counts.get(sourceId);
			
			for (Integer targetId : map.keySet()){
				
				if(sourceId == Integer.valueOf(-1)){
					output.print("NULL");
				} 
				else output.print(sourceVocab.getWord(sourceId));
				
				output.print(' ');
				
				if (targetId == Integer.valueOf(-1)){
					output.print("NULL");
				}
				else output.print(targetVocab.getWord(targetId));
				
				output.print(' ');
				
				output.print(comptes.getCount(sourceId, targetId));
				
				output.print("\n");
			}
		}
	}
}
