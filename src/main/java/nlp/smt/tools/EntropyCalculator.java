package nlp.smt.tools;

import java.util.List;

/**
 * Entropy of probability distributions (natural logarithm)
 * 
 * 
 */
public abstract class EntropyCalculator {

	/**
	 * normalize the array in place and compute its entropy
	 * 
	 * @param probas
	 * @return
	 */
	public static double calculateEntropy(double[] probas) {
		// Normalises the caller's array in place, so after the call it holds the distribution.
		// Example: {5, 5, 6, 4} sums to 20 and becomes {0.25, 0.25, 0.3, 0.2}.
		double sum = 0.0;
		for (Double proba : probas) {
			sum += proba;
		}
		// normalize to make a distribution
		for (int i = 0; i < probas.length; i++) {
			probas[i] /= sum;
		}
		return calculateEntropyFromProbaNormalised(probas);
	}

	/**
	 * normalize the list in place and compute its entropy
	 * 
	 * @param probas
	 * @return
	 */
	public static double calculateEntropy(List<Double> probas) {
		// The list must support set(), because its elements are overwritten with the normalised
		// values.
		double sum = 0.0;
		// calculate the sum
		for (Double proba : probas) {
			sum += proba;
		}

		// normalize to make a distribution
		for (int i = 0; i < probas.size(); i++) {
			probas.set(i, probas.get(i) / sum);
		}

		return calculateEntropyFromProbaNormalised(probas);
	}

	/**
	 * Entropy is: -pi.log(pi)
	 * 
	 * @param probasNormalised
	 * @return
	 */
	public static double calculateEntropyFromProbaNormalised(
			double[] probasNormalised) {
		// Uses the natural logarithm, unlike the log10 versions in MathTools, so results differ
		// from those by a factor of ln 10.
		double result = 0.0;
		for (Double proba : probasNormalised) {
			if (proba > 0)
				result += -proba * Math.log(proba);
		}

		return result;
	}

	/**
	 * Entropy is: -pi.log(pi)
	 * 
	 * @param probasNormalised
	 * @return
	 */
	public static double calculateEntropyFromProbaNormalised(
			List<Double> probasNormalised) {
		double result = 0.0;

		for (Double proba : probasNormalised) {
			if (proba > 0)
				result += -proba * Math.log(proba);
		}

		return result;
	}

	public static void main(String args[]) {
		double[] lists = new double[] { 5, 5, 6, 4 };
		System.out.println(-Math.log(0.125));

		System.out.println(EntropyCalculator.calculateEntropy(lists));
		System.out.println(-Math.log(1 / 6.0)
				- EntropyCalculator.calculateEntropy(lists));
	}
}
