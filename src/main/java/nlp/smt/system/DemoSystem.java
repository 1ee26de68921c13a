/*
 * Builds phrase and reordering tables for the phrases of one input text, and the main method
 * drives it from the command line. process collects every sub-phrase of each input line that
 * occurs in the source suffix array. It samples at most config.sampleSize occurrences of each
 * phrase and encodes each one as sentenceId * sentenceMaxLength + offset. When config.usesba is
 * set, it aligns the sentences those samples fall in that have no alignment yet and recomputes
 * lexical scores. It then runs one Extractor per phrase on a fixed thread pool and writes the
 * collected TranslationTables to two files, so setOutputPrefix must be called before process.
 */
package nlp.smt.system;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.io.LineReader;
import nlp.smt.sba.SBAligner;
import nlp.smt.tools.TimeUtils;

public class DemoSystem {
	
	protected Configuration		config;
	protected Support 			support;
	protected String			outputPrefix;
	
	/**
	 * Created only when config.usesba is true; every use below sits behind the same check.
	 */
	protected SBAligner			aligner;
	
	/**
	 * Support is built from the loaded configuration and supplies the vocabulary, corpus and
	 * suffix arrays and alignments that the later steps read.
	 */
	public DemoSystem(String configFile) throws IOException {
		
		config = new Configuration(configFile);
		support = new Support(config);
		if(config.usesba) {
			aligner = new SBAligner(config, support);
		}
	}
	
	
	public void process(String tradFile) throws IOException {
		
		// maintains a translation table
		Map<Phrase, TranslationTable> sourceToTargetModel = new HashMap<Phrase, TranslationTable>();
		
		// Step 0: find all phrases to be translated (with proper occurrence sets)
		System.err.println(TimeUtils.now() + " Extracting phrases from the input texts." );
		// Values stay null until step 1 fills in each phrase's sample; the keys are exactly the
		// phrases whose suffix-array bounds were found.
		Map<Phrase, Set<Double>> sourcePhraseList = new HashMap<Phrase, Set<Double>>();
		System.err.println(TimeUtils.now() + " Processing " + tradFile);
		LineReader lr = new LineReader(tradFile);
		for(String line : lr) {
			Phrase linePhrase = new BasicPhrase(line, support.sourceVocab);
			List<Phrase> phrases = linePhrase.getSubPhrases(config.maxSourcePhraseLength);
			for(Phrase sourcePhrase : phrases) {
				// A phrase seen again, in the same line or a later one, is looked up only once,
				// and the first instance keeps its bounds.
				if(! sourcePhraseList.containsKey(sourcePhrase)) {
					int[] bounds = support.sourceSA.findAllInstanceOfPhrase(sourcePhrase);
					// A negative bound means the phrase does not occur in the source corpus, so it
					// is skipped and every key keeps a usable range.
					if(bounds[0] < 0 || bounds[1] < 0) continue;
					sourcePhrase.setBounds(bounds);
					sourcePhraseList.put(sourcePhrase, null);
				}
			}
		}
		lr.close();
		
		// Step 1: for each phrases, random sampling their occurrences in corpus, we now have all phrases to translate
		for(Phrase sourcePhrase : sourcePhraseList.keySet()) {
			// Replacing the value of an existing key is not a structural change to the HashMap, so
			// this put does not break the keySet iteration.
			Set<Double> sample = rndSampling(sourcePhrase, support.sourceCA, support.sourceSA, config.sampleSize);
			sourcePhraseList.put(sourcePhrase, sample);
		}
		
		// Step 2: align selected sentences		
		if(config.usesba) {
			Set<Integer> selectedSentences = new HashSet<Integer>();
			
			for(Phrase sourcePhrase : sourcePhraseList.keySet()) {
				for(Double position : sourcePhraseList.get(sourcePhrase)) {
					// Decodes the packed position; with sentenceMaxLength 100, position 1203 lies
					// in sentence 12 at word 3.
					Integer sentenceId = (int)(position/config.sentenceMaxLength);
					selectedSentences.add(sentenceId);
				}
			}
			System.err.println("[INFO] Selected sentence number: "+ selectedSentences.size());
			// filter out aligned sentences
			selectedSentences.removeAll(support.alignments.keySet());
			System.err.println("[INFO] Selected sentence number (after filtering): "+ selectedSentences.size());
			aligner.align(selectedSentences);
			
			System.err.println(TimeUtils.now() + "Computing lexical scores.");
			// Runs after align so that the lexical scores also cover the newly aligned sentences.
			support.computeLex();
		}
		
		// Step 3: extract alignments
		System.err.println(TimeUtils.now() + "Extracting phrases.");
		List<FutureTask<TranslationTable>> taskList = new ArrayList<FutureTask<TranslationTable>>();
		ExecutorService pool = Executors.newFixedThreadPool(config.nbrThread);
		
		for(Phrase sourcePhrase : sourcePhraseList.keySet()) {
			
			// Each phrase gets its own Extractor, while all of them share the same config and
			// support objects across the pool threads.
			Extractor estimator = new Extractor(config, support);
			estimator.setup(sourcePhrase, sourcePhraseList.get(sourcePhrase));
			
			FutureTask<TranslationTable> task = new FutureTask<TranslationTable>(estimator);				
			taskList.add(task);				
			if(! pool.isShutdown()) pool.submit(task);	
		}
		
		// step 3b: output result
		for(FutureTask<TranslationTable> task : taskList) {
			
			TranslationTable ttb = null;
			try {
				// get blocks until that task is done, so results are gathered in submission order;
				// an interrupt or a failed task prints the trace and exits with status 1.
				ttb = task.get();
				sourceToTargetModel.put(ttb.sourcePhrase, ttb);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
				System.exit(1);
			} catch (ExecutionException e) {
				
				e.printStackTrace();
				System.exit(1);
			}	
			
		}
		taskList.clear();
		// Called only after every result has been read.
		pool.shutdown();
		
		System.err.println(TimeUtils.now() + "Writing output.");
		// With input in.txt and prefix ondemand.output, this writes in.txt.ondemand.output.pt and
		// in.txt.ondemand.output.ot.
		PrintStream pt = new PrintStream(tradFile+"."+outputPrefix+".pt", "UTF-8");			
		PrintStream ot = new PrintStream(tradFile+"."+outputPrefix+".ot", "UTF-8");
		
		output(sourceToTargetModel, pt, ot);			
		
		pt.close();	
		ot.close();		

	}
	
	/**
	 * Writes each table's phrase entries, with the approximate inverse model, to pt and its
	 * reordering entries to ot, in the map's iteration order.
	 */
	public void output(Map<Phrase, TranslationTable> s2tModels, PrintStream pt, PrintStream ot) {			
			
		for(Phrase sourcePhrase : s2tModels.keySet()) {
			
			TranslationTable ttb = s2tModels.get(sourcePhrase);
			
			ttb.writePhraseTableWithApproximateInverseTranslationModel(pt);
			
			ttb.writeReorderingTable(ot, true);					
		}
			
	}
	
	
	/**
	 * Not random: it takes every interval-th suffix-array index from lowBound. For example, a
	 * count of 1000 with sampleSize 100 gives interval 10 and up to 100 samples, while a count of
	 * 50 gives interval 1 and keeps all 50.
	 */
	private Set<Double> rndSampling(Phrase phrase, CorpusArray ca, SuffixArray sa, int sampleSize) {
		Set<Double> samples = new HashSet<Double>();
		int maxsize = Math.min(sampleSize, phrase.getCountInCorpus());
		
		int upBound = phrase.getUpBound();
		int lowBound = phrase.getLowBound();
		
		int interval = Math.max(1, phrase.getCountInCorpus()/sampleSize);
		
		for(int i=0, suffixIndex=lowBound; suffixIndex<=upBound && i<maxsize; suffixIndex+=interval, i++) {
			
			int corpusIndex = sa.getCorpusIndex(suffixIndex);
			int sentenceId = sa.getSentenceId(suffixIndex);
			// offset: the distance from the start to of the sentence to current word
			int offset = corpusIndex - ca.getSentencePosition(sentenceId);
			samples.add((double) sentenceId * config.sentenceMaxLength + offset);
		}
		
		return samples;
	}
	
	/**
	 * The prefix is passed on to the aligner only when both usesba and outputsba are set.
	 */
	private void setOutputPrefix(String prefix) {
		this.outputPrefix = prefix;
		if (config.usesba && config.outputsba)
			this.aligner.setoutputprefix(outputPrefix);
	}
	
	public static void main(String[] args) throws IOException {
		String usage = "Usage: DemoSystem.jar -c Configuration -i InputText -o outputTag";
		// With fewer than two arguments, it prints the usage and exits with status 0.
		if(args.length < 2) {
			System.err.println(usage);
			System.exit(0);		
		}
		
		String inputFile = null;
		String configFile = null;
		String outputPrefix = "ondemand.output";

		// Flags are matched case-insensitively, unknown arguments are ignored, and a flag in last
		// position without a value leaves its default.
		for(int i=0; i<args.length; i++) {
			
			if(args[i].equalsIgnoreCase("-c") ) {//-config file
			
				if(i+1<args.length) configFile = args[++i];				
			
			}
			else if(args[i].equalsIgnoreCase("-i")) { //-input file(s)
				
				if(i+1<args.length) inputFile = args[++i];
			}
			else if(args[i].equalsIgnoreCase("-o")) {

				if(i+1<args.length) outputPrefix = args[++i];
			}			

		}

		if(configFile == null || inputFile == null) {
			
			System.err.println(usage);
			System.exit(0);
		}

		System.err.println(TimeUtils.now() + "Program Starts!" );
		
		DemoSystem sys = new DemoSystem(configFile);
		// This must come before process, because the output file names are built from the prefix.
		sys.setOutputPrefix(outputPrefix);
		
		try {
			sys.process(inputFile);
		} catch (IOException e) {
			// An I/O failure is printed and ends the program with status 1.
			e.printStackTrace();
			System.exit(1);
		}
		
		System.err.println(TimeUtils.now() + "Program terminates!" );

	}
}
