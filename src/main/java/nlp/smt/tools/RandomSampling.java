/*
 * Random helpers: integers drawn from normal distributions, and subsets drawn without replacement
 * by retrying until enough distinct items are gathered.
 */
package nlp.smt.tools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class RandomSampling {


	private Random random = new Random();

	public RandomSampling() {
	}

	public int nextInt(int n) {
		return random.nextInt(n);
	}

	public int gauss(int freq) {
		int limit = 1000;
		// mu is 10000/freq clamped to [10, 1000], e.g. freq 100 gives mu 100 and results near 100
		// give or take 10; freq 0 gives infinity, so 1000.
		double mu = Math.pow(10, 4 - Math.log10(freq));
		if (mu < 10) {
			mu = 10;
		}
		if (mu > limit) {
			mu = limit;
		}
		int result = (int) (mu + random.nextGaussian() * Math.sqrt(mu));
		if (result <= 0) {
			return 1;
		} else {
			return result;
		}
	}

	/**
	 * Rejection sampling over [lowerbound, upperbound); when lowerbound is not below upperbound
	 * the loop never ends.
	 */
	public int gauss(int mu, int sigma, int lowerbound, int upperbound) {
		int result;
		do {
			result = (int) (mu + random.nextGaussian() * sigma);
		} while (result < lowerbound || result >= upperbound);
		return result;
	}

	public Set<Integer> sample(Set<Integer> data, int size){
		if(size >= data.size()){
			// The input set itself is returned, not a copy.
			return data;
		}
		List<Integer> copy = new ArrayList<Integer>(data);
		Set<Integer> result = new HashSet<Integer>();
		int n = data.size();
		while (result.size() < size) {
			int index = random.nextInt(n);
			if (!result.contains(copy.get(index))) {
				result.add(copy.get(index));
			}
		}
		return result;
	}
	/**
	 * Adds distinct values in [0, n) to the caller's set until it holds size items, counting items
	 * already there.
	 */
	public void sample(int n, int size, Set<Integer> result) {
		if(size > n)
		{
			System.err.println("Sample size is larger than data size");
			for(int i=0;i<n;i++){
				result.add(i);
			}
			return;
		}
		while (result.size() < size) {
			Integer item = random.nextInt(n);
			if (!result.contains(item)) {
				result.add(item);
			}
		}
	}

}
