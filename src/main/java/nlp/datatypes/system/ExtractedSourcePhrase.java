package nlp.datatypes.system;

import nlp.datatypes.vocab.SymbolTable;

/**
 * ExtractedSourcePhrase is used to index Source Phrases with information about
 * their location within the parallel corpus.
 * 
 *
 */
public class ExtractedSourcePhrase extends BasicPhrase {

	/**
	 * The index of the first word of the phrase within the corpus file
	 */
	protected int indexInFile;
	/**
	 * When true, toString and equals take the corpus position into account, not just the words.
	 */
	protected boolean toUnique = false;
	
	public ExtractedSourcePhrase(int[] words, SymbolTable vocab) {
		super(words, vocab);
	}
	
	public ExtractedSourcePhrase(SymbolTable vocab, int... words) {
		super(vocab, words);
	}

	public ExtractedSourcePhrase(String phraseString, SymbolTable vocab) {
		super(phraseString, vocab);
	}

	public ExtractedSourcePhrase(SymbolTable vocab) {
		super(vocab);
	}
	
	public ExtractedSourcePhrase(Phrase phrase) {
		super(phrase.getWordIDs(), phrase.getVocab());
	}
	
	public void setPosition(int indexInFile) {
		this.indexInFile = indexInFile;
	}
	
	public int getIndexInTradFile() {
		return indexInFile;
	}
	
	public void setContextMode(boolean toUniqueMode) {
		this.toUnique = toUniqueMode;
	}
	
	public boolean getUniqueMode() {
		return toUnique;
	}
	
	@Override
	public String toString() {
		// In unique mode each word gets "@" and its corpus position, counting up from indexInFile.
		// For example, "a b" at index 10 gives "a@10 b@11".
		StringBuffer buf = new StringBuffer();
		int index = indexInFile;
		
		if (toUnique) {
			for (int i = 0; i < size(); i++) {
				String word = vocab.getWord(words[i]);
				buf.append(word+"@"+index);
				if (i < size() - 1) {
					buf.append(' ');
				}
				index = index + 1;
			}
		}
		
		else {
			for (int i = 0; i < size(); i++) {
				String word = vocab.getWord(words[i]);
				buf.append(word);
				if (i < size() - 1) {
					buf.append(' ');
				}
			}
		}
		return buf.toString();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ExtractedSourcePhrase)) return false;
		ExtractedSourcePhrase other = (ExtractedSourcePhrase)o;
		
		// If either side is in unique mode, both the positions and the words must match. Otherwise
		// only the words are compared.
		if (toUnique || other.toUnique) {
			// if uniqueMode is activated, then the same phrase should not be
			// found more than once at the same index, therefore we add up the
			// index to the equals method
			if (size() != other.size() || indexInFile != other.indexInFile) 
				return false;
			else {
				for (int i = 0; i < size(); i++) {
					if (getWordID(i) != other.getWordID(i))
						return false;
				}
				return true;
			}
		}
		
		else {
			if (size() != other.size()) return false;
			for (int i = 0; i < size(); i++) {
			      if (getWordID(i) != other.getWordID(i)) return false;
			    }
		    return true;
		}
		
	}
	
	/**
	 * a basic equals method that only checks the word IDs, ignoring the index
	 * in the file
	 */
	public boolean simpleEquals(Object o) {
		// Accepts any Phrase and ignores position and unique mode.
		if (o == null || !(o instanceof Phrase)) return false;
		Phrase other = (Phrase)o;
		if (size() != other.size()) return false;
	    for (int i = 0; i < size(); i++) {
	      if (getWordID(i) != other.getWordID(i)) return false;
	    }
	    return true;
	  }

	@Override
	public boolean isSubPhraseOf(Phrase p) {
		// A phrase is never a sub-phrase of one of equal or shorter length. A phrase of 2 words in
		// one of 5 is tried at starts 0 to 3, comparing word IDs only.
		int size = this.size();
		if (size >= p.size())
			return false;
		
		for (int i = 0; i <= (p.size() - size); i++) {
			if (this.simpleEquals(p.getSubPhrase(i, i + size))) {
				return true;
			}
		}

		return false;
	}
	
}
