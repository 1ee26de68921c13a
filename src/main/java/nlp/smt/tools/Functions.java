package nlp.smt.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Common Functions in SMT System
 * 
 * 
 */
public class Functions {

	/**
	 * Copies at most size leading elements, so a shorter list gives a shorter array. Unboxing
	 * fails on a null element.
	 */
	public static int[] integerList2Array(List<Integer> list, int size) {
		int arraySize = Math.min(size, list.size());
		int[] array = new int[arraySize];
		for (int i = 0; i < arraySize; i++) {
			array[i] = list.get(i);
		}

		return array;
	}

	public static float[] floatList2Array(List<Float> list, int size) {
		int arraySize = Math.min(size, list.size());
		float[] array = new float[arraySize];
		for (int i = 0; i < arraySize; i++) {
			array[i] = list.get(i);
		}

		return array;
	}

	/**
	 * Given a Random object, it returns random distinct items from a list
	 * 
	 * @param list
	 * @param sampleSize
	 * @return
	 */
	public static List<Integer> getRandomSampleFromList(List<Integer> list,
			int sampleSize, Random generator) {
		// list size is not enough
		if (list.size() < sampleSize) {
			// Null, not an empty list, signals both a list that is too short and a non-positive
			// sampleSize, so callers must check for it.
			return null;
		}

		if (sampleSize <= 0) {
			return null;
		}

		// Draws indices with replacement and drops repeats. The list must hold at least sampleSize
		// distinct values or the loop never ends, and near sampleSize == list.size() the last
		// picks take many draws.
		List<Integer> result = new ArrayList<Integer>(sampleSize);

		while (result.size() < sampleSize) {
			int index = generator.nextInt(list.size());
			Integer s = list.get(index);
			if (result.contains(s) == false) {
				result.add(s);
			}
		}

		return result;
	}

	/**
	 * the number of sharing items between two lists
	 * 
	 * @param list1
	 * @param list2
	 * @return
	 */
	public static <C> int getSharingItemCount(Set<C> list1, Set<C> list2) {
		// Copies list1 so that retainAll modifies neither argument.
		Set<C> result = new HashSet<C>(list1);
		result.retainAll(list2);

		return result.size();

	}

	/**
	 * the sharing items between two lists
	 * 
	 * @param list1
	 * @param list2
	 * @return
	 */
	public static <C> Set<C> getSharingItems(Set<C> list1, Set<C> list2) {
		Set<C> result = new HashSet<C>(list1);
		result.retainAll(list2);
		return result;
	}

	/**
	 * fixed sampling: picks positions at a regular interval, at most
	 * sampleSize of them
	 * 
	 * @param positions
	 * @param sampleSize
	 * @return
	 */
	public static int[] getSample(List<Integer> positions, int sampleSize) {
		int[] samples = new int[Math.min(sampleSize, positions.size())];
		// Step between picked indices. Example: 10 positions with sampleSize 3 give interval 3 and
		// indices 0, 3, 6. A sampleSize above the list size gives interval 1 and copies
		// everything.
		int interval = Math.max(1, positions.size() / sampleSize);
		int i = 0;
		for (int index = 0; index < positions.size() && i < samples.length; index += interval, i++) {
			samples[i] = positions.get(index);
		}

		return samples;
	}

	public static void main(String[] args) {
		int[] array1 = { 2, 4, 6, 8, 10, 12, 14, 16, 18, 20 };
		List<Integer> list = new ArrayList<Integer>();
		for (int value : array1) {
			list.add(value);
		}

		Random r = new Random();

		for (int x = 0; x < 10; x++) {
			// sampleSize equals the list size, so each sample holds all ten values and sorting
			// prints the same line every time.
			List<Integer> sample = getRandomSampleFromList(list, 10, r);
			Collections.sort(sample);
			for (Integer s : sample) {
				System.out.print(s + " ");
			}
			System.out.println();
		}
	}

}
