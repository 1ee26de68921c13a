/*
 * Collects, for one source phrase, the candidate target phrases with their TranslationInfo, plus
 * counts of how often the source phrase occurred and how often nothing was extracted. It then
 * scores and prints them as ' ||| '-separated phrase-table and reordering-table lines. Callers
 * fill the map with addTranslation and bump the counters before writing, because each write method
 * computes the forward probability from those counters and stores it back into each
 * TranslationInfo. Lexical weights come from the word translation tables or raw lexical counts
 * held by the shared Support object, walking the alignment grid in either direction; getProba and
 * getProbaDistribution read the stored probabilities afterwards.
 */
package nlp.smt.system;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nlp.datatypes.alignment.AlignGrid;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.smt.tools.MathTools;

/**
 * This class is to create a dictionary of translations for a source phrase
 */
public class TranslationTable {

	protected Configuration config;

	/**
	 * Supplies the word translation tables (wordTradS2T, wordTradT2S), raw lexical counts
	 * (lexCountS2T, lexCountT2S), the vocabularies' NULL word ids and the target suffix array used
	 * by the scoring and writing methods.
	 */
	protected Support support;

	public final Phrase sourcePhrase;

	public final Phrase sourcePosPhrase;

	/**
	 * Keyed by target phrase, so lookups rely on Phrase equals and hashCode; the iteration order
	 * of this HashMap decides line order in every write method and element order in
	 * getProbaDistribution.
	 */
	public Map<Phrase, TranslationInfo> translations;

	public Set<Double> sourceEntries;

	public Set<Integer> nonExtractionEntries;
	
	public int sourceSentId;

	protected int sourceImportance;

	/**
	 * Number of times the source phrase was seen; together with nonExtractionCount it forms the
	 * denominator of the forward translation probability.
	 */
	protected int sourceCount = 0;

	/**
	 * Occurrences for which no translation was extracted, raised by addNonExtracitonCount.
	 */
	protected int nonExtractionCount = 0;

	/**
	 * Leaves sourcePosPhrase null and sourceEntries unset until one of the setupEntriesInCorpus
	 * overloads is called.
	 */
	public TranslationTable(Configuration config, Support support, Phrase sourcePhrase) {
		this.config = config;
		this.support = support;
		this.sourcePhrase = sourcePhrase;
		this.translations = new HashMap<Phrase, TranslationInfo>();
		this.sourcePosPhrase = null;
	}
	
	public TranslationTable(Configuration config, Support support, Phrase sourcePhrase, Phrase posPhrase) {
		this.config = config;
		this.support = support;
		this.sourcePhrase = sourcePhrase;
		this.sourcePosPhrase = posPhrase;
		this.translations = new HashMap<Phrase, TranslationInfo>();
	}

	/**
	 * Keeps the caller's set object itself, so later changes to that set show through
	 * getEntriesInCorpus.
	 */
	public void setupEntriesInCorpus(Set<Double> entries) {
		this.sourceEntries = entries;
	}

	/**
	 * Boxes each value into a new set; duplicate values collapse, so the set may end up smaller
	 * than the array.
	 */
	public void setupEntriesInCorpus(double[] entries) {
		this.sourceEntries = new HashSet<Double>(entries.length);
		for (double e : entries)
			this.sourceEntries.add(e);
	}

	public void setupEntriesInCorpus() {
		this.sourceEntries = new HashSet<Double>();
	}

	public Set<Double> getEntriesInCorpus() {
		return this.sourceEntries;
	}

	public boolean isEmpty() {
		return this.translations.isEmpty();
	}

	public void setSourceCount(int count) {
		this.sourceCount = count;
	}

	public void addSourceCount() {
		this.sourceCount++;
	}

	public void addNonExtracitonCount() {
		this.nonExtractionCount++;
	}

	/**
	 * Share of occurrences that produced a translation: with sourceCount 10 and nonExtractionCount
	 * 2 this is (10-2)/10 = 0.8. The division is done in double, so a sourceCount of zero yields
	 * NaN or an infinity rather than an exception.
	 */
	public double getGoodnessRate() {
		return ((double) (sourceCount - nonExtractionCount) / sourceCount);
	}

	public TranslationInfo getTranslation(Phrase targetPhrase) {
		return translations.get(targetPhrase);
	}

	public Set<Phrase> getTranslations() {
		return this.translations.keySet();
	}

	public Collection<TranslationInfo> getRichTranslations() {
		return this.translations.values();
	}

	public boolean containsTranslation(Phrase targetPhrase) {
		return this.translations.containsKey(targetPhrase);
	}

	/**
	 * WATCH OUT, IF YOU FIND THE CODE DOESN'T WORK IN THIS PART, CHECK IF THE KEY OBJECT IS OF CLASS PHRASE
	 *
	 *         the matching of keys depends on the equals and hashcode methods of the key class;
	 * 
	 * @param targetPhrase
	 * @param trad
	 */
	public void addTranslation(Phrase targetPhrase, TranslationInfo trad) {
		// Replaces any existing entry for an equal phrase, dropping the earlier TranslationInfo.
		this.translations.put(targetPhrase, trad);
	}

	public int getSize() {
		return this.translations.size();
	}

	/**
	 * WATCH OUT, IF YOU FIND THE CODE DOESN'T WORK IN THIS PART, CHECK IF THE KEY OBJECT IS OF CLASS PHRASE
	 * 
	 *         the matching of keys depends on the equals and hashcode methods of the key class;
	 * @param targetPhrase
	 */
	public void removeTranslation(Phrase targetPhrase) {
		// An absent phrase is only reported on standard error; the map is left unchanged.
		if (this.translations.containsKey(targetPhrase))
			this.translations.remove(targetPhrase);
		else
			System.err.println("" + "The given targetPhrase: "
					+ targetPhrase.toString() + " is not in the translation list.\n"
					+ "Sam: if you see this message, this probably because the Class Translation is not Class Phrase, "
					+ "which doesn't work right in the method ''containsKey'' ");
	}

	/**
	 * Values come in the map's iteration order, matching getRichTranslations, and reflect
	 * tradModel as last stored, for example by the write methods.
	 */
	public double[] getProbaDistribution() {
		double[] probas = new double[this.translations.size()];
		int index = 0;
		for (TranslationInfo trad : this.translations.values()) {
			probas[index] = trad.tradModel;
			index++;
		}
		return probas;
	}

	/**
	 * The method returns lexical correspondance in the form lex(f|e,a)
	 * 
	 * @param targetPhrase
	 * @param align
	 * @param defautvalue,
	 *            the starting value of each target word's score.
	 * @return
	 */
	public double getLexicalWeightingForSBA(Phrase targetPhrase, AlignGrid align, double defautvalue) {

		// Product over target words of the mean relative frequency of that word given its aligned
		// source words, taken from raw co-occurrence counts in lexCountS2T rather than from
		// wordTradS2T.
		double scoreS2T = 1.0;

		for (int i = 0; i < targetPhrase.size(); i++) {
			// set scoreS2T
			int[] points = align.getSourcePoints(i, i + 1);
			int[] keySs = sourcePhrase.getWordIDs(points);
			int keyT = targetPhrase.getWordID(i);
			// tmp starts at the default, which is added once before dividing: with default
			// 0.000001 and one aligned source word whose count row sums to 10 and holds 3 for this
			// target word, the factor is (0.000001+0.3)/1.
			double tmp = defautvalue;
			if (keySs.length > 0) {
				for (int keyS : keySs) {
					if (this.support.lexCountS2T.containsKey(keyS) && this.support.lexCountS2T.get(keyS).containsKey(keyT)) {
						// The row total is recomputed for every aligned pair, so the cost grows
						// with the size of each source word's count row.
						int total = 0;
						for (int count : this.support.lexCountS2T.get(keyS).values())
							total += count;
						tmp += (double) this.support.lexCountS2T.get(keyS).get(keyT).intValue() / total;
					}
				}
				// A target word with no aligned source word leaves the score untouched, unlike
				// getLexicalWeighting, which falls back to the NULL word.
				scoreS2T *= (tmp / keySs.length);
			}
		}
		return scoreS2T;
	}

	/**
	 * The method returns lexical correspondance in the form lex(f|e,a)
	 * 
	 * @param targetPhrase
	 * @param align
	 * @return
	 */
	public double getLexicalWeighting(Phrase targetPhrase, AlignGrid align) {

		// Product over target positions of the mean of wordTradS2T[s][t] over the source words s
		// aligned to that position; two aligned words with 0.4 and 0.2 give a factor of 0.3.
		double scoreS2T = 1.0;

		for (int i = 0; i < targetPhrase.size(); i++) {
			// set scoreS2T
			int[] points = align.getSourcePoints(i, i + 1);
			int[] keySs = this.sourcePhrase.getWordIDs(points);
			int keyT = targetPhrase.getWordID(i);
			double tmp = 0.0;
			// Unaligned target words are scored against the source NULL word. This overload
			// unboxes map values directly, so every entry it reads must exist.
			if (keySs.length > 0) {
				for (Integer index : keySs)
					tmp += this.support.wordTradS2T.get(index).get(keyT);
				scoreS2T *= (tmp / keySs.length);
			} else
				scoreS2T *= this.support.wordTradS2T.get(this.support.sourceVocab.NULL_WORD_ID).get(keyT);
		}

		return scoreS2T;
	}

	/**
	 * The method returns lexical correspondance in the form lex(f|e,a)
	 * 
	 * @param targetPhrase
	 * @param align
	 * @param defautvalue,
	 *            the starting value of each target word's score.
	 * @return
	 */
	public double getLexicalWeighting(Phrase targetPhrase, AlignGrid align, double defautvalue) {

		double scoreS2T = 1.0;

		for (int i = 0; i < targetPhrase.size(); i++) {
			// set scoreS2T
			int[] points = align.getSourcePoints(i, i + 1);
			int[] keySs = this.sourcePhrase.getWordIDs(points);
			int keyT = targetPhrase.getWordID(i);
			// The default is added once to the sum before averaging, so 0.4 and 0.2 with default
			// 0.001 give 0.601/2 = 0.3005; pairs missing from the table add nothing.
			double tmp = defautvalue;
			if (keySs.length > 0) {
				for (Integer index : keySs) {
					if (this.support.wordTradS2T.containsKey(index)
							&& this.support.wordTradS2T.get(index).containsKey(keyT))
						tmp += this.support.wordTradS2T.get(index).get(keyT);
					else
						tmp += 0.0;
				}
				// For an unaligned target word missing from the NULL word row, the factor is the
				// default itself.
				scoreS2T *= (tmp / keySs.length);
			} else if (this.support.wordTradS2T.containsKey(this.support.sourceVocab.NULL_WORD_ID)
					&& this.support.wordTradS2T.get(this.support.sourceVocab.NULL_WORD_ID).containsKey(keyT))
				scoreS2T *= this.support.wordTradS2T.get(this.support.sourceVocab.NULL_WORD_ID).get(keyT);
			else
				scoreS2T *= defautvalue;
		}

		return scoreS2T;
	}

	/**
	 * The method returns lexical correspondance in the form lex'(e|f,a)
	 * 
	 * @param targetPhrase
	 * @param align
	 * @param defautvalue,
	 *            the starting value of each source word's score.
	 * @return
	 */
	public double getInverseLexicalWeightingForSBA(Phrase targetPhrase, AlignGrid align, double defautvalue) {

		// Mirror of getLexicalWeightingForSBA: walks source positions, collects aligned target
		// words through getTargetPoints, and averages count ratios from lexCountT2S.
		double scoreT2S = 1.0;

		for (int i = 0; i < this.sourcePhrase.size(); i++) {
			// set scoreT2S
			int[] points = align.getTargetPoints(i, i + 1);
			int[] keyTs = targetPhrase.getWordIDs(points);
			int keyS = this.sourcePhrase.getWordID(i);
			double tmp = defautvalue;
			if (keyTs.length > 0) {
				for (int keyT : keyTs) {
					if (this.support.lexCountT2S.containsKey(keyT) && this.support.lexCountT2S.get(keyT).containsKey(keyS)) {
						int total = 0;
						for (int count : this.support.lexCountT2S.get(keyT).values())
							total += count;
						tmp += (double) this.support.lexCountT2S.get(keyT).get(keyS).intValue() / total;
					}
				}
				scoreT2S *= (tmp / keyTs.length);
			}
		}
		return scoreT2S;
	}

	/**
	 * The method returns lexical correspondance in the form lex'(e|f,a)
	 * 
	 * @param targetPhrase
	 * @param align
	 * @return
	 */
	public double getInverseLexicalWeighting(Phrase targetPhrase, AlignGrid align) {

		// Mirror of the two-argument getLexicalWeighting, scoring each source word against its
		// aligned target words with wordTradT2S and using the target NULL word when none are
		// aligned.
		double scoreT2S = 1.0;

		for (int i = 0; i < this.sourcePhrase.size(); i++) {
			// set scoreT2S
			int[] points = align.getTargetPoints(i, i + 1);
			int[] keyTs = targetPhrase.getWordIDs(points);
			int keyS = this.sourcePhrase.getWordID(i);
			double tmp = 0.0;
			if (keyTs.length > 0) {
				for (Integer index : keyTs)
					tmp += this.support.wordTradT2S.get(index).get(keyS);
				scoreT2S *= (tmp / keyTs.length);
			} else
				scoreT2S *= this.support.wordTradT2S.get(this.support.targetVocab.NULL_WORD_ID).get(keyS);
		}
		return scoreT2S;
	}

	/**
	 * The method returns lexical correspondance in the form lex'(e|f,a)
	 * 
	 * @param targetPhrase
	 * @param align
	 * @param defautvalue,
	 *            the starting value of each source word's score.
	 * @return
	 */
	public double getInverseLexicalWeighting(Phrase targetPhrase, AlignGrid align, double defautvalue) {

		double scoreT2S = 1.0;

		for (int i = 0; i < this.sourcePhrase.size(); i++) {
			// set scoreT2S
			int[] points = align.getTargetPoints(i, i + 1);
			int[] keyTs = targetPhrase.getWordIDs(points);
			int keyS = this.sourcePhrase.getWordID(i);
			// Same default handling as the three-argument forward weighting, but with wordTradT2S
			// and the target NULL word.
			double tmp = defautvalue;
			if (keyTs.length > 0) {
				for (Integer index : keyTs) {
					if (this.support.wordTradT2S.containsKey(index)
							&& this.support.wordTradT2S.get(index).containsKey(keyS))
						tmp += this.support.wordTradT2S.get(index).get(keyS);
					else
						tmp += 0.0;
				}
				scoreT2S *= (tmp / keyTs.length);
			} else if (this.support.wordTradT2S.containsKey(this.support.targetVocab.NULL_WORD_ID)
					&& this.support.wordTradT2S.get(this.support.targetVocab.NULL_WORD_ID).containsKey(keyS))
				scoreT2S *= this.support.wordTradT2S.get(this.support.targetVocab.NULL_WORD_ID).get(keyS);
			else
				scoreT2S *= defautvalue;
		}
		return scoreT2S;
	}

	/**
	 * To write down the phrase table, one line per translation
	 * 
	 * @param pt
	 */
	public void writePhraseTable(PrintStream pt) {
		// Each line is source ||| target ||| inverse lexical weight, forward probability, lexical
		// weight, constant 2.718 ||| alignment ||| source count, co-occurrence count, target
		// count.
		for (Phrase targetPhrase : this.translations.keySet()) {

			TranslationInfo info = this.translations.get(targetPhrase);
			AlignGrid theAlign = info.getAlignment();
			pt.print(this.sourcePhrase.toString() + " ||| ");
			pt.print(targetPhrase.toString() + " ||| ");
			pt.print(this.getInverseLexicalWeighting(targetPhrase, theAlign) + " ");
			double coocurrence = info.cooccurrenceCount;
			// Stores the forward probability back into info, which getProba and
			// getProbaDistribution later read, so calling a write method changes their results; 3
			// co-occurrences with sourceCount 8 and nonExtractionCount 2 give 0.3.
			info.tradModel = coocurrence / (this.sourceCount + this.nonExtractionCount);
			pt.print(info.tradModel + " ");
			pt.print(this.getLexicalWeighting(targetPhrase, theAlign) + " ");
			pt.print("2.718 ");
			pt.print("||| ");
			pt.print(theAlign.toString() + " ||| ");
			pt.print(this.sourcePhrase.getCountInCorpus() + " ");
			pt.print((int) info.cooccurrenceCount + " ");
			pt.print((int) info.getTargetCountInCorpus());
			pt.println();
		}
	}

	/**
	 * Adds an inverse translation probability estimated from the forward one, placed before the
	 * inverse lexical weight, and takes the final target count from the target phrase instead of
	 * from info.
	 */
	public void writePhraseTableWithApproximateInverseTranslationModel(PrintStream pt) {

		for (Phrase targetPhrase : this.translations.keySet()) {
			TranslationInfo info = this.translations.get(targetPhrase);
			AlignGrid theAlign = info.getAlignment();
			// setBounds runs in both branches, so the phrase always carries the search result; a
			// negative bound only adds a message on standard error.
			int[] bounds = this.support.targetSA.findAllInstanceOfPhrase(targetPhrase);
			if (bounds[0] >= 0 && bounds[1] >= 0) {
				targetPhrase.setBounds(bounds);
			} else {
				System.err.println("[" + targetPhrase.toString() + "] not exists in the target corpus");
				targetPhrase.setBounds(bounds);
			}

			pt.print(this.sourcePhrase.toString() + " ||| ");
			pt.print(targetPhrase.toString() + " ||| ");

			double coocurrence = info.cooccurrenceCount;
			info.tradModel = coocurrence / (this.sourceCount + this.nonExtractionCount);
			// Rescales by the ratio of source to target corpus counts and caps at 1: tradModel 0.3
			// with counts 20 and 10 gives 0.6, while a target count of 4 would give 1.5 and is cut
			// to 1.0.
			double invTradModel = Math.min(info.tradModel * this.sourcePhrase.getCountInCorpus()
					/ targetPhrase.getCountInCorpus(), 1.0);

			pt.print(invTradModel + " ");
			pt.print(this.getInverseLexicalWeighting(targetPhrase, theAlign) + " ");

			pt.print(info.tradModel + " ");
			pt.print(this.getLexicalWeighting(targetPhrase, theAlign) + " ");
			pt.print("2.718 ");
			pt.print("||| ");
			pt.print(theAlign.toString() + " ||| ");
			pt.print(this.sourcePhrase.getCountInCorpus() + " ");
			pt.print((int) info.cooccurrenceCount + " ");
			pt.print(targetPhrase.getCountInCorpus());
			pt.println();
		}
	}

	/**
	 * Like the two-argument version, but prints the source phrase with the sentence id, scores
	 * lexical weights from raw counts via the SBA methods with a default of 0.000001, and takes
	 * the last field from info.
	 */
	public void writePhraseTableWithApproximateInverseTranslationModel(PrintStream pt, int sentenceid) {

		for (Phrase targetPhrase : this.translations.keySet()) {
			TranslationInfo info = this.translations.get(targetPhrase);
			AlignGrid theAlign = info.getAlignment();
			int[] bounds = this.support.targetSA.findAllInstanceOfPhrase(targetPhrase);
			if (bounds[0] >= 0 && bounds[1] >= 0) {
				targetPhrase.setBounds(bounds);
			} else {
				System.err.println("[" + targetPhrase.toString() + "] not exists in the target corpus");
				targetPhrase.setBounds(bounds);
			}

			pt.print(this.sourcePhrase.toString(sentenceid) + " ||| ");
			pt.print(targetPhrase.toString() + " ||| ");

			double coocurrence = info.cooccurrenceCount;
			info.tradModel = coocurrence / (this.sourceCount + this.nonExtractionCount);
			double invTradModel = Math.min(info.tradModel * this.sourcePhrase.getCountInCorpus()
					/ targetPhrase.getCountInCorpus(), 1.0);

			pt.print(invTradModel + " ");
			pt.print(this.getInverseLexicalWeightingForSBA(targetPhrase, theAlign, 0.0000010) + " ");

			pt.print(info.tradModel + " ");
			pt.print(this.getLexicalWeightingForSBA(targetPhrase, theAlign, 0.0000010) + " ");
			pt.print("2.718 ");
			pt.print("||| ");
			pt.print(theAlign.toString() + " ||| ");
			pt.print(this.sourcePhrase.getCountInCorpus() + " ");
			pt.print((int) info.cooccurrenceCount + " ");
			pt.print((int) info.getTargetCountInCorpus());
			pt.println();
		}
	}

	/**
	 * One line per translation with the reordering probabilities from TranslationInfo, the msd
	 * flag passed through unchanged; the sentence-id overload differs only in how the source
	 * phrase is printed.
	 */
	public void writeReorderingTable(PrintStream ot, boolean msd) {
		for (Phrase targetPhrase : this.translations.keySet()) {
			TranslationInfo info = this.translations.get(targetPhrase);

			ot.print(this.sourcePhrase.toString() + " ||| ");
			ot.print(targetPhrase.toString() + " ||| ");
			for (double proba : info.getReorderingProba(msd)) {
				ot.print(proba + " ");
			}
			ot.println();
		}
	}

	public void writeReorderingTable(PrintStream ot, boolean msd, int sentenceid) {
		for (Phrase targetPhrase : this.translations.keySet()) {
			TranslationInfo info = this.translations.get(targetPhrase);

			ot.print(this.sourcePhrase.toString(sentenceid) + " ||| ");
			ot.print(targetPhrase.toString() + " ||| ");
			for (double proba : info.getReorderingProba(msd)) {
				ot.print(proba + " ");
			}
			ot.println();
		}
	}

	/**
	 * Returns 0.0 for an unknown phrase; otherwise the stored tradModel, which reflects the last
	 * write method call if one has run.
	 */
	public double getProba(Phrase trad) {
		if (this.translations.containsKey(trad)) {
			TranslationInfo info = this.translations.get(trad);
			return info.tradModel;
		}
		return 0.0;
	}

	/**
	 * Prints MathTools.getPValue results for two fixed argument sets to standard output.
	 */
	public static void main(String[] args) {
		System.out.println(MathTools.getPValue(110, 7983, 2, 137017));
		System.out.println(MathTools.getPValue(1, 1, 1, 137017));

	}

}
