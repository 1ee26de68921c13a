/*
 * Checks that compiled corpus data survive a trip through files. In the first test, corpus files
 * compiled under the giza settings load back under the sba settings. In the second, binary files
 * written with writeExternal load back through DataSupport and through CorpusLoader. Each time,
 * the vocabularies, corpus arrays and suffix arrays must match entry by entry. The tests also read
 * alignment lines for chosen sentences, and check that construction fails with IOException when
 * the needed files cannot be read.
 */
package nlp.datatypes.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nlp.ExampleData;
import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.vocab.Vocabulary;

public class CorpusFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void compiledTextFilesLoadBackToTheSameCorpus() throws Exception {
		ExampleData data = new ExampleData(folder.getRoot());
		// Must come first: the sba settings on the next line throw IOException when no such files
		// have been written yet, as the last test shows.
		Support compiled = new Support(new Configuration(data.config("giza.properties")));
		Support loaded = new Support(new Configuration(data.config("sba.properties")));

		assertSameData(compiled.sourceVocab, compiled.sourceCA, compiled.sourceSA, loaded.sourceVocab, loaded.sourceCA, loaded.sourceSA);
		assertSameData(compiled.targetVocab, compiled.targetCA, compiled.targetSA, loaded.targetVocab, loaded.targetCA, loaded.targetSA);
		// A count over the loaded data shows that the suffix array answers queries, not only that
		// its arrays are equal.
		assertEquals(5, loaded.sourceSA.getCount(new BasicPhrase("le chat", loaded.sourceVocab)));
	}

	@Test
	public void binaryFilesLoadBackWithDataSupportAndCorpusLoader() throws Exception {
		ExampleData data = new ExampleData(folder.getRoot());
		String source = data.path("corpus.fr");
		String target = data.path("corpus.en");
		// Built with true before any binary file exists, this constructor works from the raw
		// corpus files alone.
		DataSupport compiled = new DataSupport(source, target, true);
		// The two-argument DataSupport below fails without these .vcb, .cpa and .rsfa files, as
		// the last test shows.
		write(compiled.sourceVocab, source + ".vcb");
		write(compiled.sourceCA, source + ".cpa");
		write(compiled.sourceSA, source + ".rsfa");
		write(compiled.targetVocab, target + ".vcb");
		write(compiled.targetCA, target + ".cpa");
		write(compiled.targetSA, target + ".rsfa");

		DataSupport loaded = new DataSupport(source, target);
		assertSameData(compiled.sourceVocab, compiled.sourceCA, compiled.sourceSA, loaded.sourceVocab, loaded.sourceCA, loaded.sourceSA);
		assertSameData(compiled.targetVocab, compiled.targetCA, compiled.targetSA, loaded.targetVocab, loaded.targetCA, loaded.targetSA);

		DataSupport aligned = new DataSupport(source, target, data.path("corpus.fr-en.align"));
		// Sentence ids count from 0, and the links print sorted by source index, then by target
		// index.
		assertEquals("0-0 1-2 2-1 3-3 4-4", aligned.grids.getAlignGrid(2).toString());
		assertEquals("0-0 1-1 2-2 4-3 5-4", aligned.grids.getAlignGrid(35).toString());

		// compileCorpus=false and usegiza=false override the shipped giza settings for the loader;
		// support is still built with the shipped ones.
		Configuration config = new Configuration(data.config("giza.properties", "compileCorpus=false", "usegiza=false"));
		Support support = new Support(new Configuration(data.config("giza.properties")));
		new CorpusLoader(config, support, true).call();
		new CorpusLoader(config, support, false).call();
		// Only the target side is compared after the two loader calls.
		assertSameData(compiled.targetVocab, compiled.targetCA, compiled.targetSA, support.targetVocab, support.targetCA, support.targetSA);
		assertEquals(2, support.targetSA.getCount(new BasicPhrase("the black cat", support.targetVocab)));
	}

	@Test
	public void corpusFilesThatCannotBeReadFailTheConstruction() throws Exception {
		ExampleData data = new ExampleData(folder.getRoot());
		// no -txt or binary files are written yet, and corpus "none" does not exist
		assertThrows(IOException.class, () -> new Support(new Configuration(data.config("sba.properties"))));
		assertThrows(IOException.class, () -> new Support(new Configuration(data.config("giza.properties", "corpusName=none"))));
		assertThrows(IOException.class, () -> new DataSupport(data.path("corpus.fr"), data.path("corpus.en")));
		assertThrows(IOException.class, () -> new DataSupport(data.path("corpus.fr"), data.path("corpus.en"), data.path("corpus.fr-en.align")));
	}

	/**
	 * Calls writeExternal directly rather than writeObject, so no class descriptor comes before
	 * the data and a matching readExternal can read it straight from an ObjectInputStream.
	 */
	private static void write(java.io.Externalizable data, String file) throws Exception {
		try (ObjectOutput out = new ObjectOutputStream(new FileOutputStream(file))) {
			data.writeExternal(out);
		}
	}

	/**
	 * Compares two builds of the same corpus: the word lists and each word's id, then for every
	 * index the corpus word id and the suffix, LCP and sentence id of the suffix array.
	 */
	private static void assertSameData(Vocabulary vocab, CorpusArray corpus, SuffixArray suffixes, Vocabulary otherVocab,
			CorpusArray otherCorpus, SuffixArray otherSuffixes) {
		assertEquals(vocab.getAllWords(), otherVocab.getAllWords());
		for (String word : vocab.getAllWords()) {
			assertEquals(word, vocab.getID(word), otherVocab.getID(word));
		}
		assertEquals(corpus.size(), otherCorpus.size());
		assertEquals(corpus.getSentenceCount(), otherCorpus.getSentenceCount());
		for (int i = 0; i < corpus.size(); i++) {
			assertEquals(corpus.getWordId(i), otherCorpus.getWordId(i));
			assertEquals(suffixes.getSuffix(i), otherSuffixes.getSuffix(i));
			assertEquals(suffixes.getLcp(i), otherSuffixes.getLcp(i));
			assertEquals(suffixes.getSentenceId(i), otherSuffixes.getSentenceId(i));
		}
		// The bound is <= on purpose: an id equal to the sentence count asks for the corpus end,
		// so the final boundary is compared too.
		for (int id = 0; id <= corpus.getSentenceCount(); id++) {
			assertEquals(corpus.getSentencePosition(id), otherCorpus.getSentencePosition(id));
		}
	}
}
