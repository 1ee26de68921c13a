package nlp.smt.sampling;

import java.util.List;

/**
 * AbstractSampler supplies getSample but leaves setup to subclasses.
 */
public interface Sampler {
	/**
	 * Basic setup. The argument can depend on particular implementation of
	 * <code>Sampler</code> interface.
	 */
	public void setup(Object in);

	/**
	 * Returns a sample of at most <code>maxSampleSize</code> elements from the
	 * positions list.
	 */
	int[] getSample(List<Integer> positions, int maxSampleSize);
}
