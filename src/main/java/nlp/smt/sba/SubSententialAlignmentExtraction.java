/*
 * Reads phrase tables of the form "source ||| target ||| count", turns them into word-to-word
 * scores in both directions, and uses those scores to align each sentence pair of a parallel text.
 * initializeFromFile sums counts per phrase pair and passes them to initializeTables.
 * initializeTables spreads each count over every source-target word pair and divides by per-word
 * totals. process then builds, for each sentence pair, a source-by-target matrix as the
 * elementwise product of the two directional scores and hands it to a Cutnalign task on a fixed
 * thread pool, writing the results in input order to a .ali file. The vocabularies must exist
 * before any phrase or sentence is read, and setup sets the thread count and normalization flag
 * that process reads; main runs these steps in that order.
 */
package nlp.smt.sba;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.LineReader;
import nlp.smt.tools.Pair;
import nlp.smt.tools.TimeUtils;

/**
 * Java version of CutnAlign, for a single or multi-thread machine: builds a
 * lexical association matrix per sentence pair and extracts the
 * sub-sentential alignment from it.
 */
public class SubSententialAlignmentExtraction {

	/**
	 * Base used to pack a source index and a target index into one Integer; process decodes
	 * Cutnalign results with it, so the same value must be passed to Cutnalign.
	 */
	private int maxsentencelength = CorpusArray.Max_Sentence_Length;
	private Vocabulary sourceVocab;
	private Vocabulary targetVocab;
	/**
	 * Size of the fixed thread pool built in process; it must be at least 1 or
	 * Executors.newFixedThreadPool throws IllegalArgumentException.
	 */
	public int nbrThread = 1;
	/**
	 * When true, process rescales the source-to-target scores per row and the target-to-source
	 * scores per column within each sentence pair before multiplying them.
	 */
	public boolean matrixNormalization;
	public boolean ncut;
	public boolean verbose = false;

	public SubSententialAlignmentExtraction(String sourceCorpusFile,
			String targetCorpusFile) throws IOException {

		sourceVocab = new Vocabulary();
		System.err.println("Construct source vocabulary: " + sourceCorpusFile
				+ " @ " + TimeUtils.now());
		// Both vocabularies are filled from the corpora before any phrase table is parsed, so
		// BasicPhrase can map the words to IDs.
		int[] sourceLengths = Vocabulary.initializeVocabulary(sourceCorpusFile,
				sourceVocab);

		targetVocab = new Vocabulary();
		System.err.println("Construct target vocabulary: " + targetCorpusFile
				+ " @ " + TimeUtils.now());
		int[] targetLengths = Vocabulary.initializeVocabulary(targetCorpusFile,
				targetVocab);

		// Only the second entry of each returned array is compared; the error message reports it
		// as the sentence count, and a mismatch ends the JVM with status -3.
		if (sourceLengths[1] != targetLengths[1]) {
			System.err
					.println("Source corpus and target corpus have different number of sentences ("
							+ sourceLengths[1] + " vs " + targetLengths[1] + ")");
			System.exit(-3);
		}
	}

	/**
	 * Reuses vocabularies built elsewhere and performs no sentence-count check.
	 */
	public SubSententialAlignmentExtraction(Vocabulary sourceVocab,
			Vocabulary targetVocab) {
		this.sourceVocab = sourceVocab;
		this.targetVocab = targetVocab;
	}

	public void setup(int nbrThread, boolean matrixnormalization, boolean ncut) {
		this.nbrThread = nbrThread;
		this.matrixNormalization = matrixnormalization;
		this.ncut = ncut;
	}

	/**
	 * Files are popped from the stack, so they are read in the reverse of the order they were
	 * pushed; the counts are summed, so this order only affects the order of addition.
	 */
	public Pair<Map<Integer, Map<Integer, Double>>, Map<Integer, Map<Integer, Double>>> initializeFromFile(
			Stack<String> inputStack) throws IOException {
		Map<Phrase, Map<Phrase, Double>> phrasetable = new HashMap<Phrase, Map<Phrase, Double>>();
		while (!inputStack.isEmpty()) {
			String tradFile = inputStack.pop();
			LineReader content = new LineReader(tradFile);
			for (String line : content) {
				// Each line must have at least three " ||| "-separated fields; a shorter line
				// throws ArrayIndexOutOfBoundsException, and a non-numeric third field throws
				// NumberFormatException.
				String[] elements = line.trim().split(" \\|\\|\\| ");
				Phrase sourcephrase = new BasicPhrase(elements[0], sourceVocab);
				Phrase targetphrase = new BasicPhrase(elements[1], targetVocab);
				double count = Double.valueOf(elements[2]);

				// A pair that appears more than once, in one file or across files, gets the sum of
				// its counts.
				if (!phrasetable.containsKey(sourcephrase)) {
					phrasetable.put(sourcephrase,
							new HashMap<Phrase, Double>());
				}
				Map<Phrase, Double> targetmap = phrasetable.get(sourcephrase);
				if (!targetmap.containsKey(targetphrase)) {
					targetmap.put(targetphrase, 0.0);
				}
				targetmap.put(targetphrase,
						targetmap.get(targetphrase) + count);
			}
			content.close();
		}
		return initializeTables(phrasetable);
	}

	/**
	 * Every source word in a phrase pair is paired with every target word, and each such word pair
	 * receives the full count. Example: pairs "a b ||| x" (2) and "a ||| y" (1) give sourceFreqs
	 * a=3, b=2, and counts2t a→{x:2/3, y:1/3}, b→{x:1}. A multi-word target does not split the
	 * count, so "a ||| x y" (1) alone gives a→{x:1, y:1}, and a row can sum above 1.
	 */
	public static Pair<Map<Integer, Map<Integer, Double>>, Map<Integer, Map<Integer, Double>>> initializeTables(
			Map<Phrase, Map<Phrase, Double>> phrasetable) {
		Map<Integer, Double> sourceFreqs = new HashMap<Integer, Double>();
		Map<Integer, Double> targetFreqs = new HashMap<Integer, Double>();
		Map<Integer, Map<Integer, Double>> counts2t = new HashMap<Integer, Map<Integer, Double>>();
		Map<Integer, Map<Integer, Double>> countt2s = new HashMap<Integer, Map<Integer, Double>>();

		for (Phrase sourcephrase : phrasetable.keySet()) {
			Map<Phrase, Double> targetmap = phrasetable.get(sourcephrase);
			for (Phrase targetphrase : targetmap.keySet()) {
				double count = targetmap.get(targetphrase);
				// A word repeated inside a phrase is counted once per occurrence, both in its
				// frequency and in each of its co-occurrences.
				for (int sid : sourcephrase.getWordIDs()) {
					Integer srcid = sid;
					if (!sourceFreqs.containsKey(srcid)) {
						sourceFreqs.put(srcid, 0.0);
					}
					sourceFreqs.put(srcid, sourceFreqs.get(srcid)
							+ count);

					if (!counts2t.containsKey(srcid)) {
						counts2t.put(srcid, new HashMap<Integer, Double>());
					}
					Map<Integer, Double> targetcounts = counts2t.get(srcid);
					for (int tid : targetphrase.getWordIDs()) {
						Integer tgtid = tid;
						if (!targetcounts.containsKey(tgtid)) {
							targetcounts.put(tgtid, 0.0);
						}
						targetcounts.put(tgtid, targetcounts.get(tgtid)
								+ count);
						if (!countt2s.containsKey(tgtid)) {
							countt2s.put(tgtid,
									new HashMap<Integer, Double>());
						}
						Map<Integer, Double> sourcecounts = countt2s.get(tgtid);
						if (!sourcecounts.containsKey(srcid)) {
							sourcecounts.put(srcid, 0.0);
						}
						sourcecounts.put(srcid, sourcecounts.get(srcid)
								+ count);
					}
				}
				// Target frequencies are accumulated once per phrase pair, outside the source
				// loop, so they are not multiplied by the source phrase length.
				for (int tid : targetphrase.getWordIDs()) {
					Integer tgtid = tid;
					if (!targetFreqs.containsKey(tgtid)) {
						targetFreqs.put(tgtid, 0.0);
					}
					targetFreqs.put(tgtid,
							targetFreqs.get(tgtid) + count);
				}

			}
		}
		// Turns co-occurrence sums into scores conditioned on the source word; if a word's counts
		// total zero, 0/0 yields NaN.
		for (Integer srcid : counts2t.keySet()) {
			Double srcFreq = sourceFreqs.get(srcid);
			Map<Integer, Double> targetmap = counts2t.get(srcid);
			for (Integer tgtid : targetmap.keySet()) {
				Double freq = targetmap.get(tgtid);
				targetmap.put(tgtid, freq / srcFreq);
			}
		}

		// The same division for the reverse direction, conditioned on the target word.
		for (Integer tgtid : countt2s.keySet()) {
			Double tgtFreq = targetFreqs.get(tgtid);
			Map<Integer, Double> sourcemap = countt2s.get(tgtid);
			for (Integer srcid : sourcemap.keySet()) {
				Double freq = sourcemap.get(srcid);
				sourcemap.put(srcid, freq / tgtFreq);
			}
		}

		return new Pair<Map<Integer, Map<Integer, Double>>, Map<Integer, Map<Integer, Double>>>(
				counts2t, countt2s);

	}

	/**
	 * Fills the caller's matrix, which must be at least srcSentence.size() by tgtSentence.size().
	 * Words missing from either table score 0, and the final cell is the source-to-target score
	 * times the target-to-source score. process performs the same steps inline.
	 */
	public static void initializeMatrix(Phrase srcSentence, Phrase tgtSentence,
			double[][] matrix, Map<Integer, Map<Integer, Double>> lexs2t,
			Map<Integer, Map<Integer, Double>> lext2s, boolean normalization) {
		int srclength = srcSentence.size();
		int tgtlength = tgtSentence.size();

		/*source to target*/
		for (int srcindex = 0; srcindex < srclength; srcindex++) {
			for (int tgtindex = 0; tgtindex < tgtlength; tgtindex++) {
				Map<Integer, Double> targetmap = lexs2t.get(srcSentence
						.getWordID(srcindex));
				if (targetmap == null
						|| targetmap.get(tgtSentence.getWordID(tgtindex)) == null) {
					matrix[srcindex][tgtindex] = 0.0;
				} else {
					matrix[srcindex][tgtindex] = targetmap.get(tgtSentence
							.getWordID(tgtindex));
				}
			}
		}
		// Row normalization makes each source word's scores sum to 1 across this sentence's target
		// words; an all-zero row is left unchanged to avoid dividing by zero.
		if (normalization) {
			for (int i = 0; i < srclength; i++) {
				double total = 0;
				for (int j = 0; j < tgtlength; j++) {
					total += matrix[i][j];
				}
				if (total != 0) {
					for (int j = 0; j < tgtlength; j++) {
						matrix[i][j] = matrix[i][j] / total;
					}
				}
			}
		}

		/*target to source*/
		double[][] matrix2 = new double[srclength][tgtlength];
		for (int srcindex = 0; srcindex < srclength; srcindex++) {
			for (int tgtindex = 0; tgtindex < tgtlength; tgtindex++) {
				Map<Integer, Double> sourcemap = lext2s.get(tgtSentence
						.getWordID(tgtindex));
				if (sourcemap == null
						|| sourcemap.get(srcSentence.getWordID(srcindex)) == null) {
					matrix2[srcindex][tgtindex] = 0.0;
				} else {
					matrix2[srcindex][tgtindex] = sourcemap.get(srcSentence
							.getWordID(srcindex));
				}
			}
		}

		// The reverse direction is normalized per column, so each target word's scores sum to 1
		// across the source words.
		if (normalization) {
			for (int j = 0; j < tgtlength; j++) {
				double total = 0;
				for (int i = 0; i < srclength; i++) {
					total += matrix2[i][j];
				}
				if (total != 0) {
					for (int i = 0; i < srclength; i++) {
						matrix2[i][j] = matrix2[i][j] / total;
					}
				}
			}
		}

		/*Final translation matrix*/
		for (int i = 0; i < srclength; i++) {
			for (int j = 0; j < tgtlength; j++) {
				matrix[i][j] = matrix[i][j] * matrix2[i][j];
			}
		}

	}

	/**
	 * Prints each cell as its value times ten, truncated toward zero, so 0.37 prints as 3 and any
	 * value under 0.1 prints as 0.
	 */
	public void showmatrix(double[][] matrix) {
		for (int i = 0; i < matrix.length; i++) {
			for (int j = 0; j < matrix[0].length; j++) {
				System.out.print(((int) (matrix[i][j] * 10)) + " ");
			}
			System.out.println();
		}

	}

	/**
	 * Both texts are read twice: once to count lines and once to build the sentence pairs.
	 * Matrices are built on the calling thread, and only the Cutnalign step runs in the pool.
	 */
	public void process(String sourcetext, String targettext,
			Map<Integer, Map<Integer, Double>> lexs2t,
			Map<Integer, Map<Integer, Double>> lext2s, String outputprefix)
			throws IOException {

		/* estimate the number of lines */
		LineReader src = new LineReader(sourcetext);
		int srclines = src.countLines();
		src.close();

		LineReader tgt = new LineReader(targettext);
		int tgtlines = tgt.countLines();
		tgt.close();

		// A mismatch ends the JVM with status 0.
		if (srclines != tgtlines) {
			System.err
					.println("The source text and the target text is not parallel (line number is not the same)");
			System.exit(0);
		}
		/* process each sentence pair */
		List<FutureTask<List<Integer>>> taskList = new ArrayList<FutureTask<List<Integer>>>();
		ExecutorService pool = Executors.newFixedThreadPool(nbrThread);

		src = new LineReader(sourcetext);
		tgt = new LineReader(targettext);
		for (int sentenceId = 0; sentenceId < srclines; sentenceId++) {
			String srcline = src.readLine();
			String tgtline = tgt.readLine();
			Phrase srcSentence = new BasicPhrase(srcline, sourceVocab);
			Phrase tgtSentence = new BasicPhrase(tgtline, targetVocab);
			int srclength = srcSentence.size();
			int tgtlength = tgtSentence.size();

			// An empty line gives a dimension of 0, so the loops below do nothing for it.
			double[][] matrix = new double[srclength][tgtlength];

			for (int srcindex = 0; srcindex < srclength; srcindex++) {
				for (int tgtindex = 0; tgtindex < tgtlength; tgtindex++) {
					Map<Integer, Double> targetmap = lexs2t.get(srcSentence
							.getWordID(srcindex));
					if (targetmap == null
							|| targetmap.get(tgtSentence.getWordID(tgtindex)) == null) {
						matrix[srcindex][tgtindex] = 0.0;
					} else {
						matrix[srcindex][tgtindex] = targetmap.get(tgtSentence
								.getWordID(tgtindex));
					}
				}
			}
			if (matrixNormalization) {
				for (int i = 0; i < srclength; i++) {
					double total = 0;
					for (int j = 0; j < tgtlength; j++) {
						total += matrix[i][j];
					}
					if (total != 0) {
						for (int j = 0; j < tgtlength; j++) {
							matrix[i][j] = matrix[i][j] / total;
						}
					}
				}
			}

			// matrix2 normalize tgt --> src
			double[][] matrix2 = new double[srclength][tgtlength];
			for (int srcindex = 0; srcindex < srclength; srcindex++) {
				for (int tgtindex = 0; tgtindex < tgtlength; tgtindex++) {
					Map<Integer, Double> sourcemap = lext2s.get(tgtSentence
							.getWordID(tgtindex));
					if (sourcemap == null
							|| sourcemap.get(srcSentence.getWordID(srcindex)) == null) {
						matrix2[srcindex][tgtindex] = 0.0;
					} else {
						matrix2[srcindex][tgtindex] = sourcemap
								.get(srcSentence.getWordID(srcindex));
					}
				}
			}

			if (matrixNormalization) {
				for (int j = 0; j < tgtlength; j++) {
					double total = 0;
					for (int i = 0; i < srclength; i++) {
						total += matrix2[i][j];
					}
					if (total != 0) {
						for (int i = 0; i < srclength; i++) {
							matrix2[i][j] = matrix2[i][j] / total;
						}
					}
				}
			}
			// Printed before the product with matrix2, so verbose output shows only the
			// source-to-target scores.
			if (verbose) {
				showmatrix(matrix);
			}

			for (int i = 0; i < srclength; i++) {
				for (int j = 0; j < tgtlength; j++) {
					matrix[i][j] = matrix[i][j] * matrix2[i][j];
				}
			}
			// Each task gets its own matrix, so the pool threads do not share mutable data from
			// this method.
			Callable<List<Integer>> estimator = new Cutnalign(matrix, maxsentencelength, verbose);
			FutureTask<List<Integer>> task = new FutureTask<List<Integer>>(
					estimator);
			taskList.add(task);
			if (!pool.isShutdown()) {
				pool.submit(task);
			}

		}
		// shutdown lets the tasks already submitted finish while refusing new ones; the loop below
		// waits on each task in turn.
		pool.shutdown();
		src.close();
		tgt.close();

		PrintStream output = new PrintStream(outputprefix + ".ali", "UTF-8");
		int sentenceId = 0;
		// Tasks are read in submission order, so line k of the .ali file belongs to sentence pair
		// k, whatever order the threads finish in.
		for (FutureTask<List<Integer>> task : taskList) {
			List<Integer> result = null;
			try {
				result = task.get();
				sentenceId++;
				System.err.print("\rCurrent sentenceId = " + sentenceId);
				for (Integer item : result) {
					// Decodes a packed pair. Example: if maxsentencelength were 100, item 205
					// would print as "2-5".
					int s = item / maxsentencelength;
					int t = item % maxsentencelength;
					output.print(s + "-" + t + " ");
				}
				// Pairs are written in the order Cutnalign returns them, each followed by a space,
				// so every line ends with a trailing space and an empty result gives an empty
				// line.
				output.println();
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
		taskList.clear();

	}

	public static void main(String[] args) throws IOException {
		String usage = "This is the java version of cutnalign.step2.py \n"
				+ "TargetedAlignment.jar -s <source corpus text> -t <target corpus text> -i <table1 table2 ..> -o <output prefix> \n"
				+ "-th <number of theads>\n"
				+ "-norm \"normalize the association score based on the current sentence pair\"\n"
				+ "-ncut \"use ncut to compute the subsentential alignment (defaut)\"\n"
				+ "-ibm1 \"use the ibm1 segmentation model to compute the subsentential alignment.\"\n"
				+ "-v \"verbose\".";

		// With fewer than two arguments the usage text is printed and the JVM exits with status 0.
		if (args.length < 2) {
			System.err.println(usage);
			System.exit(0);
		}
		String sourcetext = null;
		String targettext = null;
		Stack<String> inputFileList = new Stack<String>();
		String outputprefix = null;
		int nbthread = 1;
		boolean normalization = false;
		boolean ncut = true;
		boolean verbose = false;

		// Flags match case-insensitively, and unrecognized arguments are skipped without any
		// message.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-s")) {
				if (i + 1 < args.length) {
					sourcetext = args[++i];
				} else {
					System.err
							.println("[ERROR] No source file specified after \"-s\"");
					System.err.println(usage);
					System.exit(0);
				}

			} else if (args[i].equalsIgnoreCase("-t")) {
				if (i + 1 < args.length) {
					targettext = args[++i];
				} else {
					System.err
							.println("[ERROR] No source file specified after \"-t\"");
					System.err.println(usage);
					System.exit(0);
				}

			} else if (args[i].equalsIgnoreCase("-i")) {
				// Collects every following argument up to the next one that starts with "-", so a
				// table file whose name begins with "-" cannot be given here.
				while (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					inputFileList.push(args[++i]);
				}
				if (inputFileList.isEmpty()) {
					System.err
							.println("[ERROR] No input file specified after \"-i\" !");
					System.err.println(usage);
					System.exit(0);
				}
			} else if (args[i].equalsIgnoreCase("-o")) {
				if (i + 1 < args.length) {
					outputprefix = args[++i];
				} else {
					System.err
							.println("[ERROR] No source file specified after \"-o\"");
					System.err.println(usage);
					System.exit(0);
				}
			} else if (args[i].equalsIgnoreCase("-th")) {
				if (i + 1 < args.length) {
					// A non-numeric value throws NumberFormatException.
					nbthread = Integer.valueOf(args[++i]);
				} else {
					System.err
							.println("[ERROR] No source file specified after \"-th\"");
					System.err.println(usage);
					System.exit(0);
				}
			} else if (args[i].equalsIgnoreCase("-norm")) {
				normalization = true;
			} else if (args[i].equalsIgnoreCase("-ncut")) {
				ncut = true;
			} else if (args[i].equalsIgnoreCase("-ibm1")) {
				ncut = false;
			} else if (args[i].equalsIgnoreCase("-v")) {
				verbose = true;
			}
		}// end for loop

		System.err
				.println("[" + TimeUtils.now() + "]" + "\t Program Starts!");

		// The corpus texts are read here to build the vocabularies, and process reads them again
		// for alignment.
		SubSententialAlignmentExtraction sys = new SubSententialAlignmentExtraction(
				sourcetext, targettext);
		sys.setup(nbthread, normalization, ncut);
		sys.verbose = verbose;
		// lexs.first holds the source-to-target scores and lexs.second the target-to-source
		// scores, in the parameter order that process expects.
		Pair<Map<Integer, Map<Integer, Double>>, Map<Integer, Map<Integer, Double>>> lexs = sys
				.initializeFromFile(inputFileList);
		sys.process(sourcetext, targettext, lexs.first, lexs.second, outputprefix);

		System.err.println("[" + TimeUtils.now() + "]" + "\t Program terminates!");

	}

}
