/*
 * Checks that building a Support from the GIZA example config writes lexical probability files in
 * both directions and loads the same values into its maps. It also checks that computeLex fills
 * the link counts these probabilities come from.
 */
package nlp.datatypes.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nlp.ExampleData;

public class LexProbsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// "mange" is aligned 6 times to "eats" and twice to "eat"; "eat" also once to "manges";
	// "do", "does" and "in" are the only unaligned target words.
	@Test
	public void lexicalFilesHoldTheProbabilitiesOfTheAlignmentFile() throws Exception {
		ExampleData data = new ExampleData(folder.getRoot());
		Support support = new Support(new Configuration(data.config("giza.properties")));

		List<String> s2t = data.lines("corpus.lex.f2e");
		List<String> t2s = data.lines("corpus.lex.e2f");
		// 0.75 is 6 links to "eats" out of mange's 6 + 2 = 8 links, and 0.25 is the other 2 of
		// those 8.
		assertTrue(s2t.contains("mange eats 0.75"));
		assertTrue(s2t.contains("mange eat 0.25"));
		assertTrue(s2t.contains("NULL do 0.33333334"));
		assertTrue(t2s.contains("eats mange 1.0"));
		// "eat" has 3 links, 2 to "mange" and 1 to "manges", giving 2/3; the file prints it at
		// single precision as 0.6666667.
		assertTrue(t2s.contains("eat mange 0.6666667"));
		assertTrue(t2s.contains("do NULL 1.0"));
		// The source vocabulary's end-of-line symbol must never be written as a word of the
		// lexical file.
		assertFalse(String.join("\n", s2t).contains(support.sourceVocab.getEndOfLineSymbol()));

		int mange = support.sourceVocab.getID("mange");
		int eat = support.targetVocab.getID("eat");
		// The in-memory S2T map is indexed by source ID first and then target ID, and it holds the
		// same value as the file line; 1e-6 absorbs the single-precision rounding.
		assertEquals(0.25, support.wordTradS2T.get(mange).get(eat), 1e-6);
		assertEquals(2 / 3.0, support.wordTradT2S.get(eat).get(mange), 1e-6);
	}

	@Test
	public void computeLexFillsTheProbabilitiesAndTheCountsFromTheAlignments() throws Exception {
		ExampleData data = new ExampleData(folder.getRoot());
		Support support = new Support(new Configuration(data.config("giza.properties")));
		support.computeLex();

		int mange = support.sourceVocab.getID("mange");
		int eats = support.targetVocab.getID("eats");
		int eat = support.targetVocab.getID("eat");
		// These raw counts are the numerators and denominators behind the probabilities: 6 / (6 +
		// 2) = 0.75 and 2 / (2 + 1) = 2/3.
		assertEquals(6, (int) support.lexCountS2T.get(mange).get(eats));
		assertEquals(2, (int) support.lexCountS2T.get(mange).get(eat));
		assertEquals(2, (int) support.lexCountT2S.get(eat).get(mange));
		assertEquals(0.75, support.wordTradS2T.get(mange).get(eats), 1e-6);
		assertEquals(2 / 3.0, support.wordTradT2S.get(eat).get(mange), 1e-6);
	}
}
