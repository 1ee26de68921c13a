/*
 * Builds the TranslationTable for one source phrase from its sampled corpus positions, as a
 * Callable run through a FutureTask. The caller constructs an Extractor with shared config and
 * support, calls setup, and then the pool invokes call. For each packed position, the sentence
 * alignment yields a coherent target span; that span is recorded, along with variants widened over
 * at most two unaligned target words on each side. addInfo merges every candidate into the table's
 * per-target TranslationInfo.
 */
package nlp.smt.system;

import java.util.Set;
import java.util.concurrent.Callable;

import nlp.datatypes.alignment.AlignGrid;
import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.smt.tools.Pair;

public class Extractor implements Callable<TranslationTable> {

	public Configuration	config;

	public Support			support;	

	/**
	 * Cached from support, so every Extractor reads the same corpus and suffix arrays.
	 */
	public CorpusArray 		sourceCA;
	public CorpusArray 		targetCA;	// target corpus array
	public SuffixArray 		sourceSA;
	public SuffixArray 		targetSA;
	
	protected Phrase 		thePhrase;
	protected Set<Double> 	sample;	
	
	public Extractor(Configuration config, Support support) {
		
		this.config = config;
		this.support = support;
		
		this.sourceCA = support.sourceCA;
		this.targetCA = support.targetCA;
		this.sourceSA = support.sourceSA;
		this.targetSA = support.targetSA;
	}	
	
	/**
	 * Must run before call, which reads thePhrase and sample.
	 */
	public void setup(Phrase thePhrase, Set<Double> sample) {
		this.thePhrase = thePhrase;
		this.sample = sample;
	}

	public void printInfo(){

		System.out.println("\tS2T smp1 Evaluation ------> " + thePhrase.toString());

	}
	
	@Override
	public TranslationTable call() throws Exception {
		TranslationTable result = new TranslationTable(config, support, thePhrase);	
		result.setupEntriesInCorpus(sample);
			
		extractTranslations(thePhrase, result, sample);
		
		return result;
	}

	
	public void extractTranslations(Phrase sourcePhrase, TranslationTable phraseTable, Set<Double> positions) {
		
		for(double thePosition : positions) {
			
			// Reverses the packing used by the caller: position 1203 with sentenceMaxLength 100
			// gives sentence 12, offset 3.
			int sentenceId = (int)(thePosition/config.sentenceMaxLength);
			int offset = (int)(thePosition % config.sentenceMaxLength);			
			
			int targetSentencePosition = targetCA.getSentencePosition(sentenceId);
			// The sentence length is the gap between this sentence's start and the next one's
			// start.
			int targetSentenceLength = targetCA.getSentencePosition(sentenceId+1)-targetSentencePosition;
			
			AlignGrid theAlign = support.alignments.get(sentenceId);	
			
			int sourceStart = offset;
			int sourceEnd = sourceStart + sourcePhrase.size();
			
			// A null result, or a span wider than config.maxSourcePhraseLength (for example
			// indices 4..10 give 6), only bumps the non-extraction count and skips this position.
			int[] targetIndices = theAlign.getTargetPointsCoherent(sourceStart, sourceEnd);
			// check length of the candidate:
			if (targetIndices == null || 
					targetIndices[targetIndices.length-1]-targetIndices[0] > config.maxSourcePhraseLength) 
				{phraseTable.addNonExtracitonCount();continue;} // ignore long phrases

			// Counted only for positions that produced a core target span.
			phraseTable.addSourceCount();
			
			int targetStart = targetIndices[0];
			// + 1 because AlignGrid.extractBiPhraseAlign expects [start,end[ 
			int targetEnd = targetIndices[targetIndices.length-1] + 1;
			
			BasicPhrase targetPhrase=targetCA.getPhrase(targetSentencePosition+targetStart, targetSentencePosition+targetEnd);
			AlignGrid theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart, sourceEnd, targetStart, targetEnd);
			Pair<Integer,Integer> reorderInfo=theAlign.extractReorderInfo(sourceStart, sourceEnd, targetStart, targetEnd);
			addInfo(phraseTable, targetPhrase, theBiPhraseAlign,reorderInfo,  thePosition);	
			
			// try to extend target alignment within coherent boundaries 
			
			int left = 2;
			int right = 2;
			
			//we try to extend to the right
			
			while (theAlign.getSourcePoints(targetEnd, targetEnd+1).length== 0 && right>0) {// extend while the next target word is unaligned
				targetEnd++;
				right--;

				// extending too far lead to being unable to extract
				if (targetEnd>=targetSentenceLength){
					targetEnd--;
					break;
				}
				targetPhrase=targetCA.getPhrase(targetSentencePosition+targetStart, targetSentencePosition+targetEnd);
				theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart, sourceEnd, targetStart, targetEnd);
				reorderInfo=theAlign.extractReorderInfo(sourceStart, sourceEnd, targetStart, targetEnd);				
				addInfo(phraseTable, targetPhrase, theBiPhraseAlign, reorderInfo, thePosition);
				while (theAlign.getSourcePoints(targetStart-1, targetStart).length== 0 && left>0) {// extend while the previous target word is unaligned
					
					targetStart--;
					left--;
					// if we have extended too far to the left
					if (targetStart<0){
						targetStart++;
						break;
					}
				
					targetPhrase=targetCA.getPhrase(targetSentencePosition+targetStart, targetSentencePosition+targetEnd);
					theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart, sourceEnd, targetStart, targetEnd);
					reorderInfo=theAlign.extractReorderInfo(sourceStart, sourceEnd, targetStart, targetEnd);				
					addInfo(phraseTable, targetPhrase, theBiPhraseAlign, reorderInfo, thePosition);
				}
				// Resets the start and the left budget so that the next right step's left variants
				// start again from the core start.
				targetStart=targetIndices[0];
				left=2;

			}
			// then extend to the left only
			left=2;
			targetStart=targetIndices[0];
			targetEnd=targetIndices[targetIndices.length-1]+1;
			while (theAlign.getSourcePoints(targetStart-1, targetStart).length== 0 && left>0) {// extend while the previous target word is unaligned
				targetStart--;
				left--;
				// if we have extended too far to the left
				if (targetStart<0) {
					targetStart++;
					break;
				}
				targetPhrase=targetCA.getPhrase(targetSentencePosition+targetStart, targetSentencePosition+targetEnd);
				theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart, sourceEnd, targetStart, targetEnd);
				reorderInfo=theAlign.extractReorderInfo(sourceStart, sourceEnd, targetStart, targetEnd);				
				addInfo(phraseTable, targetPhrase, theBiPhraseAlign, reorderInfo, thePosition);
			}
			
		}			
	}
	
	/**
	 * Finds or creates the TranslationInfo for targetPhrase; then it adds one reordering and one
	 * co-occurrence count, records the position, and refreshes the target's corpus count.
	 */
	private void addInfo(TranslationTable pt, Phrase targetPhrase, AlignGrid align ,Pair<Integer,Integer> reorderInfo, double position) {
		
		TranslationInfo trad;
		if(pt.containsTranslation(targetPhrase)) {
			trad = pt.getTranslation(targetPhrase);
		}
		else {
			trad = new TranslationInfo();
			pt.addTranslation(targetPhrase, trad);
		}
		
		// only need to keep one alignment matric for a specific phrase.
		// Storing all of the results will consume a lot of memory.
		if(!trad.containsAlignment()){
			trad.addAlignment(align);
		}
	
		trad.increaseReorderingCount(reorderInfo.getFirst(), reorderInfo.getSecond());
		trad.increaseCoocurrenceCount();
		trad.addEntry(position);
		trad.setTargetCountInCorpus(targetPhrase.getCountInCorpus());
	}
}
