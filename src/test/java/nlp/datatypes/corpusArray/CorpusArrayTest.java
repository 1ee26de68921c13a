/*
 * Builds a corpus array from the two lines "a b c" and "d e", with an end-of-line symbol after
 * each sentence. Sentence 0 fills positions 0 to 3 and sentence 1 fills 4 to 6. The test checks
 * sentence lookup, boundaries, phrases and suffix comparison against these numbers.
 */
package nlp.datatypes.corpusArray;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nlp.datatypes.suffixArray.SuffixArrayFactory;
import nlp.datatypes.vocab.Vocabulary;

public class CorpusArrayTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void sentencesEndWithTheEndOfLineSymbol() throws Exception {
		File file = folder.newFile("corpus");
		Files.write(file.toPath(), List.of("a b c", "d e"));
		Vocabulary vocab = new Vocabulary();
		int[] lengths = Vocabulary.initializeVocabulary(file.getPath(), vocab);
		CorpusArray corpus = SuffixArrayFactory.createCorpusArrayAddingEndSymbol(file.getPath(), vocab, lengths[0], lengths[1]);

		// Five words plus two end-of-line symbols give 7.
		assertEquals(7, corpus.size());
		assertEquals(2, corpus.getSentenceCount());
		assertEquals(vocab.getEndOfLineSymbolId(), corpus.getWordId(3));
		assertEquals(4, corpus.getSentencePosition(1));
		assertEquals(4, corpus.getSentenceEndPosition(0));
		// the end of the last sentence is the corpus size
		assertEquals(7, corpus.getSentencePosition(2));
		assertEquals(7, corpus.getSentenceEndPosition(1));
		assertEquals(0, corpus.getSentenceId(3));
		assertEquals(1, corpus.getSentenceId(6));
		// Position 1 lies in sentence 0, whose end-of-line symbol sits at position 3.
		assertEquals(3, corpus.getCurrentSentenceEndPosition(1));
		assertEquals(4, corpus.getCurrentSentencePosition(5));
		assertEquals("d e", corpus.getSentence(1).toString());
		assertEquals("c " + vocab.getEndOfLineSymbol() + " d", corpus.getPhrase(2, 5).toString());
		// a suffix ends with its end-of-line symbol: "a b c" sorts after "a b" but equals itself
		assertEquals(0, corpus.compareSuffixes(0, 0));
		// The suffixes at 2 ("c", end-of-line) and at 4 ("d e") differ in their first word, so the
		// sign follows the ids of c and d.
		assertEquals(Integer.signum(vocab.getID("c") - vocab.getID("d")),
				Integer.signum(corpus.compareSuffixes(2, 4)));
	}
}
