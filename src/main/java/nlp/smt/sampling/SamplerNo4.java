/*
 * A Sampler whose setup ignores its argument and keeps no state.
 */
package nlp.smt.sampling;

import java.util.List;

public class SamplerNo4 implements Sampler {

	@Override
	public void setup(Object in) {

	}

	@Override
	public int[] getSample(List<Integer> positions, int maxSampleSize) {
		
		return null;
	}
}
