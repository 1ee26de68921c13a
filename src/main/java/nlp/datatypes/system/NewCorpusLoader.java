/*
 * Loads one side of a previously compiled corpus from three binary files and stores the results in
 * the matching source or target fields of a shared DataSupport. As a Callable it can run on an
 * executor. call reads the vocabulary first, then the corpus array built over that vocabulary,
 * then the suffix array built over that corpus array, so each step depends on the object set by
 * the one before. The returned string is only a completion message.
 */
package nlp.datatypes.system;

import java.io.ObjectInput;
import java.util.concurrent.Callable;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.BinaryIn;

/**
 * corpusname is the common path prefix of the three files, and issource picks whether the source
 * or the target fields of support are filled.
 */
public class NewCorpusLoader implements Callable<String> {

	String corpusname;
	DataSupport support;
	boolean issource;

	public NewCorpusLoader(String corpusname, DataSupport support,
			boolean issource) {
		this.corpusname = corpusname;
		this.support = support;
		this.issource = issource;
	}

	@Override
	public String call() throws Exception {

		// The two branches differ only in the fields they write; for corpusname "data/train.fr"
		// they read data/train.fr.vcb, data/train.fr.cpa and data/train.fr.rsfa, in that order.
		if (issource) {
			{ // Loading vocabulary
				String binaryVocabFilename = corpusname + ".vcb";
				ObjectInput vocabIn = new BinaryIn<Vocabulary>(
						binaryVocabFilename, Vocabulary.class);
				support.sourceVocab = new Vocabulary();
				System.err
						.println("Reading binary vocabulary from disk at "
								+ binaryVocabFilename);
				support.sourceVocab.readExternal(vocabIn);
				vocabIn.close();
			}
			{ // Loading corpus
				String binaryCorpusFilename = corpusname + ".cpa";
				ObjectInput corpusIn = new BinaryIn<CorpusArray>(
						binaryCorpusFilename, CorpusArray.class);
				// The empty CorpusArray is tied to the vocabulary just read before readExternal
				// fills it, so the vocabulary must be loaded first.
				support.sourceCA = new CorpusArray(support.sourceVocab);
				System.err
						.println("Reading binary corpus from disk at "
								+ binaryCorpusFilename);
				support.sourceCA.readExternal(corpusIn);
				corpusIn.close();
			}
			{// Loading suffix array
				String binarySuffixesFilename = corpusname + ".rsfa";
				ObjectInput sAIn = new BinaryIn<SuffixArray>(
						binarySuffixesFilename, SuffixArray.class);
				// The suffix array is constructed over the loaded corpus array before its contents
				// are read from the .rsfa file.
				support.sourceSA = new SuffixArray(support.sourceCA, false);
				System.err
						.println("Reading binary suffix array from disk at "
								+ binarySuffixesFilename);
				support.sourceSA.readExternal(sAIn);
				sAIn.close();
			}
		} else {
			{ // Loading vocabulary
				String binaryVocabFilename = corpusname + ".vcb";
				ObjectInput vocabIn = new BinaryIn<Vocabulary>(
						binaryVocabFilename, Vocabulary.class);
				support.targetVocab = new Vocabulary();
				System.err
						.println("Reading binary vocabulary from disk at "
								+ binaryVocabFilename);
				support.targetVocab.readExternal(vocabIn);
				vocabIn.close();
			}
			{ // Loading corpus
				String binaryCorpusFilename = corpusname + ".cpa";
				ObjectInput corpusIn = new BinaryIn<CorpusArray>(
						binaryCorpusFilename, CorpusArray.class);
				support.targetCA = new CorpusArray(support.targetVocab);
				System.err
						.println("Reading binary corpus from disk at "
								+ binaryCorpusFilename);
				support.targetCA.readExternal(corpusIn);
				corpusIn.close();
			}
			{// Loading suffix array
				String binarySuffixesFilename = corpusname + ".rsfa";
				ObjectInput sAIn = new BinaryIn<SuffixArray>(
						binarySuffixesFilename, SuffixArray.class);
				support.targetSA = new SuffixArray(support.targetCA, false);
				System.err
						.println("Reading binary suffix array from disk at "
								+ binarySuffixesFilename);
				support.targetSA.readExternal(sAIn);
				sAIn.close();
			}
		}
		return corpusname + " load finished.";
	}

	public static void main(String[] args) {
	}

}
