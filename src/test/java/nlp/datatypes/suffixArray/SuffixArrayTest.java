/*
 * Builds the corpus array and suffix array of examples/corpus.fr. For every contiguous word span
 * of every sentence, it checks that the suffix array's count equals a brute-force count over the
 * raw lines. It also checks that every suffix in the rank range found for the span starts with
 * that phrase. Four phrases that never occur must then give an empty range, a zero count and no
 * positions.
 */
package nlp.datatypes.suffixArray;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.vocab.Vocabulary;

public class SuffixArrayTest {

	@Test
	public void everyPhraseOfTheCorpusIsFoundWithItsTrueCount() throws Exception {
		String file = "examples/corpus.fr";
		Vocabulary vocab = new Vocabulary();
		int[] lengths = Vocabulary.initializeVocabulary(file, vocab);
		CorpusArray corpus = SuffixArrayFactory.createCorpusArrayAddingEndSymbol(file, vocab, lengths[0], lengths[1]);
		SuffixArray suffixes = SuffixArrayFactory.createRichSuffixArray(corpus);

		List<List<String>> sentences = new ArrayList<List<String>>();
		for (String line : Files.readAllLines(Paths.get(file))) {
			// Split on single spaces, the same separator used to join each span back into a phrase
			// below.
			sentences.add(Arrays.asList(line.split(" ")));
		}
		for (List<String> sentence : sentences) {
			for (int i = 0; i < sentence.size(); i++) {
				for (int j = i + 1; j <= sentence.size(); j++) {
					List<String> words = sentence.subList(i, j);
					BasicPhrase phrase = new BasicPhrase(String.join(" ", words), vocab);
					// The phrase text is the assertion message, so a failure names the span.
					assertEquals(String.join(" ", words), occurrences(sentences, words), suffixes.getCount(phrase));
					assertTrue(suffixes.containPhrase(phrase));
					int[] bounds = suffixes.findAllInstanceOfPhrase(phrase);
					// The bounds are the first and last matching ranks, both inclusive.
					for (int rank = bounds[0]; rank <= bounds[1]; rank++) {
						int position = suffixes.getCorpusIndex(rank);
						assertEquals(phrase, corpus.getPhrase(position, position + phrase.size()));
					}
				}
			}
		}
		// absent: a word order never seen, a phrase across a sentence end, an unknown word
		for (String absent : new String[] { "chat le", ". le", "mange . le", "licorne" }) {
			BasicPhrase phrase = new BasicPhrase(absent, vocab);
			assertArrayEquals(absent, new int[] { -1, -1 }, suffixes.findAllInstanceOfPhrase(phrase));
			assertEquals(0, suffixes.getCount(phrase));
			assertFalse(suffixes.containPhrase(phrase));
			// The empty range {-1, -1} must map to no corpus positions at all.
			assertEquals(0, suffixes.getAllPositionsInCorpus(suffixes.findAllInstanceOfPhrase(phrase)).length);
		}
	}

	/**
	 * Counts every start position, overlapping ones included, inside each sentence only, so no
	 * match crosses a line end. For example, "a a" in "a a a" counts 2.
	 */
	private static int occurrences(List<List<String>> sentences, List<String> words) {
		int count = 0;
		for (List<String> sentence : sentences) {
			// i runs while the span still fits: for a 5-word sentence and a 2-word phrase, i goes
			// from 0 to 3.
			for (int i = 0; i + words.size() <= sentence.size(); i++) {
				if (sentence.subList(i, i + words.size()).equals(words)) {
					count++;
				}
			}
		}
		return count;
	}
}
