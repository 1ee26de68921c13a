/*
 * Adds per-corpus co-occurrence counts to every line of a phrase table. Each corpus named on the
 * command line is loaded as source and target vocabularies, corpus arrays and suffix arrays, and
 * appended to parallel lists; every corpus must be loaded before process runs. process then writes
 * a copy of each phrase-table line, followed by one "source joint target" count triple per corpus,
 * to a ".counts" file. The joint count comes from the sentence-id sets that prepareSentIds builds
 * on each side.
 */
package nlp.smt.tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.LineReader;

public class AddVectorSpaceFeatureIntoPT
{
	public Configuration config;
	/**
	 * Source and target suffix arrays kept in step with corpusNameList: index i in all three lists
	 * refers to the same corpus, and process emits the count triples in this index order.
	 */
	public List<SuffixArray> sourceSAList;
	public List<SuffixArray> targetSAList;
	public List<String> corpusNameList;
	
	public AddVectorSpaceFeatureIntoPT(String configFile)
	{
		config = new Configuration(configFile);
		
		sourceSAList = new ArrayList<SuffixArray>();
		targetSAList = new ArrayList<SuffixArray>();
		
		corpusNameList = new ArrayList<String>();
	}
	
	/**
	 * Streams the phrase table once and writes exactly one output line per input line, so the
	 * output aligns line by line with the input.
	 */
	public void process(String phrasetableFile) throws IOException
	{
		LineReader lr = new LineReader(phrasetableFile);
		PrintStream output = new PrintStream(phrasetableFile+".counts", "UTF-8");
		
		int num = 0;
		
		for(String line:lr)
		{
			num++;
			System.err.print("\rCurrent line: "+num);
			
			// The limit of 3 keeps everything after the target field intact as the third part;
			// each line must have at least the source and target fields separated by " ||| ".
			String[] parts = line.trim().split(" \\|\\|\\| ",3);
			String sourcestring = parts[0];
			String targetstring = parts[1];
			
			if(config.verbose)
				System.err.print("\t"+sourcestring+" ||| "+targetstring);
			
			// The original line is copied first and the triples are appended, e.g. "a b ||| x y
			// ||| 0.5" with two corpora becomes "a b ||| x y ||| 0.5 ||| 12 8 10 4 3 5".
			output.print(line.trim()+" |||");
				
			for(int corpusindex=0; corpusindex<sourceSAList.size(); corpusindex++)
			{
				output.print(" ");
				
				int srccount = 0;
				int tgtcount = 0;
				int jointcount = 0;
				
				SuffixArray sourceSA = sourceSAList.get(corpusindex);
				SuffixArray targetSA = targetSAList.get(corpusindex);
				
				// Phrases are rebuilt for every corpus because each corpus has its own vocabulary,
				// so word ids from one corpus cannot be used to search another.
				Phrase sourcephrase = new BasicPhrase(sourcestring, sourceSA.getVocabulary());
				Phrase targetphrase = new BasicPhrase(targetstring, targetSA.getVocabulary());
				
				int[] sourcebounds = sourceSA.findAllInstanceOfPhrase(sourcephrase);
				int[] targetbounds = targetSA.findAllInstanceOfPhrase(targetphrase);
				
				sourcephrase.setBounds(sourcebounds);
				targetphrase.setBounds(targetbounds);
				
				// These counts come from the suffix-array bounds just set, so they count
				// occurrences, whereas the joint count below counts distinct sentences.
				srccount = sourcephrase.getCountInCorpus();
				tgtcount = targetphrase.getCountInCorpus();
				
				// If either side never occurs, no sentence can contain both, so the sentence-id
				// work is skipped and the joint count is 0.
				if(srccount == 0 || tgtcount == 0)
					jointcount = 0;
				else
				{
					Set<Integer> sourceids = prepareSentIds(sourcephrase, sourceSA.getCorpus(), sourceSA);		
					Set<Integer> targetids = prepareSentIds(targetphrase, targetSA.getCorpus(), targetSA);
					// The joint count is computed over the sentence ids shared by the two sets,
					// e.g. source {4, 9} and target {9, 12} share one sentence.
					jointcount = Functions.getSharingItemCount(sourceids, targetids);
				}
				
				output.print(srccount+" "+jointcount+" "+tgtcount);
			}
			
			output.println();
		}
		
		lr.close();
		output.close();
	}
	
	/**
	 * Walks the suffix-array range lowBound..upBound inclusive and maps each position to its
	 * sentence; the set removes repeats, so a phrase found twice in sentence 4 and once in
	 * sentence 9 yields {4, 9}. It is only called when both counts are nonzero.
	 */
	private Set<Integer> prepareSentIds(Phrase phrase, CorpusArray ca, SuffixArray sa)
	{
		Set<Integer> result = new HashSet<Integer>();
		
		int upBound = phrase.getUpBound();
		int lowBound = phrase.getLowBound();
				
		// Prepare the sentence index	
		for(int suffixIndex=lowBound; suffixIndex<=upBound; suffixIndex++)
		{
			int sentenceId = sa.getSentenceId(suffixIndex);
			result.add(sentenceId);
		}
		
		return result;
	}
	
	/**
	 * Reads six text files named dataDir/corpusName.lang.{vcb-txt, cpa-txt, rsfa-txt}, one set per
	 * language; each corpus array needs its vocabulary, and each suffix array needs its corpus
	 * array, so the reads run in this order.
	 */
	public void loadcorpus(String corpusName) throws IOException
	{	
		System.err.println("Loading the corpus:"+config.dataDir+File.separator+corpusName);
		
		//load source vocabulary
		String sourcebinaryVocabFilename = config.dataDir+File.separator+corpusName+"."+config.sourceLang+".vcb-txt";
		LineReader sourceVocabIn = new LineReader(sourcebinaryVocabFilename);
		
		Vocabulary sourceVocab = new Vocabulary();
		
		if(config.verbose)
			System.err.println("Reading source vocabulary from disk at " + sourcebinaryVocabFilename);
		
		sourceVocab.readExternalText(sourceVocabIn);
		sourceVocabIn.close();
		
		//load source corpus
		String sourcebinaryCorpusFilename = config.dataDir+File.separator+corpusName+"."+config.sourceLang+".cpa-txt";
		LineReader sourceCorpusIn = new LineReader(sourcebinaryCorpusFilename);
		
		CorpusArray sourceCA = new CorpusArray(sourceVocab);
		
		if(config.verbose)
			System.err.println("Reading source corpus from disk at " +sourcebinaryCorpusFilename);
		
		sourceCA.readExternalText(sourceCorpusIn);
		sourceCorpusIn.close();
		
		//load source suffix array
		String sourcebinarySuffixesFilename = config.dataDir+File.separator+corpusName+"."+config.sourceLang+".rsfa-txt";
		LineReader sourceSAIn = new LineReader(sourcebinarySuffixesFilename);
		SuffixArray sourceSA = new SuffixArray(sourceCA, false);
		
		if(config.verbose)
			System.err.println("Reading source suffix array from disk at " + sourcebinarySuffixesFilename);
		
		sourceSA.readExternalText(sourceSAIn);
		sourceSAIn.close();
		
		//load target vocabulary
		String targetbinaryVocabFilename = config.dataDir+File.separator+corpusName+"."+config.targetLang+".vcb-txt";
		LineReader targetVocabIn = new LineReader(targetbinaryVocabFilename);
		
		Vocabulary targetVocab = new Vocabulary();
	
		targetVocab.readExternalText(targetVocabIn);
		
		if(config.verbose)
			System.err.println("Reading target vocabulary from disk at " + targetbinaryVocabFilename);
		
		targetVocabIn.close();
		
		//load target corpus
		String targetbinaryCorpusFilename = config.dataDir+File.separator+corpusName+"."+config.targetLang+".cpa-txt";
		LineReader targetCorpusIn = new LineReader(targetbinaryCorpusFilename);
		
		CorpusArray targetCA = new CorpusArray(targetVocab);
		
		if(config.verbose)
			System.err.println("Reading target corpus from disk at " + targetbinaryCorpusFilename);
		
		targetCA.readExternalText(targetCorpusIn);
		targetCorpusIn.close();
		
		//load target suffix array
		String targetbinarySuffixesFilename = config.dataDir+File.separator+corpusName+"."+config.targetLang+".rsfa-txt";
		LineReader targetSAIn = new LineReader(targetbinarySuffixesFilename);
		SuffixArray targetSA = new SuffixArray(targetCA, false);
		
		if(config.verbose)
			System.err.println("Reading target suffix array from disk at " + targetbinarySuffixesFilename);
		
		targetSA.readExternalText(targetSAIn);
		targetSAIn.close();
		
		// The three lists are only appended to here and together, which keeps them the same length
		// and index-aligned.
		sourceSAList.add(sourceSA);
		targetSAList.add(targetSA);
		corpusNameList.add(corpusName);
	}
	
	public static void main(String[] args) throws IOException
	{
		if(args.length < 2)
		{
			System.err.println("AddVectorSpaceFeatureIntoPT -c configFile -f phrasephrase -i corpusname1 corpusname2 .. ");
			System.exit(0);
		}
		
		String configFile = null;
		List<String> namelist = new ArrayList<String>();
		String phrasetableFile = null;
		
		// Flags are matched case-insensitively; -c and -f take the following argument and are
		// ignored if nothing follows.
		for(int i=0; i<args.length; i++)
		{
			if(args[i].equalsIgnoreCase("-c"))
			{
				if(i+1 < args.length)
				{
					i++;
					configFile = args[i];
				}
			}
			else if(args[i].equalsIgnoreCase("-i"))
			{
				// -i consumes every remaining argument as a corpus name, so it has to come last on
				// the command line.
				while(i+1 < args.length)
		        {
		        	i++;
		        	namelist.add(args[i].trim());
		        }
			}
			else if(args[i].equalsIgnoreCase("-f"))
			{
				if(i+1 < args.length)
				{
					i++;
					phrasetableFile = args[i];
				}
			}
		}
		
		System.out.println(TimeUtils.now()+" Program Starts!");
		AddVectorSpaceFeatureIntoPT sys = new AddVectorSpaceFeatureIntoPT(configFile);
		
		// Corpora are loaded in command-line order, and that order fixes the order of the count
		// triples in each output line.
		for(String corpusname:namelist)
			sys.loadcorpus(corpusname);
		
		sys.process(phrasetableFile);
		System.out.println(TimeUtils.now()+" Program terminates!");
	}
}
