/*
 * Declares the contract for a phrase as a sequence of word IDs tied to a SymbolTable: word access,
 * sub-phrase extraction, ordering, externalisation, a low and an up bound, a corpus count, and
 * locating a shorter phrase inside a longer one.
 */
package nlp.datatypes.system;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import nlp.datatypes.vocab.SymbolTable;

/**
 * Representation of a phrase, this is a sequence of words
 */
public interface Phrase extends Comparable<Phrase> {

	public SymbolTable getVocab();

	public int[] getWordIDs();
	
	public int[] getWordIDs(int[] points);

	public int getWordID(int i);

	public String getWord(int position);

	public int size();

	public List<Phrase> getSubPhrases();
	public List<Phrase> getSubPhrases(int maxLength);
	public List<Phrase> getSameLengthSubPhrases(int length);
	
	public Phrase getSubPhrase(int i,int j);

	public int compareTo(Phrase o);

	/**
	 * equals and hashCode are redeclared here for documentation only; Object already supplies
	 * them, so the compiler does not make implementations override them.
	 */
	public boolean equals(Object o);
	public int hashCode();
	
	public String toString();
	
	public String toString(int id);

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException;

	public void writeExternal(ObjectOutput out) throws IOException;

	public int getLowBound();
	public int getUpBound();
	public void setBounds(int[] bounds);
	public void setBounds(int low_bound, int up_bound);
	public int getCountInCorpus();
	
	public boolean isSubPhraseOf(Phrase longerPhrase);
	
	public int getStartIndex(Phrase subPhrase);
	public List<Integer> getWordIndices(Phrase subPhrase);
}
