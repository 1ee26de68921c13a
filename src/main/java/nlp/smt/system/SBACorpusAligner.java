/*
 * Aligns each line pair of a parallel input text word to word, using vocabularies and corpus
 * arrays built from a separate parallel corpus. process loads both corpora and checks that the two
 * input texts have the same number of lines. It then either runs step one or reads the association
 * table from a file. Step one runs one SBAThread task per sentence pair on a fixed thread pool and
 * sums the per-pair phrase association counts into one table. Step two turns that table into two
 * lexical tables, builds a score matrix per sentence pair, runs a CutnalignPlus task on each
 * matrix, and writes the alignments to the .ali file in input order. The public fields are
 * configuration that main fills in from the arguments, and they must be set before process is
 * called.
 */
package nlp.smt.system;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import nlp.datatypes.alignment.AlignGrid;
import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArrayFactory;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.LineReader;
import nlp.smt.sba.CutnalignPlus;
import nlp.smt.sba.SBAThread;
import nlp.smt.sba.SubSententialAlignmentExtraction;
import nlp.smt.tools.Pair;
import nlp.smt.tools.TimeUtils;

/**
 * This program computes the word-to-word alignment for the input bi-text based on a parallel corpus.
 */
public class SBACorpusAligner{
	/**
	 * Filled by loadcorpus; every BasicPhrase built from an input line is mapped through these
	 * vocabularies, so loadcorpus must run before either step.
	 */
	public Vocabulary sourceVocab, targetVocab;
	public CorpusArray sourceCA, targetCA;
	public String sourceCorpusName, targetCorpusName;
	public String sourceInputText, targetInputText;
	public String outputprefix;
	/**
	 * Number of lines in each input text, set by process; both steps read exactly this many lines
	 * from each file.
	 */
	public int corpussize;

	/**
	 * Passed unchanged to SubSententialAlignmentExtraction.initializeMatrix for every sentence
	 * pair; the -no-norm option clears it.
	 */
	public boolean sbaMatrixNormalization = true;//when initializing the matrix, does matrix normalization based on the current sentence pair
	
	/**
	 * Both steps run by default; -step1 keeps only step one, -step2 keeps only step two, and when
	 * step1 is false the association table comes only from extractedAssociationFile.
	 */
	public boolean step1 = true;
	public boolean step2 = true;
	
	public boolean verbose= false;
	public boolean outputpcs = false;
	/**
	 * Size of each fixed thread pool; Executors.newFixedThreadPool throws IllegalArgumentException
	 * for values below 1.
	 */
	public int nbrThread = 1;

	/**
	 * Lines have the form "source ||| target ||| count"; in step one its entries seed the table
	 * before new counts are added to them.
	 */
	public String extractedAssociationFile = null;
	/**
	 * Process the full corpus.
	 * @throws IOException
	 */
	public void process() throws IOException{
		// Loading comes first because the vocabularies and corpus arrays are needed by both steps.
		loadcorpus();

		LineReader src = new LineReader(sourceInputText);
		int srclines = src.countLines();
		src.close();
		LineReader tgt = new LineReader(targetInputText);
		int tgtlines = tgt.countLines();
		tgt.close();
		// On a mismatch the program exits with status 0 without producing any output.
		if(srclines!= tgtlines){
			System.err.println("The source text and the target text is not parallel (line number is not the same)");
			System.exit(0);
		}
		corpussize = srclines;
		
		Map<Phrase, Map<Phrase, Double>> phrasetable;
		if(step1 == true){
			// Iterations and maximal sample size are fixed here at 1000 and 100.
			phrasetable = transpotting(1000, 100);
		}else{
			phrasetable = loadAssociations();
		}
		
		if(step2 == true){
			generateAlignment(phrasetable);
		}
	}

	/**
	 * Step - I: Collect the sub-sentential associations for every sentence pair of the input bi-text.
	 * @param iterations= number of iterations
	 * @param maxsamplesize= maximal sample size
	 * @return phrasetable: source phrase -> (target phrase -> count)
	 * @throws IOException
	 */
	public Map<Phrase, Map<Phrase, Double>> transpotting(int iterations, int maxsamplesize) throws IOException{
		System.err.println(TimeUtils.now()+ "Step 1: Anymalign process: iterations="+iterations +"; maxsamplesize="+maxsamplesize);
		// Phrase table: phrasetable: source phrase -> (target phrase -> count)
		Map<Phrase, Map<Phrase, Double>> phrasetable = new HashMap<Phrase, Map<Phrase, Double>>();
		if(extractedAssociationFile != null){
			System.err.println("Reading pre-computed phrasetable from file: " + extractedAssociationFile);
			LineReader lr = new LineReader(extractedAssociationFile);
			for (String line : lr){
				// Splits on " ||| " with one space on each side; a line with fewer than three
				// fields throws ArrayIndexOutOfBoundsException, and a repeated source/target pair
				// keeps only its last count.
				final String[] parts = line.split( " \\|\\|\\| ");
				Phrase sourcePhrase = new BasicPhrase(parts[0].trim(), sourceVocab);
				Phrase targetPhrase = new BasicPhrase(parts[1].trim(), targetVocab);
				Double count = Double.valueOf(parts[2].trim());
				if(!phrasetable.containsKey(sourcePhrase)){
					phrasetable.put(sourcePhrase, new HashMap<Phrase, Double>());
				}
				phrasetable.get(sourcePhrase).put(targetPhrase, count);
			}
			lr.close();
		}

		// The First step task list
		List<FutureTask<Map<Phrase, Map<Phrase, Double>>>> step1TaskList = new ArrayList<FutureTask<Map<Phrase, Map<Phrase, Double>>>>();
		final ExecutorService pool = Executors.newFixedThreadPool(nbrThread); 

		LineReader src = new LineReader(sourceInputText);
		LineReader tgt = new LineReader(targetInputText);

		// Reads exactly corpussize lines from each file, which relies on the line-count check done
		// in process.
		for (int sentenceId =0;sentenceId < corpussize;sentenceId++) {
			String srcline = src.readLine();
			String tgtline = tgt.readLine();
			Phrase srcSentence = new BasicPhrase(srcline, sourceVocab);
			Phrase tgtSentence = new BasicPhrase(tgtline, targetVocab);
			// generate sub-sentential associations for each sentence pair
			SBAThread anymaligner = new SBAThread(sourceCA, targetCA);
			anymaligner.setup(srcSentence, tgtSentence, iterations, maxsamplesize);
			// Construct a task for the thread and add it to the task list.
			FutureTask<Map<Phrase, Map<Phrase, Double>>> atask = new FutureTask<Map<Phrase, Map<Phrase, Double>>>(anymaligner);
			step1TaskList.add(atask);
			// If the pool has been shutdown, no more step1TaskList can be added.
			if (!pool.isShutdown()){
				pool.submit(atask);
			}
		}
		src.close();
		tgt.close();

		int finished = 0;
		// Results are taken in submission order and get blocks until each is ready, so counts are
		// merged in input order whichever thread finishes first; any task failure stops the
		// program with status 1.
		for (FutureTask<Map<Phrase, Map<Phrase, Double>>> task : step1TaskList) {
			Map<Phrase, Map<Phrase, Double>> result = null;
			try{
				result = task.get ();
				updatephrasetable(phrasetable, result);
				finished++;
				System.err.print("\rCurrent sentenceId = " + finished);
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.exit(1);
			} catch (ExecutionException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		step1TaskList.clear();
		// Shutdown only after every result has been collected, since the pool is no longer needed.
		pool.shutdown();
		System.err.println();
		System.err.println("source counts = "+ phrasetable.size());

		if(outputpcs){
			// Written in the same "source ||| target ||| count" form that loadAssociations reads,
			// so this .pcs file can be given back with -pt for a later run that skips step one.
			final PrintStream output = new PrintStream(outputprefix+".pcs", "UTF-8");
			for(Phrase sourcephrase : phrasetable.keySet()){
				for(Phrase targetphrase: phrasetable.get(sourcephrase).keySet()){
					output.println(sourcephrase.toString()+ " ||| "+ targetphrase.toString()+ " ||| "+ phrasetable.get(sourcephrase).get(targetphrase));

				}
			}
			output.close();
		}
		return phrasetable;
	}

	/**
	 * Step - II: Generate the alignment
	 * @param phrasetable : source phrase -> (target phrase -> count)
	 * @throws IOException
	 */
	public void generateAlignment(Map<Phrase, Map<Phrase, Double>> phrasetable) throws IOException{
		System.err.println(TimeUtils.now()+ "Step 2: Cutnalign process.");
		// The pair's first table is kept as lexs2t and its second as lext2s; both map integer keys
		// to integer-keyed scores and are shared read-only by all sentence matrices.
		Pair<Map<Integer, Map<Integer, Double>>, Map<Integer, Map<Integer, Double>>> lexicalAssociationTables = 
			SubSententialAlignmentExtraction.initializeTables(phrasetable);// generate the lexical alignment probabilities from the collected phrase-alignment table
		Map<Integer, Map<Integer, Double>> lexs2t = lexicalAssociationTables.first;
		Map<Integer, Map<Integer, Double>> lext2s = lexicalAssociationTables.second;

		// The Second Step task list
		final List<FutureTask<Pair<Integer, List<Integer>>>> step2TaskList = new ArrayList<FutureTask<Pair<Integer, List<Integer>>>>();
		final ExecutorService pool = Executors.newFixedThreadPool(nbrThread); 

		LineReader src = new LineReader(sourceInputText);
		LineReader tgt = new LineReader(targetInputText);
		for (int sentenceId= 0;sentenceId < corpussize;sentenceId++) {
			String srcline = src.readLine();
			String tgtline = tgt.readLine();
			Phrase srcSentence = new BasicPhrase(srcline, sourceVocab);
			Phrase tgtSentence = new BasicPhrase(tgtline, targetVocab);
			int srclength = srcSentence.size();
			int tgtlength = tgtSentence.size();

			// One row per source token and one column per target token; for example a 3-word
			// source line and a 4-word target line give a 3x4 matrix, filled by initializeMatrix
			// before the task is created.
			double[][] matrix = new double[srclength][tgtlength];
			SubSententialAlignmentExtraction.initializeMatrix(srcSentence, tgtSentence,matrix, lexs2t,lext2s,sbaMatrixNormalization);
			// The sentence id travels with the task and comes back as the first element of its
			// result.
			CutnalignPlus estimator =new CutnalignPlus(matrix, CorpusArray.Max_Sentence_Length, sentenceId);
			FutureTask<Pair<Integer, List<Integer>>> task = new FutureTask<Pair<Integer, List<Integer>>> (estimator);
			step2TaskList.add(task);
			if (!pool.isShutdown()){
				pool.submit(task);
			}
		}
		src.close();
		tgt.close();
		// Shutdown here stops new submissions but lets the already submitted tasks run to
		// completion.
		pool.shutdown();

		final PrintStream output = new PrintStream(outputprefix+".ali", "UTF-8");
		int currentId=0;
		// Results are written in list order, so line n of the .ali file belongs to line n of the
		// input texts even with several threads.
		for (FutureTask<Pair<Integer, List<Integer>>> task : step2TaskList) {
			Pair<Integer, List<Integer>> result = null;
			try{
				result = task.get ();
				currentId++;
				System.err.print("\rCurrent sentenceId = " + currentId);
				Integer sentenceId = result.first;
				if (verbose){
					System.out.println(sentenceId);
				}
				// The second element of the result, a list of integers, is turned into an
				// AlignGrid and printed as one line.
				AlignGrid alignment=new AlignGrid(result.second);
				output.println(alignment.toString());// print out the alignment
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.exit(1);
			} catch (ExecutionException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		output.close();
		System.err.println();
		step2TaskList.clear();
	}
	
	
	/**
	 * Load the pre-computed association table from extractedAssociationFile.
	 * @return phrasetable: source phrase -> (target phrase -> count)
	 * @throws IOException 
	 */
	private Map<Phrase, Map<Phrase, Double>> loadAssociations() throws IOException{
		// Uses the same line format and parsing as the seeding code in transpotting, and the same
		// rule that a repeated pair keeps its last count.
		Map<Phrase, Map<Phrase, Double>> phrasetable = new HashMap<Phrase, Map<Phrase, Double>>();
		System.err.println("Reading pre-computed phrasetable from file: " + extractedAssociationFile);
		LineReader lr = new LineReader(extractedAssociationFile);
		for (String line : lr){
			final String[] parts = line.split( " \\|\\|\\| ");
			final Phrase sourcePhrase = new BasicPhrase(parts[0].trim(), sourceVocab);
			final Phrase targetPhrase = new BasicPhrase(parts[1].trim(), targetVocab);
			Double count = Double.valueOf(parts[2].trim());
			if(!phrasetable.containsKey(sourcePhrase)){
				phrasetable.put(sourcePhrase, new HashMap<Phrase, Double>());
			}
			phrasetable.get(sourcePhrase).put(targetPhrase, count);
		}
		lr.close();
		
		return phrasetable;
	}

	/**
	 * Update the Association table: phrasetable
	 * @param phrasetable
	 * @param other
	 */
	private void updatephrasetable(Map<Phrase, Map<Phrase, Double>> phrasetable, Map<Phrase, Map<Phrase, Double>> other){
		// Adds other into phrasetable in place; a target phrase missing from phrasetable starts at
		// 0.0, so an existing count of 2.0 plus an incoming 3.0 gives 5.0, and other itself is
		// left unchanged.
		for(Phrase srcphrase : other.keySet()){
			if(! phrasetable.containsKey(srcphrase)){
				phrasetable.put(srcphrase, new HashMap<Phrase, Double>());
			}
			Map<Phrase, Double> targettable = phrasetable.get(srcphrase);
			Map<Phrase, Double> targetother = other.get(srcphrase);
			for(Phrase tgtphrase: targetother.keySet()){
				if(! targettable.containsKey(tgtphrase)){
					targettable.put(tgtphrase, 0.0);
				}
				targettable.put(tgtphrase, targettable.get(tgtphrase) + targetother.get(tgtphrase));
			}
		}
	}

	private void loadcorpus() throws IOException{
		System.err.println("Loading the corpus:" + sourceCorpusName);
		sourceVocab = new Vocabulary();
		System.err.println(TimeUtils.now()+ "Construct source vocabulary: " + sourceCorpusName);
		// The first two entries of the returned array are passed straight to the corpus array
		// factory together with the vocabulary just filled.
		int[] sourceLengths = Vocabulary.initializeVocabulary(sourceCorpusName, sourceVocab);
		System.err.println(TimeUtils.now()+ "Construct source language corpus: " + sourceCorpusName);
		sourceCA = SuffixArrayFactory.createCorpusArrayAddingEndSymbol(sourceCorpusName,sourceVocab,sourceLengths[0],sourceLengths[1]);

		System.err.println("Loading the corpus:" + targetCorpusName);
		targetVocab = new Vocabulary();
		System.err.println(TimeUtils.now()+ "Construct target vocabulary: " + targetCorpusName);
		int[] targetLengths = Vocabulary.initializeVocabulary(targetCorpusName, targetVocab);
		System.err.println(TimeUtils.now()+ "Construct target language corpus: " + targetCorpusName);
		// The target side is built the same way as the source side, with its own vocabulary.
		targetCA = SuffixArrayFactory.createCorpusArrayAddingEndSymbol(targetCorpusName, targetVocab,targetLengths[0],targetLengths[1]);
	}
	/**
	 * @param args: System parameters
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		String usage="This program computes the word-to-word alignment for the input bi-text based on a parallel corpus.\n" +
				"SBACorpusAligner\n" +
				"SBACorpusAligner.jar -s <source corpus> -t <target corpus> -si <source text> -ti <target text> -o <output prefix>\n" +
				"-th <number of theads>\n" +
				"-outputpcs \"write the transpotting result.\""+
				"-no-norm \"not do normalization for the matrix based on the current sentence pair\"\n"+
				"-step1 \" use do the transpotting and write pcs file."+
				" -pt <Extracted Associations> \"use ncut to generate the sub-sentential alignment\"\n" +
				"some other parameters: maxsamplesize=100; iterations=1000";
				
		// With fewer than two arguments the usage text is printed and the program exits with
		// status 0.
		if(args.length < 2) {
			System.err.println(usage);
			System.exit(0);
		}

		SBACorpusAligner system = new SBACorpusAligner();
		// Unknown arguments are ignored, and an option that needs a value is skipped when it is
		// the last argument, leaving its field unchanged; later flags override earlier ones, so
		// "-step1 -step2" runs only step two.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase( "-s")) {
				if (i+1 < args.length)
					system.sourceCorpusName = args[++i];
			}else if (args[i].equalsIgnoreCase( "-t")) {
				if (i+1 < args.length)
					system.targetCorpusName = args[++i];
			} else if (args[i].equalsIgnoreCase( "-si")) {
				if (i+1 < args.length)
					system.sourceInputText = args[++i];
			}else if (args[i].equalsIgnoreCase( "-ti")) {
				if (i+1 < args.length)
					system.targetInputText = args[++i];
			}else if (args[i].equalsIgnoreCase( "-o")) {
				if (i+1 < args.length)
					system.outputprefix = args[++i];
			}else if (args[i].equalsIgnoreCase( "-th")) {
				// Integer.valueOf throws NumberFormatException if the thread count is not an
				// integer.
				if (i+1 < args.length)
					system.nbrThread = Integer.valueOf(args[++i]);
			}else if (args[i].equalsIgnoreCase( "-no-norm")) {
				system.sbaMatrixNormalization = false;
			}else if (args[i].equalsIgnoreCase( "-outputpcs")) {
				system.outputpcs = true;
			}else if (args[i].equalsIgnoreCase( "-step1")) {
				system.step1 = true;
				system.step2=false;
			}else if (args[i].equalsIgnoreCase( "-step2")) {
				system.step1 = false;
				system.step2 = true;
			}else if (args[i].equalsIgnoreCase( "-pt")) {
				if (i+1 < args.length)
					system.extractedAssociationFile = args[++i];
			}
		}
		System.err.println("[" + TimeUtils.now() + "]\t Process Starts!");
		system.process();
		System.err.println("[" + TimeUtils.now() + "]\t Process terminates!");
	}
}
