/*
 * Runs each phrase-table building system end to end on the example corpus and checks the tables
 * they write. Most lines are "source ||| target ||| scores ||| links ||| counts"; the
 * sentence-level outputs start each line with the input sentence number instead. The static
 * helpers entry, sources, assertTableHolds and assertLinksInside are also used by AlignersTest.
 * They parse these lines by splitting on " ||| " and check that the scores are finite and the
 * links lie inside the phrase pair.
 */
package nlp.smt.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nlp.ExampleData;
import nlp.datatypes.alignment.AlignGrid;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.smt.translationExtractor.EntryExtractor;

public class PhraseTableBuildersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ExampleData data;

	@Before
	public void copyExamples() throws Exception {
		data = new ExampleData(folder.getRoot());
	}

	@Test
	public void onTheFlySystemWritesATablePairForTheInput() throws Exception {
		OntheflySMTSystem.main(new String[] { "-c", data.config("giza.properties"), "-i", data.path("input.fr") });

		List<String> pt = data.lines("input.fr.moses-pt");
		// The words of "chat noir" are swapped in "black cat", hence the crossed links 0-1 1-0.
		assertEquals("chat noir ||| black cat ||| 1.0 1.0 1.0 1.0 2.718 ||| 0-1 1-0 ||| 2 2 2", entry(pt, "chat noir", "black cat"));
		// The third and fourth scores, 0.75, equal the 6 of 8 ratio shown by the counts "8 6 6".
		assertEquals("mange ||| eats ||| 1.0 1.0 0.75 0.75 2.718 ||| 0-0 ||| 8 6 6", entry(pt, "mange", "eats"));
		// An input word with no translation gets no entry at all.
		assertFalse(sources(pt).contains("buvons"));
		assertNotNull(entry(data.lines("input.fr.moses-ot"), "chat noir", "black cat"));
	}

	@Test
	public void memorySafeSystemWritesOneTablePairForAllInputs() throws Exception {
		String second = data.write("second.fr", "il lit un livre .");
		// Both inputs follow a single -i, and the one output name "all" gives a single table pair
		// under system/.
		OntheflySMTSystemMemorySafe.main(new String[] { "-c", data.config("giza.properties"), "-i", data.path("input.fr"), second, "-o", "all" });

		List<String> pt = data.lines("system/all.moses-pt");
		// The links 0-0 1-2 2-1 record the swap of "maison blanche" into "white house".
		assertTrue(entry(pt, "la maison blanche", "the white house").endsWith(" ||| 0-0 1-2 2-1 ||| 2 2 2"));
		assertNotNull(entry(pt, "il lit", "he reads"));
		// The reordering table has exactly one line per phrase-table line.
		assertEquals(pt.size(), data.lines("system/all.moses-ot").size());
	}

	@Test
	public void oovSystemTakesEachLineAsOnePhrase() throws Exception {
		String phrases = data.write("phrases.fr", "le chat noir", "la maison", "chat rouge");
		OntheflySMTSystemOOV.main(new String[] { "-c", data.config("giza.properties"), "-i", phrases });

		List<String> pt = data.lines("phrases.fr.moses-pt");
		// "chat rouge" has no translation, so only the other two lines become sources.
		assertEquals(Set.of("le chat noir", "la maison"), sources(pt));
		assertTrue(entry(pt, "le chat noir", "the black cat").contains(" ||| 0-0 1-2 2-1 ||| "));
	}

	@Test
	public void samplingBasedSystemAlignsOnDemandAndReusesItsCaches() throws Exception {
		// The extra key=value strings are settings added to the copied config.
		String config = data.config("sba.properties", "compileCorpus=true", "writeCompiledCorpus=true");
		SBSMTSystem.main(new String[] { "-c", config, "-i", data.path("input.fr"), "-o", "tag" });

		List<String> pt = data.lines("input.fr.tag.pt");
		assertTableHolds(pt, data.lines("input.fr"));
		assertTrue(sources(pt).contains("chat"));
		assertEquals(pt.size(), data.lines("input.fr.tag.ot").size());
		List<String> alignments = data.lines("system/tag.sba-at");
		// "." is in every sentence, so every sentence pair was sampled and aligned
		assertEquals(40, alignments.size());
		assertCorpusAlignments(alignments);
		assertFalse(data.lines("system/tag.pcs").isEmpty());

		// The second run is handed the first run's phrase-count and alignment files as its caches.
		String cached = data.config("sba.properties", "sbaPhraseCountFile=" + data.path("system/tag.pcs"),
				"alignFileName=system/tag.sba-at", "sbabiasedsampling=true");
		SBSMTSystem.main(new String[] { "-c", cached, "-i", data.path("input.fr"), "-o", "again" });
		// nothing is left to align, so the caches come back as they were read
		assertEquals(new HashSet<String>(alignments), new HashSet<String>(data.lines("system/again.sba-at")));
		assertEquals(new HashSet<String>(data.lines("system/tag.pcs")), new HashSet<String>(data.lines("system/again.pcs")));
		assertTableHolds(data.lines("input.fr.again.pt"), data.lines("input.fr"));
	}

	@Test
	public void samplingBasedOovSystemAlignsOnlyTheSentencesOfItsPhrases() throws Exception {
		String phrases = data.write("phrases.fr", "le chat noir", "la maison", "chat rouge");
		String config = data.config("sba.properties", "compileCorpus=true");
		SBSMTSystemOOV.main(new String[] { "-c", config, "-i", phrases, "-o", "oov" });

		// The output may hold fewer sources than the two phrases, but never a third one.
		assertTrue(Set.of("le chat noir", "la maison").containsAll(sources(data.lines("phrases.fr.oov.pt"))));
		Set<String> aligned = new TreeSet<String>();
		for (String line : data.lines("system/oov.sba-at")) {
			// The first field of each cached alignment line is the corpus sentence number.
			aligned.add(line.split(" \\|\\|\\| ")[0]);
		}
		assertEquals(new TreeSet<String>(Set.of("2", "31", "4", "5", "20", "23")), aligned);
	}

	@Test
	public void demoSystemWritesTheTablesOfOneInput() throws Exception {
		String config = data.config("sba.properties", "compileCorpus=true");
		DemoSystem.main(new String[] { "-c", config, "-i", data.path("input.fr"), "-o", "demo" });

		assertTableHolds(data.lines("input.fr.demo.pt"), data.lines("input.fr"));
		assertFalse(data.lines("input.fr.demo.ot").isEmpty());
		assertCorpusAlignments(data.lines("system/demo.sba-at"));
	}

	@Test
	public void sentenceLevelSystemNumbersEachTranslationWithItsInputSentence() throws Exception {
		SentenceLevelOnTheFlySMTSystem.main(new String[] { "-c", data.config("giza.properties"), "-i", data.path("input.fr"), "-s", "sent" });

		// With -s the output goes to system/<input file name>/sent.pt, and each line starts with
		// the number of its input sentence.
		List<String> lines = data.lines("system/input.fr/sent.pt");
		assertTrue(lines.contains("0 ||| le chat noir ||| the black cat ||| "));
		assertTrue(lines.contains("1 ||| la maison blanche ||| the white house ||| "));
		assertTrue(lines.contains("3 ||| vin rouge ||| red wine ||| "));
		Set<String> numbers = new TreeSet<String>();
		for (String line : lines) {
			numbers.add(line.split(" \\|\\|\\| ")[0]);
		}
		// Every one of the four input sentences, numbered 0 to 3, yields at least one entry.
		assertEquals(new TreeSet<String>(Set.of("0", "1", "2", "3")), numbers);
	}

	@Test
	public void entryExtractorListsTheCorpusPositionsOfEachTranslation() throws Exception {
		EntryExtractor.main(new String[] { "-c", data.config("giza.properties"), "-i", data.path("input.fr"), "-s", "entries" });

		List<String> lines = data.lines("system/input.fr/entries.moses");
		String entry = entry(lines, "0 ||| le chat noir", "the black cat");
		// The fourth field lists "corpus sentence:input sentence" pairs, whose second number
		// matches the leading input number, 0 here and 3 for "vin rouge".
		assertEquals(Set.of("2:0", "31:0"), Set.of(entry.split(" \\|\\|\\| ")[3].trim().split(" ")));
		assertTrue(entry(lines, "3 ||| vin rouge", "red wine").contains("18:3"));
	}

	@Test
	public void weightedSamplingPrefersWeightedSentences() throws Exception {
		// sampleSize=1 lets only one occurrence of "le" be sampled, so the weight decides which
		// sentence supplies all the translations.
		Configuration config = new Configuration(data.config("giza.properties", "sampleSize=1"));
		Support support = new Support(config);
		Phrase phrase = new BasicPhrase("le", support.sourceVocab);
		phrase.setBounds(support.sourceSA.findAllInstanceOfPhrase(phrase));
		Map<Integer, Double> weights = new HashMap<Integer, Double>();
		// "les oiseaux chantent le matin" / "the birds sing in the morning": "in" is unaligned
		weights.put(36, 1.0);
		WeightedSamplingExtractor extractor = new WeightedSamplingExtractor(config, support);
		extractor.setup(phrase, weights);

		Set<String> targets = new TreeSet<String>();
		for (Phrase target : extractor.call().translations.keySet()) {
			targets.add(target.toString());
		}
		// Because "in" is unaligned, the extracted target "the" can be extended to "in the", so
		// both come from the single weighted sentence.
		assertEquals(new TreeSet<String>(Set.of("the", "in the")), targets);
	}

	@Test
	public void lexicalWeightsWithADefaultTakeItForAMissingNullEntry() throws Exception {
		Configuration config = new Configuration(data.config("giza.properties"));
		Support support = new Support(config);
		// "je ne mange pas de pain ." / "i do not eat bread .": "de" and "do" are unaligned
		Phrase phrase = new BasicPhrase("je ne mange pas de pain", support.sourceVocab);
		phrase.setBounds(support.sourceSA.findAllInstanceOfPhrase(phrase));
		RandomSamplingExtractor extractor = new RandomSamplingExtractor(config, support, true);
		extractor.setup(phrase);
		TranslationTable table = extractor.call();
		Phrase target = new BasicPhrase("i do not eat bread", support.targetVocab);
		AlignGrid align = table.getTranslation(target).getAlignment();
		int sourceNull = support.sourceVocab.NULL_WORD_ID;
		int targetNull = support.targetVocab.NULL_WORD_ID;

		// Dividing by the NULL word's probability removes the factor the unaligned "do"
		// contributes. If the weighting is x * p, this leaves x.
		double direct = table.getLexicalWeighting(target, align, 0.5)
				/ support.wordTradS2T.get(sourceNull).get(support.targetVocab.getID("do"));
		double inverse = table.getInverseLexicalWeighting(target, align, 0.5)
				/ support.wordTradT2S.get(targetNull).get(support.sourceVocab.getID("de"));
		// With the NULL rows removed, the default 0.5 must replace that factor, giving x * 0.5.
		support.wordTradS2T.remove(sourceNull);
		support.wordTradT2S.remove(targetNull);
		assertEquals(direct * 0.5, table.getLexicalWeighting(target, align, 0.5), 1e-12);
		assertEquals(inverse * 0.5, table.getInverseLexicalWeighting(target, align, 0.5), 1e-12);
	}

	/** The line of the table for that pair. */
	static String entry(List<String> table, String source, String target) {
		for (String line : table) {
			if (line.startsWith(source + " ||| " + target + " ||| ")) {
				return line;
			}
		}
		throw new AssertionError("no entry " + source + " ||| " + target);
	}

	static Set<String> sources(List<String> table) {
		Set<String> sources = new HashSet<String>();
		for (String line : table) {
			sources.add(line.split(" \\|\\|\\| ")[0]);
		}
		return sources;
	}

	/** Every entry is a phrase of the input, with finite scores and links inside the phrase pair. */
	static void assertTableHolds(List<String> table, List<String> input) {
		assertFalse(table.isEmpty());
		for (String line : table) {
			String[] fields = line.split(" \\|\\|\\| ");
			assertTrue(line, input.stream().anyMatch(sentence -> (" " + sentence + " ").contains(" " + fields[0] + " ")));
			for (String score : fields[2].split(" ")) {
				assertTrue(line, Double.isFinite(Double.parseDouble(score)));
			}
			assertLinksInside(line, fields[3], fields[0].split(" ").length, fields[1].split(" ").length);
		}
	}

	/** "id ||| links" lines, each link inside its sentence pair of the example corpus. */
	private void assertCorpusAlignments(List<String> alignments) throws Exception {
		List<String> source = data.lines("corpus.fr");
		List<String> target = data.lines("corpus.en");
		for (String line : alignments) {
			// The -1 limit keeps an empty links field, so a sentence pair with no links still has
			// fields[1].
			String[] fields = line.split(" \\|\\|\\| ", -1);
			int id = Integer.parseInt(fields[0]);
			assertLinksInside(line, fields[1], source.get(id).split(" ").length, target.get(id).split(" ").length);
		}
	}

	/**
	 * Only upper bounds are checked. Empty strings left by an empty or space-padded links field
	 * are skipped.
	 */
	static void assertLinksInside(String line, String links, int sourceLength, int targetLength) {
		for (String link : links.trim().split(" ")) {
			if (link.isEmpty()) {
				continue;
			}
			String[] ij = link.split("-");
			assertTrue(line, Integer.parseInt(ij[0]) < sourceLength);
			assertTrue(line, Integer.parseInt(ij[1]) < targetLength);
		}
	}
}
