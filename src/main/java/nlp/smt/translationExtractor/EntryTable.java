/*
 * Holds, for one source phrase, each candidate target phrase together with the set of encoded
 * target positions (sentenceId * sentenceMaxLength + start offset) where it was extracted, and
 * prints them as phrase-table lines.
 */
package nlp.smt.translationExtractor;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;

public class EntryTable {

	protected Configuration config;
	protected Support support;

	// the source phrase of this EntryTable.
	protected final Phrase sourcePhrase;

	// K: the translation phrase, V: a set of corpus positions of K.
	protected Map<Phrase, Set<Integer>> entries;

	public EntryTable(Configuration config, Support support, Phrase sourcePhrase) {

		this.config = config;
		this.support = support;

		this.sourcePhrase = sourcePhrase;

		entries = new HashMap<Phrase, Set<Integer>>();

	}

	public Phrase getSourcePhrase() {
		return sourcePhrase;
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	/**
	 * Returns null for a phrase that was never added.
	 */
	public Set<Integer> getPositions(Phrase targetPhrase) {
		return entries.get(targetPhrase);
	}

	public Set<Phrase> getTranslations() {
		// This is the map's live key view, so later additions show up in it.
		return entries.keySet();
	}

	public boolean containsTranslation(Phrase targetPhrase) {
		return entries.containsKey(targetPhrase);
	}

	public void addEntry(Phrase targetPhrase, Set<Integer> positions) {
		entries.put(targetPhrase, positions);
	}

	public void addPosition(Phrase targetPhrase, int position){
		// addEntry must come first for this phrase; otherwise get returns null and this throws
		// NullPointerException.
		entries.get(targetPhrase).add(position);
	}
	
	public int getSize() {
		return entries.size();
	}

	public void output(PrintStream out, int id) {
		// One line per translation, in hash iteration order: for id 4 and positions 703 and 1202
		// with sentenceMaxLength 100, the line is "4 ||| src ||| tgt ||| 7:3 12:2 ".
		for(Phrase targetPhrase : entries.keySet()){
			out.print(id + " ||| " + sourcePhrase.toString() + " ||| " + targetPhrase.toString() + " ||| ");
			for(Integer position : entries.get(targetPhrase)){
				int sentenceId = position / config.sentenceMaxLength;
				int offset = position % config.sentenceMaxLength;
				out.print(sentenceId + ":" + offset + " ");
			}
			out.println();
		}
	}
}
