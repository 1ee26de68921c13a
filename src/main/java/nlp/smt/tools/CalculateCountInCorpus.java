/*
 * Computes sentence-level co-occurrence counts for phrase pairs against a single parallel corpus.
 * main fills in the public fields, then loadcorpus reads the vocabularies, corpus arrays and
 * suffix arrays; it has to run first, because process needs the vocabularies to build Phrase keys.
 * process can reuse results from an optional "<table>.base" file, which it keeps in the base map.
 * For every other pair it writes "sourceSents jointSents targetSents" to
 * "<table>.<outputIndicator>.counts", one line per phrase-table line.
 */
package nlp.smt.tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.LineReader;

public class CalculateCountInCorpus
{
	public Vocabulary sourceVocab;
	public Vocabulary targetVocab;
	public CorpusArray sourceCA;
	public CorpusArray targetCA;
	public SuffixArray sourceSA;
	public SuffixArray targetSA;
	public String corpusName;
	public String sourceLang;
	public String targetLang;
	public String outputIndicator;
	public boolean verbose = false;
	/**
	 * Cache keyed by source phrase, then by target phrase, holding the finished output text for
	 * that pair as read from the .base file.
	 */
	public Map<Phrase, Map<Phrase, String>> base = new HashMap<Phrase, Map<Phrase, String>>();
	
	public void process(String phrasetableFile) throws IOException
	{
		
		// The .base file is optional; each of its lines is "src ||| tgt ...", a tab, and then the
		// string to print verbatim for that pair.
		File f=new File(phrasetableFile + ".base");
		if(f.exists()==true)
		{
			LineReader lr=new LineReader(phrasetableFile + ".base");
			for(String line:lr)
			{
				String[] elements=line.split("\t");
				
				String[] parts = elements[0].trim().split(" \\|\\|\\| ");
				String sourcestring = parts[0].trim();
				String targetstring = parts[1].trim();
				
				Phrase sourcephrase = new BasicPhrase(sourcestring, sourceVocab);
				Phrase targetphrase = new BasicPhrase(targetstring, targetVocab);
				
				if(base.containsKey(sourcephrase)==false)
					base.put(sourcephrase, new HashMap<Phrase, String>());
				Map<Phrase, String> targetmap=base.get(sourcephrase);
				targetmap.put(targetphrase, elements[1]);
			}
			lr.close();
		}
		
		
		// Holds the sentence ids of the most recent source phrase and is reused while consecutive
		// lines share that source, so a table sorted by source searches each source phrase only
		// once.
		Set<Integer> sourceSentIds = new HashSet<Integer>();
		
		//load extracted phrase pairs
		LineReader lr = new LineReader(phrasetableFile);
		PrintStream output = new PrintStream(phrasetableFile+"."+outputIndicator+".counts", "UTF-8");
		
		int num = 0;
		
		String laststring = null;
		
		for(String line:lr)
		{
			num++;
			
			if(verbose)
				System.err.print("\rCurrent line: "+num);
			String[] parts = line.trim().split(" \\|\\|\\| ",3);
			String sourcestring = parts[0].trim();
			String targetstring = parts[1].trim();
			System.out.println(sourcestring+" ||| "+targetstring);
			Phrase sourcephrase = new BasicPhrase(sourcestring, sourceVocab);
			Phrase targetphrase = new BasicPhrase(targetstring, targetVocab);
			
			// A cached pair is written without touching the suffix arrays; laststring is not
			// updated here, so sourceSentIds still matches laststring afterwards.
			if(base.containsKey(sourcephrase) && base.get(sourcephrase).containsKey(targetphrase))
			{
				output.println(base.get(sourcephrase).get(targetphrase));
				continue;
			}
			
			
			// The set is cleared before being refilled because prepareSentIds adds into it rather
			// than replacing it.
			if(!sourcestring.equals(laststring))
			{
				laststring = sourcestring;
				sourceSentIds.clear();
				
				int[] sourcebounds = sourceSA.findAllInstanceOfPhrase(sourcephrase);
				sourcephrase.setBounds(sourcebounds);
				
				prepareSentIds(sourcephrase, sourceCA, sourceSA, sourceSentIds);
			}
			
			int[] targetbounds = targetSA.findAllInstanceOfPhrase(targetphrase);
			targetphrase.setBounds(targetbounds);
			Set<Integer> targetSentIds = new HashSet<Integer>();
			prepareSentIds(targetphrase, targetCA, targetSA, targetSentIds);
			
			// All three counts are numbers of distinct sentences, e.g. source in {1, 4, 9} and
			// target in {4, 9, 12, 20} gives "3 2 4".
			int sourcecount = sourceSentIds.size();
			int targetcount = targetSentIds.size();
			int jointcount = getSharingItemCount(sourceSentIds, targetSentIds);
			
			output.println(sourcecount+" "+jointcount+" "+targetcount);
			
		}
		lr.close();
		output.close();
	}
	
	/**
	 * Iterates the smaller set and probes the larger one, giving the intersection size at the cost
	 * of the smaller size; when the sizes are equal it iterates the target set.
	 */
	private int getSharingItemCount(Set<Integer> sourceSentIds, Set<Integer> targetSentIds)
	{
		int result = 0;
		if(sourceSentIds.size() < targetSentIds.size())
		{
			for(Integer id:sourceSentIds)
				if(targetSentIds.contains(id))
					result++;
		}
		else
		{
			for(Integer id:targetSentIds)
				if(sourceSentIds.contains(id))
					result++;
		}
		return result;
	}
	
	/**
	 * Adds into the caller's set; bounds of -1 mean the phrase was not found, and the set is then
	 * left unchanged, so that side's count is 0.
	 */
	private void prepareSentIds(Phrase phrase, CorpusArray ca, SuffixArray sa, Set<Integer> sentids)
	{	
		int upBound = phrase.getUpBound();
		int lowBound = phrase.getLowBound();
		
		if(lowBound == -1 || upBound == -1)
			return;
		
		// Prepare the sentence index
		for(int suffixIndex=lowBound; suffixIndex<=upBound; suffixIndex++)
		{
			int sentenceId = sa.getSentenceId(suffixIndex);
			sentids.add(sentenceId);
		}
	}

	/**
	 * Reads corpusName.lang.{vcb-txt, cpa-txt, rsfa-txt} for each language relative to the working
	 * directory, in dependency order: vocabulary, then corpus array, then suffix array.
	 */
	private void loadcorpus() throws IOException
	{	
		if(verbose)
			System.err.println("Loading the corpus:"+corpusName);
		
		//load source vocabulary
		String sourcebinaryVocabFilename = corpusName+"."+sourceLang+".vcb-txt";
		LineReader sourceVocabIn = new LineReader(sourcebinaryVocabFilename);
		
		sourceVocab = new Vocabulary();
		
		if(verbose)
			System.err.println("Reading source vocabulary from disk at " + sourcebinaryVocabFilename);
		
		sourceVocab.readExternalText(sourceVocabIn);
		sourceVocabIn.close();
		
		//load source corpus
		String sourcebinaryCorpusFilename = corpusName+"."+sourceLang+".cpa-txt";
		LineReader sourceCorpusIn = new LineReader(sourcebinaryCorpusFilename);
		
		sourceCA = new CorpusArray(sourceVocab);
		
		if(verbose)
			System.err.println("Reading source corpus from disk at " +sourcebinaryCorpusFilename);
		
		sourceCA.readExternalText(sourceCorpusIn);
		sourceCorpusIn.close();
		
		//load source suffix array
		String sourcebinarySuffixesFilename = corpusName+"."+sourceLang+".rsfa-txt";
		LineReader sourceSAIn = new LineReader(sourcebinarySuffixesFilename);
		sourceSA = new SuffixArray(sourceCA, false);
		
		if(verbose)
			System.err.println("Reading source suffix array from disk at " + sourcebinarySuffixesFilename);
		
		sourceSA.readExternalText(sourceSAIn);
		sourceSAIn.close();
		
		//load target vocabulary
		String targetbinaryVocabFilename = corpusName+"."+targetLang+".vcb-txt";
		LineReader targetVocabIn = new LineReader(targetbinaryVocabFilename);
		
		targetVocab = new Vocabulary();
	
		targetVocab.readExternalText(targetVocabIn);
		
		if(verbose)
			System.err.println("Reading target vocabulary from disk at " + targetbinaryVocabFilename);
		
		targetVocabIn.close();
		
		//load target corpus
		String targetbinaryCorpusFilename = corpusName+"."+targetLang+".cpa-txt";
		LineReader targetCorpusIn = new LineReader(targetbinaryCorpusFilename);
		
		targetCA = new CorpusArray(targetVocab);
		
		if(verbose)
			System.err.println("Reading target corpus from disk at " + targetbinaryCorpusFilename);
		
		targetCA.readExternalText(targetCorpusIn);
		targetCorpusIn.close();
		
		//load target suffix array
		String targetbinarySuffixesFilename = corpusName+"."+targetLang+".rsfa-txt";
		LineReader targetSAIn = new LineReader(targetbinarySuffixesFilename);
		targetSA = new SuffixArray(targetCA, false);
		
		if(verbose)
			System.err.println("Reading target suffix array from disk at " + targetbinarySuffixesFilename);
		
		targetSA.readExternalText(targetSAIn);
		targetSAIn.close();
	}
	
	public static void main(String[] args) throws IOException
	{
		// Expects corpus name, source language, target language, phrase table and output
		// indicator; an optional sixth argument beginning with "-v" turns on progress output.
		if(args.length < 5)
		{
			System.err.println("CalculateCountInCorpus corpusname sourceLang targetLang phrasetableFile outputIndicator");
			System.exit(0);
		}
		
		CalculateCountInCorpus sys = new CalculateCountInCorpus();
		
		sys.corpusName = args[0];
		sys.sourceLang = args[1];
		sys.targetLang = args[2];
		sys.outputIndicator = args[4];
		
		if(args.length > 5 && args[5].startsWith("-v"))
			sys.verbose = true;
		
		sys.loadcorpus();
		
		sys.process(args[3]);
	}
}
