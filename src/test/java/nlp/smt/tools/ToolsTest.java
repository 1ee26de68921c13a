/*
 * Runs the command-line tools that add features to a phrase table, count or tag corpus and input
 * text, and compare tables, mostly by reading their output files or captured stdout and stderr.
 * The setup writes the serialized source vocabulary read by OOVTager and a four-entry table whose
 * last entry, "purple cat", never occurs in the corpus. The last tests call MathTools,
 * EntropyCalculator, ThreadSafeHashMap and PhraseTools directly.
 */
package nlp.smt.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nlp.ExampleData;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;

public class ToolsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ExampleData data;
	private String config;
	private String table;

	/** Compiles the example corpus, which writes the -txt files the tools read. */
	@Before
	public void compileExamples() throws Exception {
		data = new ExampleData(folder.getRoot());
		config = data.config("giza.properties");
		Support support = new Support(new Configuration(config));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(data.path("corpus.fr.vcb")))) {
			support.sourceVocab.writeExternal(out);
		}
		table = data.write("table.pt", "le ||| the ||| 0.45 0.45 0.88 0.88 2.718 ||| 0-0 ||| 17 15 33",
				"le ||| in the ||| 0.33 0.45 0.05 0.02 2.718 ||| 0-1 ||| 17 1 3",
				"chat noir ||| black cat ||| 1.0 1.0 1.0 1.0 2.718 ||| 0-1 1-0 ||| 2 2 2",
				"chat noir ||| purple cat ||| 1.0 1.0 1.0 1.0 2.718 ||| 0-1 1-0 ||| 2 1 1");
	}

	@Test
	public void approximateInverseModelIsAddedFromTheTargetCount() throws Exception {
		AddApproximateInverseTMIntoPT.main(new String[] { "-c", config, "-i", table, "-o", "inv" });

		List<String> lines = data.lines("table.pt.inv");
		// 15 * 17 / (min(50, 17) * 33)
		assertEquals("le ||| the ||| " + 15 / 33.0 + " 0.45 0.45 0.88 0.88 2.718 ||| 0-0 ||| 17 15 33 33.0", lines.get(0));
		// A pair that never occurs gets the score 0.0 and the appended count 0.
		assertEquals("chat noir ||| purple cat ||| 0.0 1.0 1.0 1.0 1.0 2.718 ||| 0-1 1-0 ||| 2 1 1 0", lines.get(3));
	}

	@Test
	public void llrModelIsAddedFromTheSentenceCounts() throws Exception {
		AddLLRModelIntoPT.main(new String[] { "-c", config, "-i", table, "-o", "llr" });

		List<String> lines = data.lines("table.pt.llr");
		// "chat noir" and "black cat" are both in sentences 2 and 31 of 40
		assertEquals("chat noir ||| black cat ||| 1.0 1.0 1.0 1.0 2.718 " + MathTools.computeG2(2, 2, 2, 40) + " "
				+ -Math.log(MathTools.getPValue(2, 2, 2, 40)) + " ||| 0-1 1-0 ||| 2 2 2", lines.get(2));
		// An absent pair gets 0.0 for both the G2 score and the negative log p-value.
		assertEquals("chat noir ||| purple cat ||| 1.0 1.0 1.0 1.0 2.718 0.0 0.0 ||| 0-1 1-0 ||| 2 1 1", lines.get(3));
	}

	@Test
	public void vectorSpaceFeatureAddsTheCountsOfEachCorpus() throws Exception {
		AddVectorSpaceFeatureIntoPT.main(new String[] { "-c", config, "-f", table, "-i", "corpus" });

		List<String> lines = data.lines("table.pt.counts");
		// The counts from the named corpus are appended as a new field after the table's own
		// counts.
		assertEquals("le ||| in the ||| 0.33 0.45 0.05 0.02 2.718 ||| 0-1 ||| 17 1 3 ||| 17 2 3", lines.get(1));
		assertTrue(lines.get(3).endsWith(" ||| 2 0 0"));
	}

	@Test
	public void countInCorpusComparesSourcePhrasesWithCase() throws Exception {
		String pt = data.write("case.pt", "le ||| the ||| 1.0", "Le ||| the ||| 1.0", "le ||| in the ||| 1.0");
		CalculateCountInCorpus.main(new String[] { data.path("corpus"), "fr", "en", pt, "cnt" });

		// Source phrases are matched with case, so "Le" gets source and pair counts of 0 but
		// shares the target count 26 of "the".
		assertEquals(List.of("16 14 26", "0 0 26", "16 2 3"), data.lines("case.pt.cnt.counts"));
	}

	@Test
	public void corpusCleanerDropsRepeatedSentencesAndKeepsOneLinePerSentence() throws Exception {
		String sorted = data.write("sorted", "a b _0", "a b _2", "c d _1");
		String src = data.write("src", "a b", "c d", "a b");
		String tgt = data.write("tgt", "x", "y", "z");
		String ali = data.write("ali", "0-0", "1-0", "0-0");
		new CorpusCleaner(sorted, src, tgt, ali);

		assertEquals(List.of("a b", "c d"), data.lines("src.cleaned"));
		assertEquals(List.of("x", "y"), data.lines("tgt.cleaned"));
		assertEquals(List.of("0-0", "1-0"), data.lines("ali.cleaned"));
	}

	@Test
	public void corpusTagerMarksTheWordsOfTheTaggedTable() throws Exception {
		String out = ExampleData.stdout(() -> CorpusTager.main(new String[] { data.path("input.fr"), data.path("tagged.pt") }));

		// Only words covered by tagged.pt get "@" and a running position; "une pomme" and the last
		// sentence stay bare.
		assertEquals(List.of("le@0 chat@1 noir@2 mange@3 une pomme . ", "la@8 maison@9 blanche@10 est grande . ",
				"mon chien dort dans le@19 jardin@20 . ", "nous buvons du vin rouge . "), Arrays.asList(out.split("\n")));
	}

	@Test
	public void oovToolsFindTheWordsAndNgramsMissingFromTheCorpus() throws Exception {
		String[] err = new String[1];
		String out = ExampleData.stdout(() -> err[0] = ExampleData.stderr(
				() -> OOVCounter.main(new String[] { config, data.path("input.fr") })));
		assertEquals("buvons\n", out);
		// "buvons" is the only missing unigram: 1 of 22, printed as 4%.
		assertTrue(err[0].contains("1-gram\t1/22 || 4%"));

		out = ExampleData.stdout(() -> OOVTager.main(new String[] { data.path("corpus.fr.vcb"), data.path("input.fr") }));
		assertTrue(out.contains("nous [buvons] du vin rouge . \n"));

		OOVExtractor.main(new String[] { data.path("corpus"), "fr", data.path("input.fr"), "2" });
		assertEquals(Set.of("mon chien", "chien dort", "dort dans", "nous buvons", "buvons du"),
				new HashSet<String>(data.lines("input.fr.2-gram.oov")));
		assertTrue(data.lines("input.fr.2-gram.itv").contains("du vin"));
		// The .itv file lists the 2-grams found in the corpus, which is the 22 counted minus the 5
		// missing ones.
		assertEquals(22 - 5, data.lines("input.fr.2-gram.itv").size());
	}

	@Test
	public void phraseCounterCountsTheFoundPhrasesByLength() throws Exception {
		String text = data.write("text.fr", "le chat xyz", "le chat");
		String out = ExampleData.stdout(() -> PhraseCounter.main(new String[] { "-c", data.path("corpus.fr"), "-i", text, "-m", "2" }));

		assertEquals("2 1 ", out.split("\n")[1]);
	}

	@Test
	public void phraseTableAnalysorCountsSourcesAndTranslations() throws Exception {
		String out = ExampleData.stdout(() -> PhraseTableAnalysor.main(new String[] { table }));

		// The table has two distinct sources with four entries between them, an average of 2.0
		// translations each.
		assertTrue(out.startsWith("src  number: 2\nave  trad  : 2.0\n"));
	}

	@Test
	public void phraseTableComparorPrintsThePairsOnlyOneTableHolds() throws Exception {
		String[] err = new String[1];
		String out = ExampleData.stdout(() -> err[0] = ExampleData.stderr(
				() -> PhraseTableComparor.main(new String[] { data.path("tagged.pt"), table })));
		// Pairs missing from the first table go to stdout, and pairs missing from the second go to
		// stderr.
		assertTrue(out.contains("[le] ||| the ||| n'existe pas dans new phraseTable\n"));
		assertTrue(err[0].contains("[mange] ||| eats ||| n'existe pas dans std phraseTable\n"));

		// With no arguments, only the usage line is printed to stderr.
		err[0] = ExampleData.stderr(() -> PhraseTableComparor.main(new String[0]));
		assertEquals("2 parameters: newPhraseTable, stdPhraseTable \n", err[0]);
	}

	@Test
	public void sentenceLengthFilterKeepsLinesStrictlyBetweenTheBounds() throws Exception {
		String file = data.write("lines", "a", "a b", "", "a b c", "a b c d");
		SentenceLengthFilter.main(new String[] { file, "1", "4" });

		// Both bounds are exclusive, so only lines of 2 and 3 words remain; the empty line and the
		// 1-word and 4-word lines are dropped.
		assertEquals(List.of("a b", "a b c"), data.lines("lines.clean1-4"));
	}

	@Test
	public void text2PhrasesPrintsTheCountOfEachInputPhrase() throws Exception {
		String out = ExampleData.stdout(() -> Text2Phrases.main(new String[] { "-c", config, "-i", data.path("input.fr"), "-m", "1" }));

		List<String> lines = Arrays.asList(out.split("\n"));
		assertTrue(lines.contains("chat ||| 6"));
		assertTrue(lines.contains("le chat noir ||| 2"));
		assertTrue(lines.stream().noneMatch(line -> line.contains("buvons")));
	}

	@Test
	public void cosineAndEntropiesHoldOnOrdinaryInput() {
		float[] vector = { 1, 2, 3, 4 };
		assertEquals(1.0, MathTools.cosine(vector, vector), 1e-6);
		assertEquals(0.0, MathTools.cosine(new float[] { 1, 0, 0, 0 }, new float[] { 0, 0, 0, 1 }), 1e-6);
		// an outcome of probability 0 adds nothing
		assertEquals(Math.log(2), EntropyCalculator.calculateEntropy(new ArrayList<Double>(List.of(1.0, 0.0, 1.0))), 1e-12);
		assertEquals(Math.log10(2), MathTools.calculateEntropyWithList(new ArrayList<Double>(List.of(1.0, 0.0, 1.0))), 1e-12);
	}

	@Test
	public void threadSafeMapTakesPutsWhileItsKeysAreRead() {
		ThreadSafeHashMap<Integer, String> map = new ThreadSafeHashMap<Integer, String>();
		map.put(1, "a");
		map.put(2, "b");
		// Putting new keys while iterating keySet must not throw, and the puts stay visible
		// afterwards.
		for (Integer key : map.keySet()) {
			map.put(key + 10, "c");
		}
		assertTrue(map.contains(11));
	}

	@Test
	public void phraseToolsFindTheContiguousCoveredSpans() {
		// A null vocabulary with raw word IDs suffices, since only the IDs are compared.
		Phrase sentence = new BasicPhrase(null, 1, 2, 3, 4, 5, 6, 7, 8, 9);
		List<Phrase> phrases = List.of(new BasicPhrase(null, 3, 4), new BasicPhrase(null, 6, 7, 8, 9), new BasicPhrase(null, 1, 2, 3));

		assertEquals(Set.of(new BasicPhrase(null, 1, 2, 3, 4), new BasicPhrase(null, 6, 7, 8, 9)),
				PhraseTools.getAllContignousPhrase(sentence, phrases));
		// When the phrases form more than one span, the single-span lookup returns null.
		assertNull(PhraseTools.getContignousPhrase(sentence, phrases));
		assertEquals(new BasicPhrase(null, 1, 2, 3, 4), PhraseTools.getContignousPhrase(sentence, List.of(phrases.get(0), phrases.get(2))));
	}
}
