/*
 * Represents a phrase as an array of word IDs tied to a SymbolTable, and supplies the Phrase
 * operations over that array: sub-phrase enumeration, containment search, lexicographic ordering,
 * and ID-based equality and hashing. The string constructor adds every token to the symbol table,
 * so building a phrase can grow the vocabulary. setBounds stores an inclusive index range, and
 * getCountInCorpus reports its width as the phrase's frequency. Serialisation writes only the
 * length and the IDs; readExternal replaces the IDs and keeps whatever symbol table the object
 * already holds.
 */
package nlp.datatypes.system;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import nlp.datatypes.vocab.SymbolTable;

public class BasicPhrase extends AbstractPhrase implements Externalizable {
	protected SymbolTable vocab;
	protected int[] words;

	/**
	 * -1 in either bound means no range has been set.
	 */
	protected int lowBound = -1;
	protected int upBound = -1;

	public BasicPhrase(int[] words, SymbolTable vocab) {
		this.vocab = vocab;
		this.words = words;
	}

	public BasicPhrase(SymbolTable vocab, int... words) {
		this.vocab = vocab;
		this.words = words;
	}

	public BasicPhrase(String phraseString, SymbolTable vocab) {
		this.vocab = vocab;
		String[] wordStrings = phraseString.split("\\s+");
		this.words = new int[wordStrings.length];
		for (int i = 0; i < wordStrings.length; ++i) {
			words[i] = vocab.addWord(wordStrings[i]);
		}
	}

	/**
	 * Leaves words null, so size and the other array accessors need readExternal to run first.
	 */
	public BasicPhrase(SymbolTable vocab) {
		this.vocab = vocab;
	}

	@Override
	public SymbolTable getVocab() {
		return vocab;
	}

	@Override
	public int[] getWordIDs() {
		// Returns the backing array itself, so changes made by the caller alter this phrase.
		return this.words;
	}

	@Override
	public int[] getWordIDs(int[] points) {
		int[] results = new int[points.length];
		for (int i = 0; i < points.length; i++) {
			results[i] = getWordID(points[i]);
		}
		return results;
	}

	@Override
	public int getWordID(int position) {
		return this.words[position];
	}

	@Override
	public int size() {
		return this.words.length;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < this.size(); i++) {
			String word = vocab.getWord(this.words[i]);
			buf.append(word);
			if (i < size() - 1)
				buf.append(' ');
		}
		return buf.toString();
	}

	@Override
	public String toString(int id) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < this.size(); i++) {
			String word = vocab.getWord(this.words[i]);
			buf.append(word + "@" + id);
			if (i < size() - 1)
				buf.append(' ');
		}
		return buf.toString();
	}

	@Override
	public List<Phrase> getSubPhrases() {
		return this.getSubPhrases(this.size());
	}

	/**
	 * Lists distinct sub-phrases of up to maxLength words, ordered by start position and then
	 * longest first; duplicates are dropped through equals. For IDs [5,7,5] and maxLength 2 the
	 * result is [5 7], [5], [7 5], [7], and the final [5] is skipped as a repeat.
	 */
	@Override
	public List<Phrase> getSubPhrases(int maxLength) {
		if (maxLength > this.size())
			return this.getSubPhrases(this.size());

		List<Phrase> phrases = new ArrayList<Phrase>();
		for (int i = 0; i < this.size(); i++) {
			for (int j = Math.min(i + maxLength, this.size()); j - i >= 1; j--) {
				Phrase subPhrase = this.getSubPhrase(i, j);
				if (!phrases.contains(subPhrase)) {
					phrases.add(subPhrase);
				}
			}
		}
		return phrases;
	}

	@Override
	public Phrase getSubPhrase(int start, int end) {
		int subPhraseLength = end - start;
		int[] subPhraseWords = new int[subPhraseLength];
		for (int i = 0; i < subPhraseLength; i++) {
			subPhraseWords[i] = this.words[i + start];
		}
		return new BasicPhrase(subPhraseWords, vocab);
	}

	@Override
	public List<Phrase> getSameLengthSubPhrases(int length) {
		// After the message the method keeps going; a length of 0 yields a single empty phrase,
		// since every empty sub-phrase after the first is a duplicate.
		if (length <= 0)
			System.err
					.println("ERROR: tring to get the phrases of same negative length !");
		if (length > this.size())
			return this.getSameLengthSubPhrases(this.size());

		List<Phrase> phrases = new ArrayList<Phrase>();
		// Windows of exactly length words slide one position at a time, e.g. length 2 over
		// [1,2,1,2] gives [1 2] and [2 1].
		for (int i = 0; i + length <= this.size(); i++) {
			Phrase subPhrase = this.getSubPhrase(i, i + length);
			if (!phrases.contains(subPhrase)) {
				phrases.add(subPhrase);
			}
		}
		return phrases;
	}

	/**
	 * Orders by the first differing ID and returns the raw difference, and a proper prefix sorts
	 * first: [3,9] against [3,4] gives 5, and [3,4] against [3,4,9] gives -1.
	 */
	@Override
	public int compareTo(Phrase other) {
		for (int i = 0; i < this.words.length; i++) {
			if (i >= other.size())
				return 1;
			int diff = this.getWordID(i) - other.getWordID(i);
			if (diff != 0)
				return diff;
		}
		if (this.size() < other.size())
			return -1;
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		// Equal to any Phrase with the same IDs in the same order, regardless of its class or
		// symbol table.
		if (o != null && o instanceof Phrase) {
			Phrase other = (Phrase) o;

			if (this.size() == other.size()) {
				for (int i = 0; i < this.size(); i++) {
					if (this.getWordID(i) != other.getWordID(i)) {
						return false;
					}
				}
				return true;
			}

		}
		return false;
	}

	@Override
	public int hashCode() {
		// Weights each ID by its 1-based position, e.g. [2,3] gives 1*2 + 2*3 = 8; the result
		// depends only on the IDs, which is also all that equals compares.
		int hashcode = 0;
		for (int i = 0; i < words.length; i++) {
			hashcode += (i + 1) * words[i];
		}
		return hashcode;
	}

	@Override
	@SuppressWarnings("boxing")
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		int size = in.readInt();
		words = new int[size];
		for (int i = 0; i < size; i++) {
			words[i] = in.readInt();
		}

	}

	@Override
	@SuppressWarnings("boxing")
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(size());
		for (Integer w : getWordIDs()) {
			out.writeInt(w);
		}

	}

	@Override
	public void setBounds(int[] bounds) {
		// An array of any other length only prints a message and leaves the previous bounds in
		// place.
		if (bounds.length != 2)
			System.err.println("Bounds should be and only be 2 values");
		else {
			lowBound = bounds[0];
			upBound = bounds[1];
		}
	}

	@Override
	public int getLowBound() {
		return lowBound;
	}

	@Override
	public int getUpBound() {
		return upBound;
	}

	@Override
	public int getCountInCorpus() {
		// Bounds are inclusive, so low 10 and up 14 count 5 occurrences.
		if (lowBound == -1 || upBound == -1)
			return 0;
		return upBound - lowBound + 1;
	}

	/**
	 * check if the current phrase is a sub phrase of the other phrase
	 */
	@Override
	public boolean isSubPhraseOf(Phrase other) {
		int size = size();
		if (size > other.size())
			return false;
		// Tries each start position in other and breaks at the first mismatch. A match is reported
		// only on reaching the last word, so an empty phrase is never found. For [7,5] in [5,7,5]
		// the match comes at start 1.
		for (int i = 0; i <= other.size() - size; i++) {// i is the index of
														// starting word in
														// other
			for (int j = 0; j < size; j++) {// j is the index of current word in
											// this
				if (this.getWordID(j) == other.getWordID(i + j)) {
					if (j == size - 1) {
						return true;
					}
				} else
					break;
			}
		}
		return false;
	}

	@Override
	public int getStartIndex(Phrase other) {
		int size = size();
		if (size > other.size())
			return -1;
		for (int i = 0; i <= other.size() - size; i++) {
			for (int j = 0; j < size; j++) {
				if (this.getWordID(j) == other.getWordID(i + j)) {
					if (j == size - 1) {
						return i;
					}
				} else
					break;
			}
		}
		return -1;
	}

	@Override
	public void setBounds(int lowBound, int upBound) {

	}

	@Override
	public List<Integer> getWordIndices(Phrase word) {
		// Only a single-word argument is searched; a longer one gives null rather than an empty
		// list.
		if(word.size()>1){
			return null;
		}
		int wordId=word.getWordID(0);
		List<Integer> indices= new ArrayList<Integer>();
		for(int i=0;i<words.length;i++){
			if(words[i]==wordId){
				indices.add(i);
			}
		}
		return indices;
	}

	@Override
	public String getWord(int position) {
		return this.vocab.getWord(words[position]);
	}

}
