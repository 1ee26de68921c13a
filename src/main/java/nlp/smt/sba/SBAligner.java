/*
 * Builds word alignments for a chosen set of sentence pairs in two stages, each run on a thread
 * pool. First, one SBAThread per sentence produces phrase-pair counts, which are summed into a
 * shared phrase table that may already hold counts read from a file in the constructor. Lexical
 * tables derived from that table then fill a source-by-target score matrix per sentence.
 * CutnalignPlus turns each matrix into a list of integers, which is stored as an AlignGrid in
 * support.alignments. Optionally, the counts and alignments are written under the system directory
 * using outputPrefix.
 */
package nlp.smt.sba;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import nlp.datatypes.alignment.AlignGrid;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.io.LineReader;
import nlp.smt.tools.Pair;
import nlp.smt.tools.TimeUtils;

public class SBAligner {

	Configuration config;
	Support support;

	int iterations;
	int maxsamplesize;

	/**
	 * Maps each source phrase to its target phrases and their accumulated counts; only the calling
	 * thread ever writes to it, so a plain HashMap is used.
	 */
	Map<Phrase, Map<Phrase,Double>> phrasetable;

	/**
	 * Used for output file names only in align, so setoutputprefix must be called before align to
	 * take effect.
	 */
	String outputPrefix = "sbaligner.outputprefix";

	public SBAligner(Configuration config, Support support) throws IOException {
		this.config = config;
		this.support = support;
		iterations = config.sbaIterations;
		maxsamplesize = config.sbaMaxSampleSize;

		phrasetable = new HashMap<Phrase, Map<Phrase,Double>>();

		//Load phrasetable if it is given as input, otherwise it will be computed later on
		if(config.sbaPhraseCountFile != null) {
			System.err.println("Reading pre-computed phrasetable from file: "+config.sbaPhraseCountFile);
			LineReader lr = new LineReader(config.sbaPhraseCountFile);
			for(String line : lr) {
				// Each line must split on " ||| " into at least three fields: source, target and
				// count.
				String[] parts = line.split(" \\|\\|\\| ");
				Phrase sourcePhrase = new BasicPhrase(parts[0].trim(),support.sourceVocab);
				Phrase targetPhrase = new BasicPhrase(parts[1].trim(),support.targetVocab);
				Double count = Double.valueOf(parts[2].trim());
				if(!phrasetable.containsKey(sourcePhrase)) {
					phrasetable.put(sourcePhrase, new HashMap<Phrase, Double>());
				}
				// If a source/target pair appears twice in the file, the last count read replaces
				// the earlier one rather than adding to it.
				phrasetable.get(sourcePhrase).put(targetPhrase, count);
			}
			lr.close();
		}
	}

	public void setoutputprefix(String outputPrefix) {
		this.outputPrefix = outputPrefix;
	}

	public void align(Set<Integer> sentenceSet) throws IOException {

		System.err.println(TimeUtils.now()+" Computing alignements for selected sentences.");
		System.err.println(TimeUtils.now()+" Step 1: Anymalign process: iterations="+iterations+"; maxsamplesize="+maxsamplesize);

		List<FutureTask<Map<Phrase, Map<Phrase, Double>>>> step1TaskList = new ArrayList<FutureTask<Map<Phrase, Map<Phrase, Double>>>>();
		// Each sentence becomes one task, and the pool runs config.nbrThread of them at a time.
		ExecutorService pool = Executors.newFixedThreadPool(config.nbrThread);

		int currentId = 0;

		for(Integer sentenceId : sentenceSet) {
			Phrase srcSentence = support.sourceCA.getSentence(sentenceId);
			Phrase tgtSentence = support.targetCA.getSentence(sentenceId);

			SBAThread anymaligner = new SBAThread(support.sourceCA, support.targetCA);
			anymaligner.setup(srcSentence, tgtSentence, iterations, maxsamplesize);

			FutureTask<Map<Phrase, Map<Phrase, Double>>> atask = new FutureTask<Map<Phrase, Map<Phrase, Double>>>(anymaligner);
			step1TaskList.add(atask);
			if (!pool.isShutdown()) {
				pool.submit(atask);
			}

			// Every 10000 submitted tasks, this thread blocks until that batch finishes and merges
			// the results, so finished per-sentence maps can be released instead of all being held
			// until the end.
			if(step1TaskList.size()==10000) {
				for(FutureTask<Map<Phrase, Map<Phrase, Double>>> task : step1TaskList) {
					Map<Phrase, Map<Phrase, Double>> result = null;
					try {
						result = task.get();
						this.updatephrasetable(phrasetable, result);
						currentId++;
						System.err.print("\rCurrent sentenceId = "+currentId);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Any failed or interrupted task stops the whole process.
						System.exit(1);
					} catch (ExecutionException e) {
						e.printStackTrace();
						System.exit(1);
					}
				}
				step1TaskList.clear();
			}
		}
		// Retrieve results
		for(FutureTask<Map<Phrase, Map<Phrase, Double>>> task : step1TaskList) {
			// This merges the final partial batch, or every task when the set holds fewer than
			// 10000 sentences.
			Map<Phrase, Map<Phrase, Double>> result = null;
			try {
				result = task.get();
				this.updatephrasetable(phrasetable, result);
				currentId++;
				System.err.print("\rCurrent sentenceId = "+currentId);
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.exit(1);
			} catch (ExecutionException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		step1TaskList.clear();

		// The pool is shut down only after all results are read; step 2 needs a fresh pool because
		// a shut-down pool rejects new tasks.
		pool.shutdown();

		System.err.println();
		System.err.println("source counts = "+phrasetable.size());

		System.err.println(TimeUtils.now()+"Step 2: Cutnalign process.");

		// Initialize the lexical matching probabilities from the phrase-table
		Pair<Map<Integer, Map<Integer, Double>>, Map<Integer, Map<Integer, Double>>> lexicalAssociationTables = SubSententialAlignmentExtraction.initializeTables(phrasetable);

		// These are passed to initializeMatrix together with the sentences to score each
		// source/target token cell.
		Map<Integer, Map<Integer, Double>> lexs2t = lexicalAssociationTables.first;
		Map<Integer, Map<Integer, Double>> lext2s = lexicalAssociationTables.second;

		List<FutureTask<Pair<Integer,List<Integer>>>> step2TaskList = new ArrayList<FutureTask<Pair<Integer,List<Integer>>>>();
		pool = Executors.newFixedThreadPool(config.nbrThread);

		for(int sentenceId : sentenceSet) {
			Phrase srcSentence = support.sourceCA.getSentence(sentenceId);
			Phrase tgtSentence = support.targetCA.getSentence(sentenceId);

			// Run CutnalignPlus
			int srclength = srcSentence.size();
			int tgtlength = tgtSentence.size();

			// Initializing
			double[][] matrix = new double[srclength][tgtlength];
			// The matrix has one row per source token and one column per target token, so a
			// 5-token source and a 7-token target give a 5x7 matrix; it is filled in place.
			SubSententialAlignmentExtraction.initializeMatrix(srcSentence, tgtSentence, matrix, lexs2t, lext2s, config.sbaMatrixNormalization);

			// The sentence id travels with the task so that its result can say which sentence it
			// belongs to.
			CutnalignPlus estimator = new CutnalignPlus(matrix, config.sentenceMaxLength, sentenceId);
			FutureTask<Pair<Integer,List<Integer>>> task = new FutureTask<Pair<Integer,List<Integer>>>(estimator);
			step2TaskList.add(task);
			if (!pool.isShutdown()) {
				pool.submit(task);
			}
		}
		pool.shutdown();

		// This resets the progress counter so it counts step 2 results from one.
		currentId = 0;
		// Retrieve results
		for(FutureTask<Pair<Integer,List<Integer>>> task : step2TaskList) {
			Pair<Integer,List<Integer>> result = null;
			try {
				result = task.get();
				currentId++;
				System.err.print("\rCurrent sentenceId = "+currentId);
				// The result's own id is the key, so an alignment already stored for that sentence
				// is replaced.
				Integer sentenceId = result.first;
				AlignGrid alignment = new AlignGrid(result.second);
				support.alignments.put(sentenceId, alignment);
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.exit(1);
			} catch (ExecutionException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		System.err.println();
		step2TaskList.clear();

		if(config.outputsba) {
			// The file uses the same "source ||| target ||| count" layout the constructor reads,
			// and it holds any preloaded counts plus those added in step 1.
			PrintStream pcs = new PrintStream(config.systemDir+File.separator+outputPrefix+".pcs", "UTF-8");
			for(Phrase sourcephrase : phrasetable.keySet()) {
				for(Phrase targetphrase : phrasetable.get(sourcephrase).keySet()) {
					pcs.println(sourcephrase.toString()+" ||| "+targetphrase.toString()+" ||| "+phrasetable.get(sourcephrase).get(targetphrase));
				}
			}
			pcs.close();

			// This writes every entry in support.alignments, including any stored before this
			// call.
			PrintStream at = new PrintStream(config.systemDir+File.separator+outputPrefix+".sba-at", "UTF-8");
			for(Integer sentenceId : support.alignments.keySet()) {
				AlignGrid align = support.alignments.get(sentenceId);
				at.println(sentenceId+" ||| "+align.toString());
			}
			at.close();
		}
	}

	/**
	 * Adds each count in other to phrasetable2, creating missing inner maps; a pair not yet
	 * present starts at 0.0. For example, a stored 2.0 plus an incoming 0.5 gives 2.5.
	 */
	private void updatephrasetable(Map<Phrase, Map<Phrase, Double>> phrasetable2, Map<Phrase, Map<Phrase, Double>> other) {
		for(Phrase srcphrase : other.keySet()) {
			if(!phrasetable2.containsKey(srcphrase)) {
				phrasetable2.put(srcphrase, new HashMap<Phrase, Double>());
			}
			Map<Phrase, Double> targettable = phrasetable2.get(srcphrase);
			Map<Phrase, Double> targetother = other.get(srcphrase);

			for(Phrase tgtphrase : targetother.keySet()) {
				if(!targettable.containsKey(tgtphrase)) {
					targettable.put(tgtphrase, 0.0);
				}
				targettable.put(tgtphrase, targettable.get(tgtphrase) + targetother.get(tgtphrase));
			}
		}
	}

}
