/*
 * Draws evenly spaced samples, either from a list of indices or from the suffix-array range that a
 * phrase covers. The static methods turn each suffix-array position into a sentence-relative code:
 * the sentence id times CorpusArray.Max_Sentence_Length, plus the word's offset inside that
 * sentence.
 */
package nlp.smt.sampling;

import java.util.List;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.system.Phrase;

public abstract class AbstractSampler implements Sampler {

	/**
	 * Returns uniformly distributed sample from a list of indices.
	 */
	@Override
	public int[] getSample(List<Integer> indices, int sampleSize) {
		// Takes every distance-th element, starting from the first; e.g. 10 indices and sampleSize
		// 3 give an array of length 3 and distance 3, which picks positions 0, 3 and 6.
		int[] ret_sample = new int[Math.min(sampleSize, indices.size())];
		int distance = Math.max(1, indices.size() / sampleSize);
		int buff = 0;
		for (int i = 0; i < indices.size() && buff < ret_sample.length; i += distance) {
			ret_sample[buff++] = indices.get(i);
		}
		return ret_sample;
	}
	
	public static int[] getAllInstances(Phrase ph, SuffixArray corpus){
		int lowbound = ph.getLowBound();
		int upbound = ph.getUpBound();		
		int numsamples = upbound - lowbound + 1;
		int[] ret_sample = new int[numsamples];
		int buff=0;
		for (int i = lowbound; i <= upbound && buff < numsamples; i++) {
			int offset = corpus.getCorpusIndex(i);
			int sen_id = corpus.getSentenceId(i);
			int position = corpus.getSentencePosition(sen_id);
			// The corpus index minus the start position of the sentence gives the word's offset
			// within its sentence.
			int relativeloc = offset - position;
			ret_sample[buff++] = sen_id * CorpusArray.Max_Sentence_Length
			+ relativeloc;
		}
		return ret_sample;
	}
	public static int[] getSamples(Phrase ph, SuffixArray corpus, int maxsamplesize) {

		int lowbound = ph.getLowBound();
		int upbound = ph.getUpBound();
		
		int numsamples = upbound - lowbound + 1;
		int[] ret_sample = new int[Math.min(maxsamplesize, numsamples)];
		// Uses the same stride rule as getSample over the inclusive range lowbound..upbound, so a
		// range smaller than maxsamplesize gives distance 1 and every position.
		int distance = Math.max(1, numsamples / maxsamplesize);
		int buff=0;
		for (int i = lowbound; i <= upbound && buff < maxsamplesize; i += distance) {
			int offset = corpus.getCorpusIndex(i);
			int sen_id = corpus.getSentenceId(i);
			int position = corpus.getSentencePosition(sen_id);
			int relativeloc = offset - position;
			ret_sample[buff++] = sen_id * CorpusArray.Max_Sentence_Length
			+ relativeloc;
		}
		return ret_sample;
	}
}
