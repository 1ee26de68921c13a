package nlp.smt.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Counts how often an a is seen with a b, and answers the conditional probabilities of the pairs,
 * or the floor probability for a pair never counted.
 */
public class Counts<A, B> implements Iterable<Pair<A, B>> {

	public final Map<A, Map<B, Integer>> counts = new HashMap<A, Map<B, Integer>>();

	private final Map<A, Integer> totalsA = new HashMap<A, Integer>();
	private final Map<B, Integer> totalsB = new HashMap<B, Integer>();
	private final float floorProbability;

	public Counts(float floorProbability) {
		this.floorProbability = floorProbability;
	}

	public void incrementCount(A a, B b) {
		Map<B, Integer> map = counts.get(a);
		if (map == null) {
			map = new HashMap<B, Integer>();
			counts.put(a, map);
		}
		map.merge(b, 1, Integer::sum);
		totalsA.merge(a, 1, Integer::sum);
		totalsB.merge(b, 1, Integer::sum);
	}

	public int getCount(A a, B b) {
		Map<B, Integer> map = counts.get(a);
		if (map == null || !map.containsKey(b)) {
			return 0;
		}
		return map.get(b);
	}

	/**
	 * P(b | a): the count of (a, b) over all counts of a.
	 */
	public float getProbability(A a, B b) {
		int count = getCount(a, b);
		if (count == 0) {
			return floorProbability;
		}
		return (float) count / totalsA.get(a);
	}

	/**
	 * P(a | b): the count of (a, b) over all counts of b.
	 */
	public float getReverseProbability(B b, A a) {
		int count = getCount(a, b);
		if (count == 0) {
			return floorProbability;
		}
		return (float) count / totalsB.get(b);
	}

	@Override
	public Iterator<Pair<A, B>> iterator() {
		List<Pair<A, B>> pairs = new ArrayList<Pair<A, B>>();
		for (Map.Entry<A, Map<B, Integer>> entry : counts.entrySet()) {
			for (B b : entry.getValue().keySet()) {
				pairs.add(new Pair<A, B>(entry.getKey(), b));
			}
		}
		return pairs.iterator();
	}
}
