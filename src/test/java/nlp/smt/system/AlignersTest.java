/*
 * Writes a three-sentence French-English bitext before each test. The texts are then aligned in
 * two ways: with SBACorpusAligner in its one-pass and split-step modes, and with
 * SubSententialAlignmentExtraction from a hand-written association table. Each output must have
 * one alignment line per sentence pair, with every link index inside that pair's lengths.
 */
package nlp.smt.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nlp.ExampleData;
import nlp.smt.sba.SubSententialAlignmentExtraction;

public class AlignersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ExampleData data;
	private String sourceText;
	private String targetText;

	@Before
	public void writeBitext() throws Exception {
		data = new ExampleData(folder.getRoot());
		sourceText = data.write("text.fr", "le chat noir dort .", "la maison est grande .", "je vois la mer .");
		targetText = data.write("text.en", "the black cat sleeps .", "the house is big .", "i see the sea .");
	}

	@Test
	public void corpusAlignerWritesOneAlignmentPerSentencePair() throws Exception {
		// Arguments shared by every run; the later calls append only the output name and the mode
		// flags.
		String[] corpus = { "-s", data.path("corpus.fr"), "-t", data.path("corpus.en"), "-si", sourceText, "-ti", targetText };
		SBACorpusAligner.main(concat(corpus, "-o", data.path("both"), "-outputpcs", "-th", "2"));
		assertAlignments(data.lines("both.ali"));
		assertFalse(data.lines("both.pcs").isEmpty());

		// With -step1 only the count file is written and no alignment file exists; the -step2 run
		// then reads that first.pcs through -pt to produce the alignments.
		SBACorpusAligner.main(concat(corpus, "-o", data.path("first"), "-step1", "-outputpcs"));
		assertFalse(new File(data.path("first.ali")).exists());
		SBACorpusAligner.main(concat(corpus, "-o", data.path("second"), "-step2", "-pt", data.path("first.pcs"), "-no-norm"));
		assertAlignments(data.lines("second.ali"));
	}

	@Test
	public void subSententialAlignmentFromAnAssociationTable() throws Exception {
		String table = data.write("table.pcs", "le ||| the ||| 5.0", "la ||| the ||| 3.0", "chat ||| cat ||| 3.0",
				"noir ||| black ||| 2.0", "chat noir ||| black cat ||| 2.0", "maison ||| house ||| 4.0",
				"est ||| is ||| 4.0", "grande ||| big ||| 2.0", "je ||| i ||| 3.0", "vois ||| see ||| 1.0",
				"mer ||| sea ||| 1.0", ". ||| . ||| 9.0");
		SubSententialAlignmentExtraction.main(new String[] { "-s", sourceText, "-t", targetText, "-i", table, "-o", data.path("sub") });

		List<String> alignments = data.lines("sub.ali");
		assertAlignments(alignments);
		// The table has an entry for each word pair of the second sentence pair, whose words are
		// in the same order, so every link falls on the diagonal.
		assertEquals("0-0 1-1 2-2 3-3 4-4", alignments.get(1).trim());
	}

	private void assertAlignments(List<String> alignments) throws Exception {
		List<String> source = data.lines("text.fr");
		List<String> target = data.lines("text.en");
		assertEquals(source.size(), alignments.size());
		for (int i = 0; i < alignments.size(); i++) {
			// The alignment line is passed as the failure message so a failing link shows its
			// whole line.
			PhraseTableBuildersTest.assertLinksInside(alignments.get(i), alignments.get(i), source.get(i).split(" ").length,
					target.get(i).split(" ").length);
		}
	}

	/**
	 * Returns a new array with first's elements followed by rest's, leaving the shared argument
	 * array unchanged between runs.
	 */
	private static String[] concat(String[] first, String... rest) {
		String[] all = new String[first.length + rest.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(rest, 0, all, first.length, rest.length);
		return all;
	}
}
