package nlp.smt.system;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nlp.datatypes.alignment.AlignGrid;
import nlp.datatypes.system.Phrase;
import nlp.smt.tools.Triple;

/**
 * Class containing the basic translation phrase information used in the trad
 * table
 */
public class TranslationInfo {
	public final Phrase posPhrase;
	public double tradModel; // Trad model based on real cooccurrence count
	public int[] reorderingCount;

	public AlignGrid align; // First/mode alignment point for this translation
	public Set<Double> entries; // If randomized portion of the dataset, which
								// sentences are in it
	public double cooccurrenceCount; // Number of ocurrancs of the phrase pair
										// in this sample

	public double targetCountInCorpus; // Number of occurrances of the target
										// phrase in the parallel corpus

	// Map of the alignment and counts when extended this phrase
	private Map<Phrase, Triple<AlignGrid, Integer, Integer>> extensions;

	/** Basic constructor, set up the reordering count array */
	public TranslationInfo() {
		entries = new HashSet<Double>();
		cooccurrenceCount = 0;
		reorderingCount = new int[8];
		posPhrase = null;
	}

	/**
	 * Create a new entity used to model the probabilities table (returned at
	 * the end)
	 */
	public TranslationInfo(Phrase translation, Phrase posPhrase) {
		entries = new HashSet<Double>();
		reorderingCount = new int[8];
		cooccurrenceCount = 0;
		this.posPhrase = posPhrase;
	}

	/**
	 * This is double division, so a zero divisor gives infinity or NaN rather than an exception.
	 */
	public void setTradModel(double sourceImportance) {
		tradModel = cooccurrenceCount / sourceImportance;
	}

	// Alignment points for this translation

	/** Checks if this translation contains an alignment */
	public boolean containsAlignment() {
		if (align != null)
			return true;
		return false;
	}

	/** Sets the alignment of this translation */
	public void addAlignment(AlignGrid alignment) {
		align = alignment;
	}

	/** Gets the first (or mode) alignment point */
	public AlignGrid getAlignment() {
		return align;
	}

	// Current entries for this translation
	/** Checks if this translation contains the original sentence id */
	public boolean containsEntry(Integer position) {
		// Entries are stored as Double, so the id is converted before lookup. A null id gives
		// false.
		return position != null && entries.contains(position.doubleValue());
	}

	/** Adds an entry to the list of original sentence ids */
	public void addEntry(Double position) {
		entries.add(position);
	}

	/**
	 * Stores the given set itself, so later addEntry calls also change the caller's set.
	 */
	public void setupEntries(Set<Double> list) {
		entries = list;
	}

	public Set<Double> getEntries() {
		return entries;
	}

	public double getCooccurranceCount() {
		return cooccurrenceCount;
	}

	public void setCooccurranceCount(double c) {
		cooccurrenceCount = c;
	}

	public void increaseCoocurrenceCount() {
		cooccurrenceCount += 1.0;
	}

	public void increaseCoocurrenceCount(double weight) {
		cooccurrenceCount += weight;
	}

	public void setTargetCountInCorpus(int count) {
		this.targetCountInCorpus = count;
	}

	public double getTargetCountInCorpus() {
		return targetCountInCorpus;
	}

	/**
	 * index must be 0 to 3. A false flag counts into slots 0-3 and true into slots 4-7.
	 */
	public void increaseReorderingCount(boolean forward, int index) {
		if (forward == false)
			reorderingCount[index]++;
		else
			reorderingCount[4 + index]++;
	}

	public void increaseReorderingCount(int forwardIndex, int backwardIndex) {
		reorderingCount[forwardIndex]++;
		reorderingCount[4 + backwardIndex]++;
	}

	/**
	 * Each half of the counts is smoothed by adding 0.5 per class, so each half sums to 1. For
	 * left counts [2,0,1,1], the 8-way result is 2.5/6, 0.5/6, 1.5/6, 1.5/6. With msd, slots 2 and
	 * 3 merge into three classes, giving 2.5/5.5, 0.5/5.5, 2.5/5.5.
	 */
	public double[] getReorderingProba(boolean msd) {
		double sv = 0.5;
		double sumLeft = reorderingCount[0] + reorderingCount[1]
				+ reorderingCount[2] + reorderingCount[3];
		double sumRight = reorderingCount[4] + reorderingCount[5]
				+ reorderingCount[6] + reorderingCount[7];
		double[] probas = null;
		if (msd == false) {
			probas = new double[8];
			for (int i = 0; i < 4; i++) {
				probas[i] = (reorderingCount[i] + sv) / (sumLeft + 4 * sv);
			}
			for (int i = 4; i < 8; i++) {
				probas[i] = (reorderingCount[i] + sv) / (sumRight + 4 * sv);
			}
		} else {
			probas = new double[6];
			probas[0] = (reorderingCount[0] + sv) / (sumLeft + 3 * sv);
			probas[1] = (reorderingCount[1] + sv) / (sumLeft + 3 * sv);
			probas[2] = (reorderingCount[2] + reorderingCount[3] + sv)
					/ (sumLeft + 3 * sv);
			probas[3] = (reorderingCount[4] + sv) / (sumRight + 3 * sv);
			probas[4] = (reorderingCount[5] + sv) / (sumRight + 3 * sv);
			probas[5] = (reorderingCount[6] + reorderingCount[7] + sv)
					/ (sumRight + 3 * sv);
		}
		return probas;
	}

	/**
	 * The first call stores (align, 1, 0). Later calls only increase the second field and keep the
	 * first alignment.
	 */
	public void putTargetExtension(Phrase targetExtension, AlignGrid align) {
		if (extensions == null)
			extensions = new HashMap<Phrase, Triple<AlignGrid, Integer, Integer>>();
		if (extensions.containsKey(targetExtension)) {
			Triple<AlignGrid, Integer, Integer> triple = extensions
					.get(targetExtension);
			triple.setSecond(triple.getSecond() + 1);
		} else {
			extensions.put(targetExtension, new Triple<AlignGrid, Integer, Integer>(
					align, 1, 0));
		}
	}

	/**
	 * These lookups need at least one prior putTargetExtension call, because the map is created
	 * only there. A missing key prints a message and returns null or -1.
	 */
	public AlignGrid getExtensionAlign(Phrase targetExtension) {
		if (extensions.containsKey(targetExtension)) {
			return extensions.get(targetExtension).getFirst();
		} else {
			System.err
					.println("No alignment correspond this extensions target phrase: "
							+ targetExtension.toString());
			return null;
		}
	}

	public int getExtractedTime(Phrase targetExtension) {
		if (extensions.containsKey(targetExtension)) {
			return extensions.get(targetExtension).getSecond();
		} else {
			System.err
					.println("No extractedTime correspond this extensions target phrase: "
							+ targetExtension.toString());
			return -1;
		}
	}

	public int getExtensionCount(Phrase targetExtension) {
		if (extensions.containsKey(targetExtension)) {
			return extensions.get(targetExtension).getThird();
		} else {
			System.err
					.println("No extensionCount correspond this extensions target phrase: "
							+ targetExtension.toString());
			return -1;
		}
	}

	public void setExtensionCount(Phrase targetExtension, int count) {
		if (extensions.containsKey(targetExtension)) {
			extensions.get(targetExtension).setThird(count);
		} else {
			System.err
					.println("No alignment correspond this extensions target phrase: "
							+ targetExtension.toString());
		}
	}

	/**
	 * Returns the live key view of the map.
	 */
	public Set<Phrase> getTargetExtensions() {
		return extensions.keySet();
	}

	public boolean isExtensionsEmpty() {
		if (extensions == null)
			return true;
		else
			return extensions.isEmpty();
	}

	public boolean containsExtension(Phrase extn) {
		return extensions.containsKey(extn);
	}
}
