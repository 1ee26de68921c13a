/*
 * Builds phrase-table and reordering-table files for each input text on demand, estimating only
 * phrases seen in that text. Each line is split into sub-phrases of at most
 * config.maxSourcePhraseLength, and those found in the source suffix array and not yet modeled are
 * sampled and, when SBA is on, aligned and rescored. A pool of Extractor tasks then estimates
 * them. Results build up in sourceToTargetModel across input files, so a phrase estimated for an
 * earlier file is reused rather than estimated again. main must call setOutputPrefix before
 * process, because output file names are built from outputPrefix.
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

public class SBSMTSystem {

	protected Configuration config;
	protected Support support;
	protected List<String> inputFileList;
	protected String outputPrefix;
	/**
	 * Cache shared by every input file in one run; entries are added after each file and are not
	 * removed by the code shown.
	 */
	protected Map<Phrase, TranslationTable> sourceToTargetModel;
	/**
	 * Stays null unless config.usesba; process and setOutputPrefix only use it under that flag.
	 */
	protected SBAligner aligner;

	public SBSMTSystem(String configFile) throws IOException {
		config = new Configuration(configFile);
		if (config.verbose)
			config.outputConfig();
		support = new Support(config);

		sourceToTargetModel = new HashMap<Phrase, TranslationTable>();
		if (config.usesba) {
			aligner = new SBAligner(config, support);
		}

	}

	public void process(List<String> inputFiles) throws IOException {

		System.err.println(TimeUtils.now()
				+ " Extracting phrases from the input texts.");

		for (String tradFile : inputFiles) {
			// Here is the list of all source phrases needed to estimate; the
			// set of sentences needed to align
			Set<Phrase> allPhrases = new HashSet<Phrase>();
			// Keys are the phrases that still need estimating; values stay null until the sampling
			// step fills them.
			Map<Phrase, Set<Double>> sourcePhraseList = new HashMap<Phrase, Set<Double>>();

			System.err.println(TimeUtils.now() + " Processing " + tradFile);
			LineReader lr = new LineReader(tradFile);
			for (String line : lr) {
				Phrase linePhrase = new BasicPhrase(line, support.sourceVocab);
				List<Phrase> phrases = linePhrase
						.getSubPhrases(config.maxSourcePhraseLength);
				for (Phrase sourcePhrase : phrases) {
					// Already estimated for an earlier file, so it is written again for this file
					// but not re-estimated.
					if (sourceToTargetModel.containsKey(sourcePhrase)) {
						allPhrases.add(sourcePhrase);
						continue;
					}
					// Repeated within this file and already queued, and allPhrases already holds
					// it.
					if (sourcePhraseList.containsKey(sourcePhrase)) {
						continue;
					}

					int[] bounds = support.sourceSA
							.findAllInstanceOfPhrase(sourcePhrase);
					// A negative bound means the phrase does not occur in the source corpus; it is
					// dropped and gets no output.
					if (bounds[0] < 0 || bounds[1] < 0) {
						continue;
					}

					// The stored suffix-array range is what the sampling methods later read
					// through getLowBound and getUpBound.
					sourcePhrase.setBounds(bounds);
					sourcePhraseList.put(sourcePhrase, null);
					allPhrases.add(sourcePhrase);
				}
			}
			lr.close();

			System.err.println("[INFO] Phrase number: " + allPhrases.size()
					+ ", in which " + sourcePhraseList.size()
					+ " need to estimate");

			System.err
					.println(TimeUtils.now()
							+ " Doing the sampling to select example for extracted source phrases.");

			if (config.sbabiasedsampling) {
				// SBA-based biased sampling: prefer already aligned sentences
				for (Phrase sourcePhrase : sourcePhraseList.keySet()) {
					Set<Double> sample = sbaBiasedSampling(sourcePhrase,
							support.sourceCA, support.sourceSA,
							config.sampleSize, support.alignments.keySet());
					// Replacing the value of an existing key is not a structural change to the
					// HashMap, so iterating keySet meanwhile is allowed.
					sourcePhraseList.put(sourcePhrase, sample);
				}
			} else {
				// Evenly spaced sampling over all occurrences
				for (Phrase sourcePhrase : sourcePhraseList.keySet()) {
					Set<Double> sample = rndSampling(sourcePhrase,
							support.sourceCA, support.sourceSA,
							config.sampleSize);
					sourcePhraseList.put(sourcePhrase, sample);
				}
			}

			if (config.usesba) {
				Set<Integer> selectedSentences = new HashSet<Integer>();
				for (Phrase sourcePhrase : sourcePhraseList.keySet()) {
					for (Double position : sourcePhraseList.get(sourcePhrase)) {
						// Decodes the packed position; with sentenceMaxLength 100, position 4207.0
						// gives sentence 42 (offset 7 is discarded).
						Integer sentenceId = (int) (position / config.sentenceMaxLength);
						selectedSentences.add(sentenceId);
					}
				}

				System.err.println("[INFO] Selected sentence number: "
						+ selectedSentences.size());

				// Sentences that already have alignments are not sent to the aligner again.
				selectedSentences.removeAll(support.alignments.keySet());

				System.err
						.println("[INFO] Selected sentence number (after filtering): "
								+ selectedSentences.size());

				aligner.align(selectedSentences);

				System.err.println(TimeUtils.now()
						+ "Computing lexical scores.");
				// Lexical scores are recomputed after the new alignments and before any Extractor
				// task runs, so the tasks see the updated scores.
				support.computeLex();

			}

			System.err.println(TimeUtils.now() + "Extracting phrases.");
			List<FutureTask<TranslationTable>> taskList = new ArrayList<FutureTask<TranslationTable>>();
			ExecutorService pool = Executors
					.newFixedThreadPool(config.nbrThread);
			for (Phrase sourcePhrase : sourcePhraseList.keySet()) {
				Extractor estimator = new Extractor(config, support);
				estimator.setup(sourcePhrase, sourcePhraseList.get(sourcePhrase));
				FutureTask<TranslationTable> task = new FutureTask<TranslationTable>(
						estimator);
				taskList.add(task);
				if (!pool.isShutdown()) {
					pool.submit(task);
				}
			}

			int id = 0;
			int total = sourcePhraseList.size();
			// Results are collected in submission order and get blocks for each one; any
			// interrupted or failed task ends the JVM with status 1.
			for (FutureTask<TranslationTable> task : taskList) {
				id++;
				System.err.print(id + " of " + total + "\r");

				TranslationTable ttb = null;
				try {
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

			System.err.println(id + " of " + total + " at " + TimeUtils.now());
			pool.shutdown();

			System.err.println(TimeUtils.now() + "Writing output.");
			// Output names are <input>.<outputPrefix>.pt and <input>.<outputPrefix>.ot, both
			// written in UTF-8.
			PrintStream pt = new PrintStream(tradFile + "." + outputPrefix
					+ ".pt", "UTF-8");
			PrintStream ot = new PrintStream(tradFile + "." + outputPrefix
					+ ".ot", "UTF-8");

			// Passing allPhrases rather than only the new keys means phrases reused from earlier
			// files are written too.
			output(sourceToTargetModel, allPhrases, pt, ot);

			pt.close();
			ot.close();
		}
	}

	/**
	 * Writes the phrase-table and reordering entries for each phrase in phraseList that has a
	 * model and skips the rest. Entries follow the set's iteration order, not input order.
	 */
	public void output(Map<Phrase, TranslationTable> s2tModels,
			Set<Phrase> phraseList, PrintStream pt, PrintStream ot) {
		for (Phrase sourcePhrase : phraseList) {
			if (s2tModels.containsKey(sourcePhrase)) {
				TranslationTable ttb = s2tModels.get(sourcePhrase);
				ttb.writePhraseTableWithApproximateInverseTranslationModel(pt);
				ttb.writeReorderingTable(ot, true);
			}
		}
	}

	/**
	 * Tops sample up to size from pool: the whole pool if it fits in the remaining room, otherwise
	 * every interval-th entry. Example: size 100, empty sample, pool 250 gives interval 2 and
	 * takes indices 0, 2, 4 and so on until 100 values are held. Duplicate values do not grow the
	 * Set, so the loop keeps going.
	 */
	private void fillup(List<Double> pool, Set<Double> sample, int size) {
		if (sample.size() >= size) {
			return;
		}

		if (pool.size() <= size - sample.size()) {
			sample.addAll(pool);
		} else {
			// Integer division: for a pool of 150 and 100 free slots the interval is 1, so only
			// the first 100 entries are taken.
			int interval = Math.max(1, pool.size() / (size - sample.size()));
			for (int index = 0; index < pool.size() && sample.size() < size; index += interval) {
				sample.add(pool.get(index));
			}
		}
	}

	/**
	 * Scans every suffix in the phrase's inclusive range and packs each occurrence as sentenceId *
	 * sentenceMaxLength + offset. Occurrences in sentences that are already aligned go to sample1
	 * and the others to sample2, so aligned ones fill the sample first.
	 */
	private Set<Double> sbaBiasedSampling(Phrase phrase, CorpusArray ca,
			SuffixArray sa, int sampleSize, Set<Integer> aligned) {
		Set<Double> samples = new HashSet<Double>();
		List<Double> sample1 = new ArrayList<Double>();
		List<Double> sample2 = new ArrayList<Double>();
		int upBound = phrase.getUpBound();
		int lowBound = phrase.getLowBound();

		for (int suffixIndex = lowBound; suffixIndex <= upBound; ++suffixIndex) {
			int sentenceId = sa.getSentenceId(suffixIndex);
			if (aligned.contains(sentenceId)) {
				int corpusIndex = sa.getCorpusIndex(suffixIndex);
				int offset = corpusIndex - ca.getSentencePosition(sentenceId);
				sample1.add((double) sentenceId * config.sentenceMaxLength + offset);
			} else {
				int corpusIndex = sa.getCorpusIndex(suffixIndex);
				int offset = corpusIndex - ca.getSentencePosition(sentenceId);
				sample2.add((double) sentenceId * config.sentenceMaxLength + offset);
			}
		}

		// take occurrences in aligned sentences first, then fill up with the rest
		fillup(sample1, samples, sampleSize);
		fillup(sample2, samples, sampleSize);

		return samples;
	}

	/**
	 * Takes up to sampleSize occurrences at a fixed stride through the suffix range. Example:
	 * count 1000 and sampleSize 100 give interval 10, so it takes suffixes low, low+10 and onward.
	 * A count of 150 gives interval 1, so it takes the first 100. sampleSize must be nonzero
	 * because it is a divisor.
	 */
	private Set<Double> rndSampling(Phrase phrase, CorpusArray ca,
			SuffixArray sa, int sampleSize) {
		Set<Double> samples = new HashSet<Double>();

		int maxsize = Math.min(sampleSize, phrase.getCountInCorpus());
		int upBound = phrase.getUpBound();
		int lowBound = phrase.getLowBound();
		int interval = Math.max(1, phrase.getCountInCorpus() / sampleSize);
		for (int suffixIndex = lowBound, i = 0; suffixIndex <= upBound
				&& i < maxsize; suffixIndex += interval, i++) {
			int corpusIndex = sa.getCorpusIndex(suffixIndex);
			int sentenceId = sa.getSentenceId(suffixIndex);
			int offset = corpusIndex - ca.getSentencePosition(sentenceId);
			samples.add((double) sentenceId * config.sentenceMaxLength + offset);
		}

		return samples;
	}

	/**
	 * Sets the name tag used by process for output files, and also passes it to the aligner when
	 * SBA output is enabled.
	 */
	private void setOutputPrefix(String prefix) {
		this.outputPrefix = prefix;
		if (config.usesba && config.outputsba) {
			aligner.setoutputprefix(outputPrefix);
		}
	}

	public static void main(String[] args) throws IOException {
		String usage = "Usage: OnDemandSMTSystem.jar -c Configuration -i InputTextList (seperate with whitespace) -o outputTag";

		// With fewer than two arguments, prints usage and exits with status 0.
		if (args.length < 2) {
			System.err.println(usage);
			System.exit(0);
		}

		List<String> inputFileList = new ArrayList<String>();
		String configFile = null;
		String outputPrefix = "ondemand.output";
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-c")) {
				if (i + 1 < args.length) {
					configFile = args[++i];
				}
			} else if (args[i].equalsIgnoreCase("-i")) {
				// -i takes every following argument up to the next one starting with "-", so an
				// input name that starts with "-" cannot be given.
				while (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					inputFileList.add(args[++i]);
				}
				if (inputFileList.isEmpty()) {
					System.err
							.println("[ERROR] No input file specified after \"-i\"!");
					System.err.println(usage);
					System.exit(0);
				}
			} else if (args[i].equalsIgnoreCase("-o")) {
				if (i + 1 < args.length) {
					outputPrefix = args[++i];
				}
			}
		}

		// Both -c and at least one input file are required.
		if (configFile == null || inputFileList.size() == 0) {
			System.err.println(usage);
			System.exit(0);
		}

		System.err.println(TimeUtils.now() + "Program Starts!");

		SBSMTSystem sys = new SBSMTSystem(configFile);
		sys.setOutputPrefix(outputPrefix);
		// Only IOException from process is caught here; an IOException from the constructor
		// propagates out of main.
		try {
			sys.process(inputFileList);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

		System.err.println(TimeUtils.now() + "Program terminates!");
	}

}
