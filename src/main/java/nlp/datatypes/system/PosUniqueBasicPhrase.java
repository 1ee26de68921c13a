/*
 * Extends BasicPhrase with a part-of-speech tag ID for each word and a second SymbolTable for
 * those tags. The tags sit in the array postags, which shares its indices with the word IDs.
 * Sub-phrase extraction, equality and the tag string all walk both arrays together, so words and
 * postags must have the same length.
 */
package nlp.datatypes.system;

import java.util.ArrayList;
import java.util.List;

import nlp.datatypes.vocab.SymbolTable;

public class PosUniqueBasicPhrase extends BasicPhrase {
	public PosUniqueBasicPhrase(int[] words, SymbolTable vocab, int[] postags,
			SymbolTable posvocab) {
		super(words, vocab);
		this.posvocab = posvocab;
		// The tag array is stored, not copied, so later writes by the caller show up here.
		this.postags = postags;
	}

	public PosUniqueBasicPhrase(Phrase p, Phrase pos) {
		super(p.getVocab(), p.getWordIDs());
		this.posvocab = pos.getVocab();
		this.postags = pos.getWordIDs();
	}

	public int getPostagID(int i) {
		return postags[i];
	}

	public int[] getPostagIds() {
		return postags;
	}

	public Phrase getPosPhrase() {
		return new BasicPhrase(postags, posvocab);
	}

	public List<PosUniqueBasicPhrase> getSubPosUniquePhrases(int maxLength) {
		if (maxLength > this.size()) {
			return getSubPosUniquePhrases(this.size());
		}
		List<PosUniqueBasicPhrase> phrases = new ArrayList<PosUniqueBasicPhrase>();
		for (int i = 0; i < this.size(); i++) {
			// For each start i, lengths run from the longest allowed down to 1. With size 3 and
			// maxLength 2 this yields (0,2), (0,1), (1,3), (1,2) and (2,3). A span equal in words
			// and tags to one already kept is dropped through equals below.
			for (int j = Math.min(i + maxLength, this.size()); (j - i) >= 1; j--) {
				PosUniqueBasicPhrase subPhrase = getSubPhrase(i, j);
				if (!phrases.contains(subPhrase)) {
					phrases.add(subPhrase);
				}
			}
		}
		return phrases;
	}

	@Override
	public PosUniqueBasicPhrase getSubPhrase(int i, int j) {
		// Requires 0 <= i <= j <= size(); j < i gives a negative array size.
		int subPhraseLength = j - i;
		int[] subPhraseWords = new int[subPhraseLength];
		int[] subPhrasePostags = new int[subPhraseLength];
		for (int k = 0; k < subPhraseLength; k++) {
			subPhraseWords[k] = this.words[k + i];
			subPhrasePostags[k] = this.postags[k + i];
		}
		return new PosUniqueBasicPhrase(subPhraseWords, this.vocab,
				subPhrasePostags, this.posvocab);
	}

	public String toPostagString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < size(); i++) {
			String word = posvocab.getWord(postags[i]);
			buf.append(word);
			if (i < size() - 1) {
				buf.append(' ');
			}
		}
		return buf.toString();
	}

	public boolean postagsEquals(int[] o) {
		if (this.postags.length == o.length) {
			for (int i = 0; i < this.postags.length; i++) {
				if (this.postags[i] != o[i]) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		// Vocabularies are not compared, only word IDs and tag IDs, position by position.
		if (o != null && o instanceof PosUniqueBasicPhrase) {
			PosUniqueBasicPhrase other = (PosUniqueBasicPhrase) o;
			if (this.size() == other.size()) {
				for (int i = 0; i < this.size(); i++) {
					if (this.getWordID(i) != other.getWordID(i)
							|| this.getPostagID(i) != other.getPostagID(i)) {
						return false;
					}
				}
			} else {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	protected SymbolTable posvocab;
	protected int[] postags;
}
