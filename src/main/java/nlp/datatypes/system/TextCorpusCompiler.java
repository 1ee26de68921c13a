/*
 * Builds one language side of the training data from a text corpus and stores it in the matching
 * fields of a shared Support. It builds the vocabulary first, then a corpus array over that
 * vocabulary, then a suffix array over the corpus array, and each step needs the previous result.
 * Support runs a source instance and a target instance together on a two-thread pool, and they
 * write disjoint fields.
 */
package nlp.datatypes.system;

import java.util.concurrent.Callable;

import nlp.datatypes.suffixArray.SuffixArrayFactory;
import nlp.datatypes.vocab.Vocabulary;
import nlp.smt.tools.TimeUtils;

public class TextCorpusCompiler implements Callable<String> {
	String corpusName;
	Support support;
	boolean sourceside;

	public TextCorpusCompiler(String corpusname, Support support, boolean sourceside) {
		this.corpusName = corpusname;
		this.support = support;
		this.sourceside = sourceside;
	}

	@Override
	public String call() throws Exception {

		if(sourceside) {
			// The vocabulary is placed on support before it is filled; Support reads it only after
			// the task's get() returns.
			support.sourceVocab = new Vocabulary();
			System.err.println(TimeUtils.now() + "Construct source vocabulary: " + corpusName);
			// The two numbers returned by initializeVocabulary are passed unchanged to
			// createCorpusArrayAddingEndSymbol.
			int[] sourceLengths = Vocabulary.initializeVocabulary(corpusName, support.sourceVocab);
			System.err.println(TimeUtils.now() + "Construct source language corpus: " + corpusName);
			support.sourceCA = SuffixArrayFactory.createCorpusArrayAddingEndSymbol(corpusName, support.sourceVocab, sourceLengths[0], sourceLengths[1]);
			
			System.err.println(TimeUtils.now() + "Construct source language suffix array: " + corpusName);
			support.sourceSA = SuffixArrayFactory.createRichSuffixArray(support.sourceCA);
			
			return "source corpus compilation finished .";
		} else {
			support.targetVocab = new Vocabulary();
			System.err.println(TimeUtils.now() + "Construct target vocabulary: " + corpusName);
			int[] targetLengths = Vocabulary.initializeVocabulary(corpusName, support.targetVocab);
			System.err.println(TimeUtils.now() + "Construct target language corpus: " + corpusName);
			support.targetCA = SuffixArrayFactory.createCorpusArrayAddingEndSymbol(corpusName, support.targetVocab, targetLengths[0], targetLengths[1]);
			
			System.err.println(TimeUtils.now() + "Construct target language suffix array: " + corpusName);
			support.targetSA = SuffixArrayFactory.createRichSuffixArray(support.targetCA);
			
			return "target corpus compilation finished .";			
		}
	}
}
