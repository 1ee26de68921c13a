/*
 * Extracts candidate phrase pairs for one sentence pair of a parallel corpus by repeated random
 * sampling: in each round, every distinct word of either sentence gets an occurrence profile over
 * randomly drawn corpus sentences, and source and target words with equal profiles form a group.
 * Each group is cut down to a contiguous run in each sentence, and that phrase pair's count in a
 * nested source-to-target map goes up by one. The second sampling overload reads the single-word
 * pairs of such a map, scores each word's confidence, stop-lists confident mutually best word
 * pairs and resamples the remaining words into the same map. initializeTables turns a phrase count
 * map into two word-level conditional probability tables, and output prints a map.
 */
package nlp.smt.sba;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Phrase;
import nlp.smt.tools.EntropyCalculator;
import nlp.smt.tools.Pair;

public class SamplingBasedTranspotting {

	/**
	 * Collect sub-phrase pairs of a sentence pair by grouping words that share
	 * the same occurrence profile over randomly sampled corpus sentences.
	 * 
	 * @param sourceCA
	 * @param targetCA
	 * @param sourcesentence
	 * @param targetsentence
	 * @param iterations
	 * @param maxsamplesize
	 * @param showinfo
	 * @return
	 */

	public static Map<Phrase, Map<Phrase, Double>> samplingBasedTranspot(
			CorpusArray sourceCA, CorpusArray targetCA,
			Phrase sourcesentence, Phrase targetsentence, int iterations,
			int maxsamplesize, boolean showinfo) {
		// The same sentence id is used to read both corpus arrays, so source and target sentences
		// are paired by index and ids are drawn from the source sentence count.
		int corpussize = sourceCA.getSentenceCount();

		// Maps source phrase to target phrase to the number of rounds that produced the pair;
		// groups in one round hold disjoint source words, so a pair gains at most one per round.
		Map<Phrase, Map<Phrase, Double>> result = new HashMap<Phrase, Map<Phrase, Double>>();
		Random random = new Random();

		// Each round draws a fresh sample size in 0 to maxsamplesize - 1; Random.nextInt throws
		// IllegalArgumentException when maxsamplesize is not positive.
		for (int iter = 0; iter < iterations; iter++) {
			// choose a random sample size
			int samplesize = random.nextInt(maxsamplesize);

			// put source words into a map
			Map<Integer, SBAProfile> sourceword_vec = new HashMap<Integer, SBAProfile>();
			Map<Integer, SBAProfile> targetword_vec = new HashMap<Integer, SBAProfile>();
			// A word repeated in the sentence gets a single profile, keyed by its id.
			for (int i = 0; i < sourcesentence.size(); i++) {
				int wordid = sourcesentence.getWordID(i);
				if (!sourceword_vec.containsKey(wordid))
					sourceword_vec.put(wordid, new SBAProfile(samplesize));
			}

			for (int i = 0; i < targetsentence.size(); i++) {
				int wordid = targetsentence.getWordID(i);
				if (!targetword_vec.containsKey(wordid))
					targetword_vec.put(wordid, new SBAProfile(samplesize));
			}

			// Sentences are drawn with replacement, so the same corpus sentence can fill several
			// slots; slot i of a word's profile is set when the word occurs in the i-th drawn
			// sentence.
			for (int i = 0; i < samplesize; i++) {
				// randomly pick a sentence
				int sentenceid = random.nextInt(corpussize);
				int sourcestart = sourceCA.getSentencePosition(sentenceid);
				int sourceend = sourceCA.getSentenceEndPosition(sentenceid) - 1;

				for (int position = sourcestart; position < sourceend; position++) {

					Integer wordid = sourceCA.getWordId(position);
					if (sourceword_vec.containsKey(wordid))
						sourceword_vec.get(wordid).set(i, 1);
				}

				int targetstart = targetCA.getSentencePosition(sentenceid);
				int targetend = targetCA.getSentenceEndPosition(sentenceid) - 1;

				for (int position = targetstart; position < targetend; position++) {

					Integer wordid = targetCA.getWordId(position);
					if (targetword_vec.containsKey(wordid))
						targetword_vec.get(wordid).set(i, 1);
				}

			}

			// group words with the same sample vector
			Map<SBAProfile, Pair<List<Integer>, List<Integer>>> vec_words = new HashMap<SBAProfile, Pair<List<Integer>, List<Integer>>>();
			// Source words whose profiles are equal as map keys fall into the same group, so each
			// group gathers words seen in exactly the same sampled sentences.
			for (Integer srcword : sourceword_vec.keySet()) {
				SBAProfile profile = sourceword_vec.get(srcword);
				if (!vec_words.containsKey(profile)) {
					vec_words.put(profile, new Pair<List<Integer>, List<Integer>>(
							new ArrayList<Integer>(), new ArrayList<Integer>()));
				}
				vec_words.get(profile).first.add(srcword);
			}

			// A target word joins a group only if some source word has an equal profile; other
			// target words are dropped, and a group may end with no target words.
			for (Integer tgtword : targetword_vec.keySet()) {
				SBAProfile profile = targetword_vec.get(tgtword);

				if (vec_words.containsKey(profile)) {
					vec_words.get(profile).second.add(tgtword);
				}
			}

			for (SBAProfile profile : vec_words.keySet()) {
				// for each group, add source-target phrase pair
				Pair<List<Integer>, List<Integer>> words = vec_words.get(profile);
				// Sets remove duplicate ids; groups with more than three distinct words on either
				// side are skipped before the run scan.
				Set<Integer> srcwords = new HashSet<Integer>(words.first);
				Set<Integer> tgtwords = new HashSet<Integer>(words.second);

				// check if the words are consecutive in source phrases and target

				if (srcwords.size() > 3 || tgtwords.size() > 3)
					continue;
				
				List<Integer> sourceAl = new ArrayList<Integer>();
				List<Integer> targetAl = new ArrayList<Integer>();

				// Scans for a run of the group's words in sentence order: a group word extends the
				// run, a repeat of a word already in the run extends it too, and any other word
				// returns the run's words to the set and restarts. Example, group {a,b} over "x a
				// b y": x clears an empty run, a and b are taken, the set empties and the loop
				// stops with [a,b]. Over "a x b" the run ends as [b] alone.
				for (int wordid : sourcesentence.getWordIDs()) {
					Integer srcid = wordid;

					if (srcwords.contains(srcid)) {
						sourceAl.add(srcid);
						srcwords.remove(srcid);

					} else if (sourceAl.contains(srcid)) {
						sourceAl.add(srcid);

					} else {
						// the run is broken: start over
						srcwords.addAll(sourceAl);
						sourceAl.clear();
					}
					if (srcwords.size() == 0)
						break;

				}

				// Same run scan on the target sentence; if the set never empties, targetAl holds
				// whatever run was open when the sentence ended.
				for (int wordid : targetsentence.getWordIDs()) {
					Integer tgtid = wordid;

					if (tgtwords.contains(tgtid)) {
						targetAl.add(tgtid);
						tgtwords.remove(tgtid);

					} else if (targetAl.contains(tgtid)) {
						targetAl.add(tgtid);

					} else {
						// the run is broken: start over
						tgtwords.addAll(targetAl);
						targetAl.clear();
					}
					if (tgtwords.size() == 0)
						break;

				}

				// A pair is recorded only when both scans produced a run, which also skips groups
				// with no target words.
				if (sourceAl.size() != 0 && targetAl.size() != 0

				) {

					int[] sourceIds = new int[sourceAl.size()];
					for (int i = 0; i < sourceIds.length; i++) {
						sourceIds[i] = sourceAl.get(i);
					}
					int[] targetIds = new int[targetAl.size()];
					for (int i = 0; i < targetIds.length; i++) {
						targetIds[i] = targetAl.get(i);
					}

					Phrase sourcephrase = new BasicPhrase(sourceIds,
							sourceCA.getVocabulary());
					// Repeated words can make a run longer than its group, so phrases over seven
					// tokens are checked here and dropped.
					if (sourcephrase.size() > 7)
						continue;
					Phrase targetphrase = new BasicPhrase(targetIds,
							targetCA.getVocabulary());

					if (targetphrase.size() > 7)
						continue;

					// Creates the inner map and a zero count on first sight, then adds one.
					if (!result.containsKey(sourcephrase))
						result.put(sourcephrase, new HashMap<Phrase, Double>());
					Map<Phrase, Double> targetmap = result.get(sourcephrase);
					if (!targetmap.containsKey(targetphrase))
						targetmap.put(targetphrase, 0.0);
					targetmap.put(targetphrase, targetmap.get(targetphrase) + 1);
				}

			}

		}

		// Prints the sentence pair and every collected pair when showinfo is set.
		if (showinfo)
			output(sourcesentence, targetsentence, result);

		return result;

	}

	/**
	 * initialize the probability tables for Gibbs sampling: p(tgtword|srcword)
	 * and p(srcword|tgtword) estimated from the phrase pair counts.
	 * 
	 * @param phrasetable
	 * @return
	 */
	public Pair<Map<Integer, Map<Integer, Double>>, Map<Integer, Map<Integer, Double>>> initializeTables(
			Map<Phrase, Map<Phrase, Double>> phrasetable) {

		// Per source word, the summed counts of all phrase pairs whose source phrase contains it,
		// added once for each occurrence of the word in the phrase.
		Map<Integer, Double> sourceFreqs = new HashMap<Integer, Double>();

		Map<Integer, Double> targetFreqs = new HashMap<Integer, Double>();
		// counts for source to target
		Map<Integer, Map<Integer, Double>> counts2t = new HashMap<Integer, Map<Integer, Double>>();
		// counts target to source
		Map<Integer, Map<Integer, Double>> countt2s = new HashMap<Integer, Map<Integer, Double>>();

		// step 1: collect counts
		for (Phrase sourcephrase : phrasetable.keySet()) {

			Map<Phrase, Double> targetmap = phrasetable.get(sourcephrase);
			for (Phrase targetphrase : targetmap.keySet()) {
				double count = targetmap.get(targetphrase);

				// Every source word of a pair is linked to every target word with the pair's
				// count. Example: pair (s t | u v) with count 2 adds 2 to sourceFreqs[s],
				// counts2t[s][u], counts2t[s][v], countt2s[u][s] and countt2s[v][s].
				for (int sid : sourcephrase.getWordIDs()) {
					Integer srcid = sid;
					if (!sourceFreqs.containsKey(srcid))
						sourceFreqs.put(srcid, 0.0);
					sourceFreqs.put(srcid, sourceFreqs.get(srcid) + count);

					if (!counts2t.containsKey(srcid))
						counts2t.put(srcid, new HashMap<Integer, Double>());
					Map<Integer, Double> targetcounts = counts2t.get(srcid);

					for (int tid : targetphrase.getWordIDs()) {
						Integer tgtid = tid;

						if (!targetcounts.containsKey(tgtid))
							targetcounts.put(tgtid, 0.0);
						targetcounts.put(tgtid, targetcounts.get(tgtid) + count);

						if (!countt2s.containsKey(tgtid))
							countt2s.put(tgtid,
									new HashMap<Integer, Double>());
						Map<Integer, Double> sourcecounts = countt2s
								.get(tgtid);

						if (!sourcecounts.containsKey(srcid))
							sourcecounts.put(srcid, 0.0);
						sourcecounts.put(srcid, sourcecounts.get(srcid)
								+ count);

					}

				}

				for (int tid : targetphrase.getWordIDs()) {
					Integer tgtid = tid;
					if (!targetFreqs.containsKey(tgtid))
						targetFreqs.put(tgtid, 0.0);
					targetFreqs.put(tgtid, targetFreqs.get(tgtid) + count);
				}

			}
		}

		// step 2: estimate p(tgtword|srcword)

		for (Integer srcid : counts2t.keySet()) {
			// Divides each link count by the source word's total in place, so counts2t becomes
			// p(tgt|src); in the example above, p(u|s) = 2/2 = 1 and p(v|s) = 1, so a row can sum
			// above one when target phrases hold several words.
			Double srcFreq = sourceFreqs.get(srcid);
			Map<Integer, Double> targetmap = counts2t.get(srcid);

			for (Integer tgtid : targetmap.keySet()) {

				Double freq = targetmap.get(tgtid);

				targetmap.put(tgtid, freq / srcFreq);

			}

		}

		// step 3: p(srcword|tgtword)

		for (Integer tgtid : countt2s.keySet()) {
			// Same in-place normalisation by the target word's total, turning countt2s into
			// p(src|tgt).
			Double tgtFreq = targetFreqs.get(tgtid);
			Map<Integer, Double> sourcemap = countt2s.get(tgtid);

			for (Integer srcid : sourcemap.keySet()) {

				Double freq = sourcemap.get(srcid);

				sourcemap.put(srcid, freq / tgtFreq);

			}

		}

		// Returns the two maps it filled, now holding probabilities rather than counts.
		return new Pair<Map<Integer, Map<Integer, Double>>, Map<Integer, Map<Integer, Double>>>(
				counts2t, countt2s);

	}

	/**
	 * check whether key has the highest value in table
	 * @param table
	 * @param key
	 * @return
	 */
	public static boolean isTheBest(Map<Integer, Double> table, Integer key) {
		// A key absent from the table is never best; ties with the maximum still count as best.
		if(!table.containsKey(key))
			return false;
		Double thevalue=table.get(key);
		for(Integer thekey:table.keySet()){
			if(table.get(thekey)>thevalue)
				return false;
		}
		return true;
	}
	
	/**
	 * We use the translation knowledge learned from the first iteration as the
	 * prior distribution: confidently aligned single words are excluded, and
	 * the remaining words are aligned again by sampling.
	 * 
	 * @param sourceCA
	 * @param targetCA
	 * @param sourcesentence
	 * @param targetsentence
	 * @param iterations
	 * @param minsamplesize
	 * @param maxsamplesize
	 * @param maxlength
	 * @param result
	 */
	public static void samplingBasedTranspot(CorpusArray sourceCA,
			CorpusArray targetCA, Phrase sourcesentence, Phrase targetsentence,
			int iterations, int minsamplesize, int maxsamplesize, int maxlength,
			Map<Phrase, Map<Phrase, Double>> result) {
		
		
		// step 1: estimate priors from the alignment table
		Set<Integer> srcstoplist=new HashSet<Integer>();
		
		// Words placed on these lists get no profile in the resampling rounds and so never join a
		// group.
		Set<Integer> tgtstoplist=new HashSet<Integer>();

		Map<Integer, Double> sourceConfs = new HashMap<Integer, Double>();

		Map<Integer, Double> targetConfs = new HashMap<Integer, Double>();
		
		
		// counts for source to target
		Map<Integer, Map<Integer, Double>> counts2t = new HashMap<Integer, Map<Integer, Double>>();
		// counts target to source
		Map<Integer, Map<Integer, Double>> countt2s = new HashMap<Integer, Map<Integer, Double>>();

		// step 1: collect counts
		for (Phrase sourcephrase : result.keySet()) {

			// Only pairs of single-word phrases feed the priors; longer phrases are skipped on
			// both sides.
			if(sourcephrase.size()>1)
				continue;
			Map<Phrase, Double> targetmap = result.get(sourcephrase);
			for (Phrase targetphrase : targetmap.keySet()) {
				if(targetphrase.size()>1)
					continue;
				
				double count = targetmap.get(targetphrase);

				for (int sid : sourcephrase.getWordIDs()) {
					Integer srcid = sid;
					if (!sourceConfs.containsKey(srcid))
						sourceConfs.put(srcid, 0.0);
					sourceConfs.put(srcid, sourceConfs.get(srcid) + count);

					if (!counts2t.containsKey(srcid))
						counts2t.put(srcid, new HashMap<Integer, Double>());
					Map<Integer, Double> targetcounts = counts2t.get(srcid);

					for (int tid : targetphrase.getWordIDs()) {
						Integer tgtid = tid;

						if (!targetcounts.containsKey(tgtid))
							targetcounts.put(tgtid, 0.0);
						targetcounts.put(tgtid, targetcounts.get(tgtid) + count);

						if (!countt2s.containsKey(tgtid))
							countt2s.put(tgtid,
									new HashMap<Integer, Double>());
						Map<Integer, Double> sourcecounts = countt2s
								.get(tgtid);

						if (!sourcecounts.containsKey(srcid))
							sourcecounts.put(srcid, 0.0);
						sourcecounts.put(srcid, sourcecounts.get(srcid)
								+ count);

					}

				}

				for (int tid : targetphrase.getWordIDs()) {
					Integer tgtid = tid;
					if (!targetConfs.containsKey(tgtid))
						targetConfs.put(tgtid, 0.0);
					targetConfs.put(tgtid, targetConfs.get(tgtid) + count);
				}

			}
		}

		// step 2: estimate p(tgtword|srcword) and rank it by confs

		for (Integer srcid : counts2t.keySet()) {
			// sourceConfs first holds the word's summed count and is overwritten below with its
			// confidence.
			Double srcFreq = sourceConfs.get(srcid);
			Map<Integer, Double> targetmap = counts2t.get(srcid);

			for (Integer tgtid : targetmap.keySet()) {

				Double freq = targetmap.get(tgtid);

				targetmap.put(tgtid, freq / srcFreq);

			}
			
			// Confidence is log(count) minus the entropy of the word's translation distribution,
			// since -log(1/f) = log(f). Example: a word seen 10 times with a single translation
			// (entropy 0) scores about 2.30 and passes the threshold of 2 below.
			double conf=-Math.log(1.0/srcFreq)-
					EntropyCalculator.calculateEntropy(new ArrayList<Double>(targetmap.values()));
			
			sourceConfs.put(srcid, conf);

		}

		// step 3: p(srcword|tgtword)

		for (Integer tgtid : countt2s.keySet()) {
			Double tgtFreq = targetConfs.get(tgtid);
			Map<Integer, Double> sourcemap = countt2s.get(tgtid);

			for (Integer srcid : sourcemap.keySet()) {

				Double freq = sourcemap.get(srcid);

				sourcemap.put(srcid, freq / tgtFreq);

			}

			// Same confidence score for each target word, from its count and its source
			// distribution.
			double conf=-Math.log(1.0/tgtFreq)-
					EntropyCalculator.calculateEntropy(new ArrayList<Double>(sourcemap.values()));
			
			targetConfs.put(tgtid, conf);
			
		}
		
		// Stop-lists a single-word pair only when both words score above 2 and each is the other's
		// most probable translation in its direction.
		for (Phrase sourcephrase : result.keySet()) {

			if(sourcephrase.size()>1)
				continue;
			Map<Phrase, Double> targetmap = result.get(sourcephrase);
			for (Phrase targetphrase : targetmap.keySet()) {
				if(targetphrase.size()>1)
					continue;
				
				Integer sid=sourcephrase.getWordID(0);
				Integer tid=targetphrase.getWordID(0);
				
				if(sourceConfs.get(sid)>2 &&targetConfs.get(tid)>2 )
					if(isTheBest(counts2t.get(sid), tid)&&isTheBest(countt2s.get(tid), sid)){
						srcstoplist.add(sid);
						tgtstoplist.add(tid);
					}
						
			}
		}
		
		
		
		// step 2: sampling-based alignment

		int corpussize = sourceCA.getSentenceCount();
		Random random = new Random();
		
		// The sample size falls in minsamplesize to maxsamplesize - 1; nextInt needs maxsamplesize
		// greater than minsamplesize.
		for (int iter = 0; iter < iterations; iter++) {
			// choose a random sample size
			int samplesize = random.nextInt(maxsamplesize - minsamplesize)
					+ minsamplesize;

			// put source words into a map
			Map<Integer, SBAProfile> sourceword_vec = new HashMap<Integer, SBAProfile>();
			Map<Integer, SBAProfile> targetword_vec = new HashMap<Integer, SBAProfile>();
			for (int i = 0; i < sourcesentence.size(); i++) {
				Integer wordid = sourcesentence.getWordID(i);
				
				// Stop-listed words are skipped, so only words without a confident alignment are
				// resampled.
				if(srcstoplist.contains(wordid))
					continue;
				if (!sourceword_vec.containsKey(wordid))
					sourceword_vec.put(wordid, new SBAProfile(samplesize));
			}

			for (int i = 0; i < targetsentence.size(); i++) {
				Integer wordid = targetsentence.getWordID(i);
				if(tgtstoplist.contains(wordid))
					continue;
				
				
				if (!targetword_vec.containsKey(wordid))
					targetword_vec.put(wordid, new SBAProfile(samplesize));
			}

			for (int i = 0; i < samplesize; i++) {
				// randomly pick a sentence
				int sentenceid = random.nextInt(corpussize);
				int sourcestart = sourceCA.getSentencePosition(sentenceid);
				int sourceend = sourceCA.getSentenceEndPosition(sentenceid) - 1;

				for (int position = sourcestart; position < sourceend; position++) {

					Integer wordid = sourceCA.getWordId(position);
					if (sourceword_vec.containsKey(wordid))
						sourceword_vec.get(wordid).set(i, 1);
				}

				int targetstart = targetCA.getSentencePosition(sentenceid);
				int targetend = targetCA.getSentenceEndPosition(sentenceid) - 1;

				for (int position = targetstart; position < targetend; position++) {

					Integer wordid = targetCA.getWordId(position);
					if (targetword_vec.containsKey(wordid))
						targetword_vec.get(wordid).set(i, 1);
				}

			}

			// group words with the same sample vector
			Map<SBAProfile, Pair<List<Integer>, List<Integer>>> vec_words = new HashMap<SBAProfile, Pair<List<Integer>, List<Integer>>>();
			for (Integer srcword : sourceword_vec.keySet()) {
				SBAProfile profile = sourceword_vec.get(srcword);
				if (!vec_words.containsKey(profile)) {
					vec_words
					.put(profile, new Pair<List<Integer>, List<Integer>>(
							new ArrayList<Integer>(),
							new ArrayList<Integer>()));
				}
				vec_words.get(profile).first.add(srcword);
			}

			for (Integer tgtword : targetword_vec.keySet()) {
				SBAProfile profile = targetword_vec.get(tgtword);

				if (vec_words.containsKey(profile)) {
					vec_words.get(profile).second.add(tgtword);
				}
			}

			for (SBAProfile profile : vec_words.keySet()) {
				// for each group, add source-target phrase pair

				Pair<List<Integer>, List<Integer>> words = vec_words
						.get(profile);
				Set<Integer> srcwords = new HashSet<Integer>(words.first);
				Set<Integer> tgtwords = new HashSet<Integer>(words.second);

				// maxlength caps the number of distinct words per side instead of the fixed limit
				// of three used by the other overload.
				if (srcwords.size() <= maxlength && tgtwords.size() <= maxlength) {
				
					// check if the words are consecutive in source phrases and
					// target
			
					List<Integer> sourceAl = new ArrayList<Integer>();
					List<Integer> targetAl = new ArrayList<Integer>();

					// A single-word group skips the run scan and is taken as is, so where the word
					// sits in the sentence does not matter.
					if (srcwords.size() > 1)
					{							
						for (int wordid : sourcesentence.getWordIDs()) {
							Integer srcid = wordid;

							if (srcwords.contains(srcid)) {
								sourceAl.add(srcid);
								srcwords.remove(srcid);

							} else if (sourceAl.contains(srcid)) {
								sourceAl.add(srcid);

							} else {
								// the run is broken: start over
								srcwords.addAll(sourceAl);
								sourceAl.clear();
								
							}
							if (srcwords.size() == 0)
								break;

						}
					}else{
						for(Integer wordId:srcwords)
							sourceAl.add(wordId);
					}
					
					// Same choice on the target side; an empty target group leaves targetAl empty
					// and the pair is not recorded.
					if (tgtwords.size() > 1)
					{	
						
					for (int wordid : targetsentence.getWordIDs()) {
						Integer tgtid = wordid;

						if (tgtwords.contains(tgtid)) {
							targetAl.add(tgtid);
							tgtwords.remove(tgtid);

						} else if (targetAl.contains(tgtid)) {
							targetAl.add(tgtid);

						} else {
							// the run is broken: start over
							tgtwords.addAll(targetAl);
							targetAl.clear();
						}
						if (tgtwords.size() == 0)
							break;

					}
					}else{
						for(Integer wordId:tgtwords)
							targetAl.add(wordId);
					}
					
					// No seven-token limit applies here; runs can still grow past maxlength
					// through repeated words.
					if (sourceAl.size() != 0 && targetAl.size() != 0

					) {

						int[] sourceIds = new int[sourceAl.size()];
						for (int i = 0; i < sourceIds.length; i++) {
							sourceIds[i] = sourceAl.get(i);
						}
						int[] targetIds = new int[targetAl.size()];
						for (int i = 0; i < targetIds.length; i++) {
							targetIds[i] = targetAl.get(i);
						}

						Phrase sourcephrase = new BasicPhrase(sourceIds,
								sourceCA.getVocabulary());
						
						Phrase targetphrase = new BasicPhrase(targetIds,
								targetCA.getVocabulary());

						
						// New pairs and counts are written straight into the caller's map, on top
						// of the counts the priors were read from.
						if (!result.containsKey(sourcephrase))
							result.put(sourcephrase,
									new HashMap<Phrase, Double>());
						Map<Phrase, Double> targetmap = result.get(sourcephrase);
						if (!targetmap.containsKey(targetphrase))
							targetmap.put(targetphrase, 0.0);
						targetmap.put(targetphrase,
								targetmap.get(targetphrase) + 1);
						
					}

				}

			}

		}

	}
	

	/**
	 * Prints the two sentences, then one line per pair as source ||| target ||| count, in hash map
	 * order.
	 */
	private static void output(Phrase sourcesentence, Phrase targetsentence,
			Map<Phrase, Map<Phrase, Double>> table) {
		System.out.println(sourcesentence.toString());
		System.out.println(targetsentence.toString());

		for (Phrase sourcephrase : table.keySet()) {

			

			for (Phrase targetphrase : table.get(sourcephrase).keySet()) {

				System.out.println(sourcephrase.toString() + " ||| "
						+ targetphrase.toString() + " ||| "
						+ table.get(sourcephrase).get(targetphrase));

			}

		}

	}

}
