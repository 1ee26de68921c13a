/*
 * Reads a source vocabulary, corpus array and suffix array from text files, then splits the
 * n-grams of an input text into those the suffix array finds and those it does not. main sets
 * corpusName, sourceLang and ngram, then calls loadcorpus and process in that order, since process
 * needs sourceVocab and sourceSA. Each group of n-grams is written to its own UTF-8 file beside
 * the input.
 */
package nlp.smt.tools;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.LineReader;

/**
 * Splits the n-grams of an input text into those found in the source corpus
 * and those that are not
 * 
 * 
 */
public class OOVExtractor
{

	/**
	 * the source vocabulary
	 */
	public Vocabulary sourceVocab;

	/**
	 * the source corpus
	 */
	public CorpusArray sourceCA;

	public SuffixArray sourceSA;

	public String sourceLang, corpusName;

	public int ngram;

	public void process(String inputtext) throws IOException
	{
		LineReader lr = new LineReader(inputtext);
		Set<Phrase> oov = new HashSet<Phrase>();
		Set<Phrase> itv = new HashSet<Phrase>();
		for (String line : lr)
		{
			Phrase linePhrase = new BasicPhrase(line, sourceVocab);

			// extract the n-gram sub-phrases of the line
			List<Phrase> phrases = linePhrase.getSameLengthSubPhrases(ngram);

			for (Phrase sourcePhrase : phrases)
			{
				// An n-gram equal to one already stored in either set is not looked up again.
				if (!oov.contains(sourcePhrase) && !itv.contains(sourcePhrase))
				{
					int[] bounds = sourceSA.findAllInstanceOfPhrase(sourcePhrase);
					// A negative value in either bound counts as no occurrence in the corpus.
					if (bounds[0] < 0 || bounds[1] < 0)
						oov.add(sourcePhrase);
					else
					{
						// The found range is stored on the phrase before it goes into the
						// in-vocabulary set.
						sourcePhrase.setBounds(bounds);
						itv.add(sourcePhrase);
					}
				}
			}
		}

		lr.close();

		// For input "test.txt" and ngram 3 the outputs are "test.txt.3-gram.oov" and
		// "test.txt.3-gram.itv", each in HashSet iteration order.
		PrintStream outoov = new PrintStream(inputtext + "." + ngram
				+ "-gram.oov", "UTF-8"), outitv = new PrintStream(inputtext + "." + ngram
				+ "-gram.itv", "UTF-8");
		for (Phrase phrase : oov)
			outoov.println(phrase.toString());
		outoov.close();
		for (Phrase phrase : itv)
			outitv.println(phrase.toString());
		outitv.close();
	}

	private void loadcorpus() throws IOException
	{

		String sourcebinaryVocabFilename = this.corpusName + "." + this.sourceLang
				+ ".vcb-txt";

		// read source vocabulary from text file
		LineReader sourceVocabIn = new LineReader(sourcebinaryVocabFilename);
		this.sourceVocab = new Vocabulary();
		System.err.println("Reading source vocabulary from disk at "
				+ sourcebinaryVocabFilename);
		this.sourceVocab.readExternalText(sourceVocabIn);

		// close input
		sourceVocabIn.close();

		String sourcebinaryCorpusFilename = this.corpusName + "." + this.sourceLang
				+ ".cpa-txt";

		// read source corpus from text file
		LineReader sourceCorpusIn = new LineReader(sourcebinaryCorpusFilename);
		// The corpus array is built on the vocabulary just read, so the vocabulary must load
		// first.
		this.sourceCA = new CorpusArray(this.sourceVocab);
		System.err.println("Reading source corpus from disk at "
				+ sourcebinaryCorpusFilename);
		this.sourceCA.readExternalText(sourceCorpusIn);

		// Close input
		sourceCorpusIn.close();

		String sourcebinarySuffixesFilename = this.corpusName + "." + this.sourceLang
				+ ".rsfa-txt";

		// read source suffix array from text file
		LineReader sourceSAIn = new LineReader(
				sourcebinarySuffixesFilename);
		// The suffix array wraps the corpus array, so it must load last.
		this.sourceSA = new SuffixArray(this.sourceCA, false);
		System.err.println("Reading source suffix array from disk at "
				+ sourcebinarySuffixesFilename);
		this.sourceSA.readExternalText(sourceSAIn);

		// close the stream
		sourceSAIn.close();
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 4)
		{
			System.err.println("OOVExtractor corpusname sourceLang inputtext ngram");
			System.exit(0);
		}
		OOVExtractor sys = new OOVExtractor();
		sys.corpusName = args[0];
		sys.sourceLang = args[1];
		// A non-numeric fourth argument makes Integer.valueOf throw NumberFormatException before
		// any file is read.
		sys.ngram = Integer.valueOf(args[3]);
		sys.loadcorpus();
		sys.process(args[2]);
	}
}
