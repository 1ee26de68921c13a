package nlp.smt.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nlp.datatypes.system.Phrase;
import nlp.smt.system.TranslationTable;

/**
 * Mathematical and statistical helper functions
 * 
 * 
 */
public abstract class MathTools {

	public static double[] chiSquareTable = { 3.84, 5.99, 7.82, 9.49, 11.07,
			12.59, 14.07, 15.51, 16.92, 18.31, 19.68, 21.03, 22.36, 23.69,
			25.00, 26.30, 27.59, 28.87, 30.14, 31.41, 32.67, 33.92, 35.17,
			36.42, 37.65, 38.89, 40.11, 41.34, 42.56, 43.77, 44.99, 46.19,
			47.40, 48.60, 49.80, 51.00, 52.19, 53.38, 54.57, 55.76, 56.94,
			58.12, 59.30, 60.48, 61.66, 62.83, 64.00, 65.17, 66.34, 67.51,
			68.67, 69.83, 70.99, 72.15, 73.31, 74.47, 75.62, 76.78, 77.93,
			79.08, 80.23, 81.38, 82.53, 83.68, 84.82, 85.97, 87.11, 88.25,
			89.39, 90.53, 91.67, 92.81, 93.95, 95.08, 96.22, 97.35, 98.49,
			99.62, 100.75, 101.88, 103.01, 104.14, 105.27, 106.40, 107.52,
			108.65, 109.77, 110.90, 112.02, 113.15, 114.27, 115.39, 116.51,
			117.63, 118.75, 119.87, 120.99, 122.11, 123.23, 124.34 };

	/**
	 * Lanczos approximation of the log gamma function
	 * 
	 * @param x
	 * @return
	 */
	public static double lgamma(int x) {
		// Returns ln Γ(x), and callers pass k + 1 to get ln k!. ln Γ(1) = ln Γ(2) = 0, so those
		// are returned directly. Example: lgamma(4) = ln 3! = ln 6 ≈ 1.79.
		if (x <= 2)
			return 0;
		double[] coefs = { 76.18009172947146, -86.50532032941678,
				24.01409824083091, -1.231739572450155, 0.001208650973866179,
				-0.000005395239384953 };
		double tmp = x + 5.5;
		tmp -= (x + 0.5) * Math.log(tmp);
		double y = x;
		double sum = 1.000000000190015;
		for (int j = 0; j < 6; j++)
			sum += coefs[j] / ++y;
		return -tmp + Math.log(2.5066282746310007 * sum / x);
	}

	/**
	 * Pearson's chi-square statistic of an observation against a probability
	 * distribution
	 * 
	 * @param probaDistri
	 * @param observation
	 * @return
	 */
	public static double chiSquare(double[] probaDistri, int[] observation) {
		double X2 = 0.0;// result

		// On a length mismatch the method prints to stderr and returns 0 instead of throwing.
		if (probaDistri.length != observation.length) {
			System.err
					.println("Can not compute log mass probability, because Observation doesn't correspond to proba distribution.");

			return X2;
		}

		// calculate total number
		int n = 0;
		for (int count : observation) {
			n += count;
		}

		// go through each count in observation
		for (int i = 0; i < observation.length; i++) {
			// (observation - expect)
			// expect
			double Ei = n * probaDistri[i];
			// Ei is the expected count n·p_i, so a p_i of zero divides by zero here.
			X2 += Math.pow(observation[i] - Ei, 2) / Ei;
		}

		return X2;
	}

	/**
	 * Calculate the log mass probability of K={k1,...kc,...kn} under a
	 * multinomial distribution
	 * 
	 * @param probaDistri
	 * @param observation
	 * @return
	 */
	public static double lMassProbability(double[] probaDistri,
			int[] observation) {
		// Computes ln n! + Σ k_i ln p_i − Σ ln k_i!. Example: p = {0.5, 0.5} and k = {1, 1} give
		// ln 2 + 2 ln 0.5 = ln 0.5.
		double result = 0.0;

		if (probaDistri.length != observation.length) {
			System.err
					.println("Can not compute log mass probability, because Observation doesn't correspond to proba distribution.");
			return result;
		}

		// calculate total number
		int n = 0;
		for (int count : observation) {
			n += count;
		}

		// \ln n!
		result += lgamma(n + 1);

		// go through each count in observation
		for (int i = 0; i < observation.length; i++) {
			int ki = observation[i];
			double pi = probaDistri[i];

			// k_i \ln p_i
			result += ki * Math.log(pi);

			// - \ln k_i!
			result -= lgamma(ki + 1);
		}

		return result;
	}

	/**
	 * normalize the array in place and compute its entropy
	 * 
	 * @param probas
	 * @return
	 */
	public static double calculateEntropy(double[] probas) {
		double sum = 0.0;
		for (Double proba : probas) {
			sum += proba;
		}
		// normalize to make a distribution
		for (int i = 0; i < probas.length; i++) {
			// Overwrites the caller's array with the normalised values.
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
	public static double calculateEntropyWithList(List<Double> probas) {
		double sum = 0.0;
		// calculate the sum
		for (Double proba : probas) {
			sum += proba;
		}

		// normalize to make a distribution
		for (int i = 0; i < probas.size(); i++) {
			probas.set(i, probas.get(i) / sum);
		}

		return calculateEntropyFromProbaNormalisedList(probas);
	}

	/**
	 * Entropy is: -pi.log10(pi)
	 * 
	 * @param probasNormalised
	 * @return
	 */
	public static double calculateEntropyFromProbaNormalised(
			double[] probasNormalised) {
		// Uses log10, so values are the natural-log entropy divided by ln 10.
		double result = 0.0;
		for (Double proba : probasNormalised) {
			if (proba > 0)
				result += -proba * Math.log10(proba);
		}

		return result;
	}

	/**
	 * Entropy is: -pi.log10(pi)
	 * 
	 * @param probasNormalised
	 * @return
	 */
	public static double calculateEntropyFromProbaNormalisedList(
			List<Double> probasNormalised) {
		double result = 0.0;

		for (Double proba : probasNormalised) {
			if (proba > 0)
				result += -proba * Math.log10(proba);
		}

		return result;
	}

	/**
	 * inner product of two vectors
	 * 
	 * @param v1
	 * @param v2
	 * @return
	 */
	public static double innerProduct(float[] v1, float[] v2) {
		if (v1.length != v2.length) {
			System.err
					.println("Inner Product ERROR: Two vectors' length are not equal !");
			return 0.0;
		}

		double product = 0.0;
		for (int i = 0; i < v1.length; i++) {
			product += v1[i] * v2[i];
		}

		return product;
	}

	/**
	 * cosine similarity
	 * 
	 * @param v1
	 * @param v2
	 * @return
	 */
	public static double cosine(float[] v1, float[] v2) {
		double product = innerProduct(v1, v2);

		double len1 = vectorNorm(v1);
		double len2 = vectorNorm(v2);

		return (product) / (len1 * len2);
	}

	/**
	 * calculate the Cosin Divergence
	 * 
	 * @return
	 */
	public static double getCosinDivergence(TranslationTable tt1,
			TranslationTable tt2) {
		List<Phrase> translations1 = new ArrayList<Phrase>(
				tt1.getTranslations());
		List<Phrase> translations2 = new ArrayList<Phrase>(
				tt2.getTranslations());

		// Removing the shared phrases from the first copy and appending the remainder to the
		// second leaves translations2 as the union of both tables, with each shared phrase once.
		translations1.removeAll(translations2);
		translations2.addAll(translations1);

		double sum_aibi = 0;
		double sum_ai2 = 0;
		double sum_bi2 = 0;

		for (Phrase targetPhrase : translations2) {
			double ai = tt1.getProba(targetPhrase);
			double bi = tt2.getProba(targetPhrase);

			sum_aibi = sum_aibi + ai * bi;
			sum_ai2 = sum_ai2 + ai * ai;
			sum_bi2 = sum_bi2 + bi * bi;
		}

		// Terminates the whole JVM with status 0 when either table gives an all-zero probability
		// vector, so the division below never sees zero.
		if (sum_ai2 == 0 || sum_bi2 == 0) {
			System.err.println("ERROR on Probability");
			System.out.println(tt1.getSize() + " VS " + tt2.getSize());
			System.exit(0);
		}

		return (sum_aibi) / (Math.sqrt(sum_ai2) * Math.sqrt(sum_bi2));
	}

	/**
	 * Get the vector norm
	 * 
	 * @param v
	 * @return
	 */
	public static double vectorNorm(float[] v) {
		double sum = 0.0;
		for (int i = 0; i < v.length; i++) {
			sum = sum + (v[i] * v[i]); // sum of squares
		}

		return Math.sqrt(sum);
	}

	/**
	 * one-tailed p-value of Fisher's exact test
	 * 
	 * @param s
	 * @param t
	 * @param st
	 * @param n
	 * @return
	 */
	public static double getPValue(int s, int t, int st, int n) {
		// Invalid counts stop the JVM with status 0 instead of throwing.
		if (st > s || st > t || s == 0 || t == 0 || s > n || t > n) {
			System.out.println("problem: " + s + " " + t + " " + st + " " + n);
			System.exit(0);
		}
		// log of the hypergeometric probability of the observed table
		double ln_phValue = lgamma(s + 1) + lgamma(n - s + 1) + lgamma(t + 1)
				+ lgamma(n - t + 1) - lgamma(st + 1) - lgamma(s - st + 1)
				- lgamma(t - st + 1) - lgamma(n - s - t + st + 1)
				- lgamma(n + 1);

		// similar to P({F11 s>=| n1 , n2}= ( (n1!)(n2!)(r1!)(r2!) )/( (N!)(F11!)(F12!)(F21!)(F22!) )
		double pValue = Math.exp(ln_phValue);

		// Sums the upper tail P(X >= st) up to min(s, t). Each term comes from the previous one
		// through the ratio P(k+1)/P(k) = (t−k)(s−k)/((k+1)(n−s−t+k+1)), with no factorials
		// recomputed. st is the loop counter, so its original value is gone after this.
		for (; st < Math.min(s, t); st++) {
			double coef = (double) (t - st) * (s - st)
					/ ((double) (st + 1) * (n - s - t + st + 1));// ratio of
																	// P^(st +
																	// 1)/P^st
			ln_phValue += Math.log(coef);
			// this is one-tail significance test
			double delta = Math.exp(ln_phValue); // P^st of current cell

			// stop once the added terms underflow to 0
			if (delta == 0 && pValue > 0) {
				// The pValue > 0 test keeps the loop going when the starting term itself
				// underflowed to zero.
				break;
			}
			pValue += delta; // calculate cumulative score
		}

		// never return less than the smallest positive double
		return Math.max(pValue, Double.MIN_VALUE);

	}

	/**
	 * log-likelihood ratio statistic G2 of a 2x2 contingency table
	 * 
	 * @param S
	 *            frequency of x
	 * @param T
	 *            frequency of y
	 * @param ST
	 *            frequency of (x, y)
	 * @param N
	 *            size of the corpus
	 * @return
	 */
	public static double computeG2(int S, int T, int ST, int N) {
		double s = S;
		double t = T;
		double st = ST;
		double n = N;

		if (st > s || st > t || s == 0 || t == 0 || s > n || t > n) {
			System.out.println("problem: " + s + " " + t + " " + st + " " + n);
			System.exit(0);
		}

		// Cells of the 2x2 table: st has both x and y, s_t has x without y, _st has y without x,
		// and _s_t has neither. Example: s = 10, t = 8, st = 5, n = 100 give 5, 5, 3, 87.
		double s_t = s - st;
		double _st = t - st;
		double _s_t = n - s - t + st;

		// Each log is clamped to at least Double.MIN_VALUE. Cells below their expected count add
		// nothing, and an empty cell gives 0 · MIN_VALUE = 0 rather than NaN from 0 · −∞.
		double G2 = 2 * (st
				* Math.max(Math.log((st * n) / (s * t)), Double.MIN_VALUE)
				+ _st
				* Math.max(Math.log((_st * n) / ((n - s) * t)),
						Double.MIN_VALUE) + s_t
				* Math.max(Math.log((s_t * n) / (s * (n - t))),
						Double.MIN_VALUE) + _s_t
				* Math.max(Math.log((_s_t * n) / ((n - s) * (n - t))),
						Double.MIN_VALUE));

		return G2;
	}

	/**
	 * Example: value 0 gives 1.0, and with fac 0.005 and value 200 the result is 2 / (e + 1) ≈
	 * 0.54.
	 */
	public static double sigmoid(double value, double fac) {
		// decreases as value increases; falls back to a factor of 0.005
		// when fac is not positive
		if (fac > 0)
			return 2 / (Math.pow(Math.E, (fac * value)) + 1.0);
		return 2 / (Math.pow(Math.E, (0.005 * value)) + 1.0);
	}

	public static void main(String[] args) throws InterruptedException,
			IOException {
		// The negative log stays finite because getPValue never returns less than
		// Double.MIN_VALUE.
		System.out.println(-Math
				.log(getPValue(6089344, 6938312, 11382, 11745434)));
		System.out.println(computeG2(6089344, 6938312, 11382, 11745434));
	}
}
