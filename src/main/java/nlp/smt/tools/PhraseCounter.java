/*
 * Counts, for each input text, how many distinct word sequences of each length occur both in that
 * text and in a source corpus loaded from disk. main fills the public fields from the command
 * line, loadcorpus reads the vocabulary, corpus array and suffix array, and process then queries
 * them. process prints one line per input file whose k-th number is the count of distinct found
 * phrases with k words.
 */
package nlp.smt.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.LineReader;

public class PhraseCounter {

	public Vocabulary sourceVocab;

	public CorpusArray sourceCA;

	public SuffixArray sourceSA;

	public String corpusName;

	public String sourceLang;

	/**
	 * Longest phrase length taken from each line and the size of the per-length count array; it
	 * stays 0 when "-m" is not given.
	 */
	public int maxLength;

	public void process(List<String> inputtexts) throws IOException {
		for (String inputtext : inputtexts) {
			System.out.println("Processing " + inputtext);
			LineReader lr = new LineReader(inputtext);

			// Built anew for each input file, so the counts are per file; it also lets a phrase
			// repeated within the file skip the suffix array lookup.
			Set<Phrase> phraseset = new HashSet<Phrase>();
			for (String line : lr) {
				Phrase linePhrase = new BasicPhrase(line, sourceVocab);
				List<Phrase> phrases = linePhrase.getSubPhrases(maxLength);
				for (Phrase sourcePhrase : phrases) {
					if (phraseset.contains(sourcePhrase)) {
						continue;
					}
					int[] bounds = sourceSA.findAllInstanceOfPhrase(sourcePhrase);
					// A negative bound marks a phrase absent from the corpus; such a phrase is not
					// added to the set, so it is looked up again if it recurs.
					if (bounds[0] >= 0 && bounds[1] >= 0) {
						sourcePhrase.setBounds(bounds);
						phraseset.add(sourcePhrase);
					}
				}
			}
			lr.close();
			int[] counts = new int[maxLength];
			for (Phrase p : phraseset) {
				// The index assumes sizes from 1 to maxLength, e.g. a two-word phrase increments
				// counts[1].
				counts[p.size() - 1]++;
			}
			for (int c : counts) {
				System.out.print(c + " ");
			}
			System.out.println();
		}
	}

	/**
	 * Reads three files named corpusName plus a fixed suffix; the order matters since the corpus
	 * array is built on the vocabulary and the suffix array on the corpus array.
	 */
	private void loadcorpus() throws IOException {
		LineReader in;

		// source vocab
		String sourcebinaryVocabFilename = corpusName + ".vcb-txt";
		in = new LineReader(sourcebinaryVocabFilename);
		sourceVocab = new Vocabulary();
		System.err.println("Reading source vocabulary from disk at " + sourcebinaryVocabFilename);
		sourceVocab.readExternalText(in);

		in.close();

		// source corpus array
		String sourcebinaryCorpusFilename = corpusName + ".cpa-txt";
		in = new LineReader(sourcebinaryCorpusFilename);
		sourceCA = new CorpusArray(sourceVocab);

		System.err.println("Reading source corpus from disk at " + sourcebinaryCorpusFilename);
		sourceCA.readExternalText(in);
		in.close();

		// source suffix array
		String sourcebinarySuffixesFilename = corpusName + ".rsfa-txt";
		in = new LineReader(sourcebinarySuffixesFilename);
		sourceSA = new SuffixArray(sourceCA, false);
		System.err.println("Reading source suffix array from disk at " + sourcebinarySuffixesFilename);
		sourceSA.readExternalText(in);
		in.close();
	}

	public static void main(String[] args) throws IOException {

		String usage = "Usage: PhraseCounter.jar -c corpusName -i InputTextList (seperate with whitespace) -m maxLength";
		if (args.length < 2) {
			System.err.println(usage);
			System.exit(0);
		}

		PhraseCounter sys = new PhraseCounter();
		List<String> inputFileList = new ArrayList<String>();
		// Options match case-insensitively and unknown arguments are skipped; "-i" takes every
		// following argument up to the next one starting with "-".
		for (int i = 0; i < args.length; ++i) {
			if (args[i].equalsIgnoreCase("-c")) {
				if (i + 1 < args.length) {
					sys.corpusName = args[++i];
				}
			}

			else if (args[i].equalsIgnoreCase("-i")) {
				while (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					inputFileList.add(args[++i]);
				}
				if (inputFileList.isEmpty()) {
					System.err.println("[ERROR] No input file specified after \"-i\"!");
					System.err.println(usage);
					System.exit(0);
				}
			} else if (args[i].equalsIgnoreCase("-m")) {
				if (i + 1 < args.length) {
					sys.maxLength = Integer.valueOf(args[++i]);
				}
			}
		}
		sys.loadcorpus();
		sys.process(inputFileList);
	}
}
