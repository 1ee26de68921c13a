/*
 * Builds and holds the data a translation model is constructed from: vocabularies, corpus arrays
 * and suffix arrays for both languages, sentence alignments and lexical translation tables. The
 * constructor fills all of it. It compiles or loads the two corpus sides in parallel and waits for
 * both, then reads either GIZA alignments with their lexical tables or SBA alignments. computeLex
 * can later replace the lexical tables with ones counted from the alignments held. The fields are
 * public and are written directly by the tasks the constructor starts, so they are complete only
 * after it returns.
 */
package nlp.datatypes.system;

import java.io.File;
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
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.LineReader;
import nlp.smt.tools.Counts;
import nlp.smt.tools.TimeUtils;

/**
 * Class whose purpose is to hold the main data structure that will be used for construction of the translation model.
 */


public class Support {
	/**
	 * The corpus step must finish before the alignment step, because loading the lexical tables
	 * maps words through sourceVocab and targetVocab, and LexProbs reads sourceCA and targetCA.
	 */
	public Support(Configuration config) throws IOException {
		
		if(config.compileCorpus) {
			System.err.println(TimeUtils.now() + "Compiling the training corpus.");
			List<FutureTask<String>> tasks = new ArrayList<FutureTask<String>>();
			// Two threads, one per language side; the two tasks write disjoint fields of this
			// object, with the source task filling the source* fields and the target task the
			// target* fields.
			ExecutorService pool= Executors.newFixedThreadPool(2);
			
			String sourcecorpusname = config.dataDir + File.separator + config.sourceCorpusName;
			TextCorpusCompiler sourcecompiler = new TextCorpusCompiler(sourcecorpusname,this,true);
			FutureTask<String> task1 = new FutureTask<String>(sourcecompiler);
			tasks.add(task1);
			
			String targetcorpusname = config.dataDir + File.separator + config.targetCorpusName;
			TextCorpusCompiler targetcompiler = new TextCorpusCompiler(targetcorpusname,this,false);
			FutureTask<String> task2 = new FutureTask<String>(targetcompiler);
			tasks.add(task2);
			
			if(!pool.isShutdown()) {
				pool.submit(task1);
				pool.submit(task2);			
			}
			
			// shutdown lets the two queued tasks finish but accepts no more, so the pool threads
			// end once both are done.
			pool.shutdown();
			
			// get() blocks until each side is done, which makes the fields set by the tasks usable
			// below. A failed task fails the construction with its cause.
			for (FutureTask<String> task : tasks) {
				try {
					String msg = task.get();
					System.err.println(TimeUtils.now() + msg);
				} catch (InterruptedException e) {
					throw new IOException(e);
				} catch (ExecutionException e) {
					throw new IOException(e.getCause());
				}
			}
			
			// The text dumps are named from corpusName rather than from the input corpus names;
			// with dataDir "data", corpusName "ep" and sourceLang "fr", the first file is
			// data/ep.fr.vcb-txt.
			if(config.writeCompiledCorpus) {
				{// Write the vocabulary to disk
					String sourcebinaryVocabFilename = config.dataDir + File.separator + config.corpusName + "." + config.sourceLang + ".vcb-txt";
					System.err.println(TimeUtils.now() + "Writing binary source vocabulary to disk at "
							+ sourcebinaryVocabFilename);
					PrintStream sourcevocabOut = new PrintStream(sourcebinaryVocabFilename,"UTF-8");
					sourceVocab.writeExternalText(sourcevocabOut);
					sourcevocabOut.close();
					
					String targetbinaryVocabFilename = config.dataDir + File.separator + config.corpusName + "." + config.targetLang + ".vcb-txt";
					System.err.println(TimeUtils.now() + "Writing binary target vocabulary to disk at "
							+ targetbinaryVocabFilename);
					PrintStream targetvocabOut = new PrintStream(targetbinaryVocabFilename,"UTF-8");
					targetVocab.writeExternalText(targetvocabOut);
					targetvocabOut.close();
				}
				{// Write the corpus to disk
					String sourcebinaryCorpusFilename = config.dataDir + File.separator + config.corpusName + "." + config.sourceLang + ".cpa-txt";
					System.err.println(TimeUtils.now() + "Writing binary source vocabulary to disk at "
							+ sourcebinaryCorpusFilename);
					PrintStream sourceCorpusOut = new PrintStream(sourcebinaryCorpusFilename,"UTF-8");
					sourceCA.writeExternalText(sourceCorpusOut);
					sourceCorpusOut.close();
					
					String targetbinaryCorpusFilename = config.dataDir + File.separator + config.corpusName + "." + config.targetLang + ".cpa-txt";
					System.err.println(TimeUtils.now() + "Writing binary source vocabulary to disk at "
							+ targetbinaryCorpusFilename);
					PrintStream targetCorpusOut = new PrintStream(targetbinaryCorpusFilename,"UTF-8");
					targetCA.writeExternalText(targetCorpusOut);
					targetCorpusOut.close();
				}
				{// Write the suffix array to disk
					String binarySourceSuffixesFilename = config.dataDir + File.separator + config.corpusName + "." + config.sourceLang +".rsfa-txt";
					System.err.println(TimeUtils.now() + "Writing binary source suffixe array to disk at "
							+ binarySourceSuffixesFilename);
					PrintStream sourceSAOut = new PrintStream(binarySourceSuffixesFilename,"UTF-8");
					sourceSA.writeExternalText(sourceSAOut);	
					sourceSAOut.close();
					
					String binaryTargetSuffixesFilename = config.dataDir + File.separator + config.corpusName + "." + config.targetLang +".rsfa-txt";
					System.err.println(TimeUtils.now() + "Writing binary target suffixe array to disk at "
							+ binaryTargetSuffixesFilename);
					PrintStream targetSAOut = new PrintStream(binaryTargetSuffixesFilename,"UTF-8");
					targetSA.writeExternalText(targetSAOut);
					targetSAOut.close();
				}
			}
		} else {
			System.err.println(TimeUtils.now() + "Loading the training corpus.");
			List<FutureTask<String>> tasks = new ArrayList<FutureTask<String>>();
			ExecutorService pool = Executors.newFixedThreadPool(2);
			
			// TextCorpusLoader receives the whole configuration instead of a corpus name. Its
			// results are joined the same way as above, and a failure again ends construction with
			// an IOException.
			TextCorpusLoader sourceloader = new TextCorpusLoader(config,this,true);
			FutureTask<String> task1 = new FutureTask<String>(sourceloader);
			tasks.add(task1);
			
			TextCorpusLoader targetloader = new TextCorpusLoader(config,this,false);
			FutureTask<String> task2 = new FutureTask<String>(targetloader);
			tasks.add(task2);
			
			if(!pool.isShutdown()) {
				pool.submit(task1);
				pool.submit(task2);			
			}
			pool.shutdown();
			
			for (FutureTask<String> task : tasks) {
				try {
					String msg = task.get();
					System.err.println(msg);
				} catch (InterruptedException e) {
					throw new IOException(e);
				} catch (ExecutionException e) {
					throw new IOException(e.getCause());
				}
			}
		}

		if (config.usegiza) {
			
			// Each line of the GIZA file becomes one AlignGrid keyed by its 0-based line number,
			// so the key is the line's position in the file. A line that fails to parse stops the
			// whole JVM with status -1.
			String alignmentFile = config.dataDir + File.separator + config.gizaAlignmentsFileName;
			alignments = new HashMap<Integer, AlignGrid>();
			System.err
					.println("Loading alignment from "
							+ alignmentFile);
			LineReader alignReader = new LineReader(
					alignmentFile);
			int lineNumber = 0;

			for (String line : alignReader) {
				try {
					AlignGrid grid = new AlignGrid(
							line);
					alignments.put(lineNumber, grid);
				} catch (Exception e) {
					System.err
							.println("Problem on construction a alignment from a string line ("
									+ lineNumber + ")");
					System.exit(-1);
				}
				lineNumber++;
			}
			alignReader.close();
			
			if (config.compileLex) {
				System.err.println("Constructing alignment table from file "
						+ alignmentFile);
				// LexProbs is given both corpus arrays, the alignments just read and the value
				// 0.0f. The two files it writes are read straight back below; without compileLex
				// they must already exist, otherwise an IOException is logged and the tables below
				// stay empty.
				float prob = 0.0f;
				LexProbs lexProbs = new LexProbs(sourceCA, targetCA,
						alignments, prob);
				PrintStream wtT2S = new PrintStream(config.wordTradT2SFile,"UTF-8");			
				PrintStream wtS2T = new PrintStream(config.wordTradS2TFile,"UTF-8");			
				System.err.println(TimeUtils.now() + "Writing lexical probability files to disk.");
				lexProbs.writeLexProbs(wtS2T, wtT2S);
				wtS2T.close();
				wtT2S.close();
			}			
				
			System.err.println("Load word trad S2T file " + config.wordTradS2TFile);
			wordTradS2T = new HashMap<Integer, HashMap<Integer, Double>>();		
			try {
				LineReader lineReader = new LineReader(config.wordTradS2TFile);
				// Each valid line has three whitespace-separated fields: source word, target word
				// and probability. For example, "maison house 0.7" stores 0.7 under the ID of
				// maison, then the ID of house. A repeated pair overwrites the earlier value,
				// lines with another field count are reported and skipped, and a non-numeric third
				// field throws a NumberFormatException that is not caught here.
				for(String line : lineReader) {
					String[] wordArray = line.split("\\s+");
					if(wordArray.length ==3){
						int s = sourceVocab.getID(wordArray[0]);
						if(wordTradS2T.containsKey(s)) {
							wordTradS2T.get(s).put(targetVocab.getID(wordArray[1]), Double.valueOf(wordArray[2]));
						} else {
							HashMap<Integer,Double> proba = new HashMap<Integer,Double>();
							proba.put(targetVocab.getID(wordArray[1]), Double.valueOf(wordArray[2]));
							wordTradS2T.put(s,proba);
						}
					} else {
						System.err.println(line + "||| has some probleme");
					}
				}
				lineReader.close();
			} catch (IOException e) {
				System.err.println("Can not find or open the file: "
						+ config.wordTradS2TFile);
				e.printStackTrace();
			}	
			
			System.err.println("Load word trad T2S file " + config.wordTradT2SFile);
			wordTradT2S = new HashMap<Integer, HashMap<Integer, Double>>();		
			try {
				LineReader lineReader = new LineReader(config.wordTradT2SFile);
				for(String line : lineReader) {
					// Same format reversed: the first field is looked up in targetVocab and the
					// second in sourceVocab.
					String[] wordArray = line.split("\\s+");
					if(wordArray.length ==3){
						int t = targetVocab.getID(wordArray[0]);
						if(wordTradT2S.containsKey(t)) {
							wordTradT2S.get(t).put(sourceVocab.getID(wordArray[1]), Double.valueOf(wordArray[2]));
						} else {
							HashMap<Integer,Double> proba = new HashMap<Integer,Double>();
							proba.put(sourceVocab.getID(wordArray[1]), Double.valueOf(wordArray[2]));
							wordTradT2S.put(t,proba);
						}
					} else {
						System.err.println(line + "||| has some probleme");
					}
				}
				lineReader.close();
			} catch (IOException e) {
				System.err.println("Can not find or open the file: "
						+ config.wordTradT2SFile);
				e.printStackTrace();
			}
			// SBA alignments are not loaded when the GIZA alignments are used
			return;
		}
		
		if (config.usesba) {
			// The map is created even when no SBA file is named, so getAlignment then returns null
			// instead of failing; with neither flag set, alignments stays null.
			alignments = new HashMap<Integer, AlignGrid>();
			if (config.sbaAlignmentsFileName != null
					&& !config.sbaAlignmentsFileName.equals("")) {

				String alignmentFile = config.dataDir + File.separator + config.sbaAlignmentsFileName;
				
				System.err.println("Loading alignment caches: "
						+ alignmentFile);
				LineReader lr = new LineReader(alignmentFile);
				for (String line : lr) {
					// Each line reads "id ||| grid text": a line starting "12 ||| " stores the
					// AlignGrid parsed from the part after the separator under key 12. Unlike the
					// GIZA branch, parse errors and lines without the separator throw out of the
					// constructor.
					String[] parts = line.trim().split(" \\|\\|\\| ");
					Integer sentenceId = Integer.valueOf(parts[0]);
					AlignGrid alignment = new AlignGrid(
							parts[1]);
					alignments.put(sentenceId, alignment);
				}
				lr.close();
			}
		}
		
	}

	/**
	 * Returns null when the sentence id has no grid; alignments is assigned only under usegiza or
	 * usesba, so this requires one of them to have been set.
	 */
	public AlignGrid getAlignment(Integer sentId) {
		return alignments.get(sentId);
	}

	/**
	 * Replaces both lexical tables with ones derived from the current alignments. Every observed
	 * (source, target) pair gets an entry in both directions, and its count goes into lexCountS2T and
	 * lexCountT2S. The corpus arrays and alignments
	 * must already be set.
	 */
	public void computeLex() {
		System.err.println("Computing the lexical scores from the SBA alignment");
		float prob = 0.0f;
		// comptes.counts maps each source ID to a map from target ID to count. The probabilities
		// below come from the same Counts object: forward through getProbability and backward
		// through getReverseProbability.
		Counts<Integer, Integer> comptes = LexProbs.initializeCounts(this.sourceCA, this.targetCA, this.alignments, prob);
		
		wordTradS2T = new HashMap<Integer,HashMap<Integer,Double>>();
		wordTradT2S = new HashMap<Integer,HashMap<Integer,Double>>();
		lexCountS2T = new HashMap<Integer,HashMap<Integer,Integer>>();
		lexCountT2S = new HashMap<Integer,HashMap<Integer,Integer>>();
		for(Integer sourceId : comptes.counts.keySet()) {
			Map<Integer,Integer> map = comptes.counts.get(sourceId);
			// A copy is stored, so lexCountS2T does not share its inner maps with comptes.
			lexCountS2T.put(sourceId, new HashMap<Integer,Integer>(map));
			for(Integer targetId : map.keySet()) {
				// This inverts the nested map: a count stored under source s and target t is
				// stored again under target t and source s, so both count tables hold the same
				// numbers.
				lexCountT2S.computeIfAbsent(targetId, k -> new HashMap<Integer,Integer>()).put(sourceId, map.get(targetId));
				if(!wordTradS2T.containsKey(sourceId)) {
					wordTradS2T.put(sourceId,new HashMap<Integer,Double>());
				}
				wordTradS2T.get(sourceId).put(targetId, (double) comptes.getProbability(sourceId, targetId));
				
				if(!wordTradT2S.containsKey(targetId)) {
					wordTradT2S.put(targetId,new HashMap<Integer,Double>());
				}
				wordTradT2S.get(targetId).put(sourceId, (double) comptes.getReverseProbability(targetId, sourceId));
			}
		}
	}

	public Vocabulary sourceVocab;
	public Vocabulary targetVocab;
	public CorpusArray sourceCA;
	public CorpusArray targetCA;
	public SuffixArray sourceSA;
	public SuffixArray targetSA;
	/**
	 * The outer key is a source word ID, the inner key a target word ID and the value a
	 * probability; the T2S table is keyed the other way round.
	 */
	public Map<Integer, HashMap<Integer,Double>> wordTradS2T;
	public Map<Integer, HashMap<Integer,Double>> wordTradT2S;
	/**
	 * Filled only by computeLex; the constructor leaves both count tables null.
	 */
	public Map<Integer,HashMap<Integer,Integer>> lexCountS2T;
	public Map<Integer,HashMap<Integer,Integer>> lexCountT2S;
	public Map<Integer, AlignGrid> alignments;
	
}
