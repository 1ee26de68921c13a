package nlp.datatypes.alignment;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.smt.tools.Pair;

/**
 * The word alignment of one sentence pair: links (source index, target index), 0-based within
 * the sentence, kept sorted.
 */
public class AlignGrid {

	/** Orientation classes of extractReorderInfo. */
	public static final int MONOTONE = 0, SWAP = 1, DISCONTINUOUS_LEFT = 2, DISCONTINUOUS_RIGHT = 3;

	private final int[] sources;
	private final int[] targets;

	/**
	 * Parses "i-j i-j ..."; an empty line is a sentence with no link.
	 */
	public AlignGrid(String links) {
		this(parse(links));
	}

	/**
	 * Links packed as i * CorpusArray.Max_Sentence_Length + j.
	 */
	public AlignGrid(List<Integer> packedLinks) {
		this(new TreeSet<Integer>(packedLinks));
	}

	private AlignGrid(TreeSet<Integer> packedLinks) {
		sources = new int[packedLinks.size()];
		targets = new int[packedLinks.size()];
		int k = 0;
		for (int link : packedLinks) {
			sources[k] = link / CorpusArray.Max_Sentence_Length;
			targets[k] = link % CorpusArray.Max_Sentence_Length;
			k++;
		}
	}

	private static TreeSet<Integer> parse(String links) {
		TreeSet<Integer> packed = new TreeSet<Integer>();
		for (String link : links.trim().split("\\s+")) {
			if (!link.isEmpty()) {
				String[] ij = link.split("-");
				packed.add(Integer.parseInt(ij[0]) * CorpusArray.Max_Sentence_Length
						+ Integer.parseInt(ij[1]));
			}
		}
		return packed;
	}

	/**
	 * The sorted distinct target indices linked to a source index in [srcStart, srcEnd).
	 */
	public int[] getTargetPoints(int srcStart, int srcEnd) {
		return linkedPoints(sources, targets, srcStart, srcEnd);
	}

	/**
	 * The sorted distinct source indices linked to a target index in [tgtStart, tgtEnd).
	 */
	public int[] getSourcePoints(int tgtStart, int tgtEnd) {
		return linkedPoints(targets, sources, tgtStart, tgtEnd);
	}

	private static int[] linkedPoints(int[] from, int[] to, int start, int end) {
		TreeSet<Integer> points = new TreeSet<Integer>();
		for (int k = 0; k < from.length; k++) {
			if (from[k] >= start && from[k] < end) {
				points.add(to[k]);
			}
		}
		return points.stream().mapToInt(Integer::intValue).toArray();
	}

	/**
	 * The target points of the source span, or null when there are none or when a target word
	 * between the first and the last of them is linked to a source word outside the span.
	 */
	public int[] getTargetPointsCoherent(int srcStart, int srcEnd) {
		int[] points = getTargetPoints(srcStart, srcEnd);
		if (points.length == 0) {
			return null;
		}
		for (int source : getSourcePoints(points[0], points[points.length - 1] + 1)) {
			if (source < srcStart || source >= srcEnd) {
				return null;
			}
		}
		return points;
	}

	/**
	 * The links inside the box, renumbered from 0 on both sides.
	 */
	public AlignGrid extractBiPhraseAlign(int srcStart, int srcEnd, int tgtStart, int tgtEnd) {
		List<Integer> links = new ArrayList<Integer>();
		for (int k = 0; k < sources.length; k++) {
			if (sources[k] >= srcStart && sources[k] < srcEnd && targets[k] >= tgtStart
					&& targets[k] < tgtEnd) {
				links.add((sources[k] - srcStart) * CorpusArray.Max_Sentence_Length
						+ targets[k] - tgtStart);
			}
		}
		return new AlignGrid(links);
	}

	/**
	 * The orientation of the phrase pair toward the previous target word, then toward the next.
	 */
	public Pair<Integer, Integer> extractReorderInfo(int srcStart, int srcEnd, int tgtStart,
			int tgtEnd) {
		int[] previous = getSourcePoints(tgtStart - 1, tgtStart);
		int previousClass;
		if ((srcStart == 0 && tgtStart == 0) || contains(previous, srcStart - 1)) {
			previousClass = MONOTONE;
		} else if (contains(previous, srcEnd)) {
			previousClass = SWAP;
		} else {
			previousClass = discontinuousSide(previous, srcStart);
		}
		int[] next = getSourcePoints(tgtEnd, tgtEnd + 1);
		int nextClass;
		if (contains(next, srcEnd)) {
			nextClass = MONOTONE;
		} else if (contains(next, srcStart - 1)) {
			nextClass = SWAP;
		} else {
			nextClass = discontinuousSide(next, srcStart);
		}
		return new Pair<Integer, Integer>(previousClass, nextClass);
	}

	private static int discontinuousSide(int[] links, int srcStart) {
		if (links.length == 0 || links[0] < srcStart) {
			return DISCONTINUOUS_LEFT;
		}
		return DISCONTINUOUS_RIGHT;
	}

	private static boolean contains(int[] points, int point) {
		for (int p : points) {
			if (p == point) {
				return true;
			}
		}
		return false;
	}

	/**
	 * "i-j i-j ..." in sorted order, the form the String constructor reads.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (int k = 0; k < sources.length; k++) {
			if (k > 0) {
				buf.append(' ');
			}
			buf.append(sources[k]).append('-').append(targets[k]);
		}
		return buf.toString();
	}
}
