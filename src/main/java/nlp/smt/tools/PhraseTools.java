/*
 * Finds where given phrases occur in a sentence by comparing word IDs and merges the covered
 * positions. Both public methods mark every occurrence, overlapping ones included, through
 * getIndex; getContignousPhrase returns the whole covered span only when it has no gap, while
 * getAllContignousPhrase returns each maximal gap-free run.
 */
package nlp.smt.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Phrase;

public class PhraseTools {

	public static Phrase getContignousPhrase(Phrase sent, List<Phrase> phrases) {
		boolean[] tags = new boolean[sent.size()];
		Arrays.fill(tags, false);
		int start = sent.size();
		int end = -1;
		for (Phrase p : phrases) {
			int index = 0;
			while ((index = getIndex(sent, p, index)) != -1) {
				if (start > index) {
					start = index;
				}
				if (end < index + p.size()) {
					end = index + p.size();
				}
				for (int i = index; i < index + p.size(); i++) {
					tags[i] = true;
				}
				// Moving one past the match start, not past its end, lets overlapping occurrences
				// be found, e.g. "1 1" twice in "1 1 1".
				index++;
			}
		}
		for (int i = start; i < end; i++) {
			if (tags[i] == false) {
				// Any uncovered position between the first and last covered ones means the phrases
				// do not form one span.
				return null;
			}
		}
		return sent.getSubPhrase(start, end);
	}

	public static Set<Phrase> getAllContignousPhrase(Phrase sent, Collection<Phrase> phrases) {
		boolean[] tags = new boolean[sent.size()];
		Arrays.fill(tags, false);
		int start = sent.size();
		int end = -1;
		for (Phrase p : phrases) {
			int index = 0;
			while ((index = getIndex(sent, p, index)) != -1) {
				if (start > index) {
					start = index;
				}
				if (end < index + p.size()) {
					end = index + p.size();
				}
				for (int i = index; i < index + p.size(); i++) {
					tags[i] = true;
				}
				index++;
			}
		}
		Set<Phrase> result = new HashSet<Phrase>();
		int begin = 0;
		// 0 : nothing seen yet
		// -1 : outside a continuous phrase
		// 1 : inside a continuous phrase
 		int state = 0;
		// E.g. with the phrases of main over 1..9, positions 0-3 and 5-8 are covered and position
		// 4 is not, giving the runs 1 2 3 4 and 6 7 8 9.
		for(int i = 0; i < sent.size(); ++i){
			if(!tags[i]){
				if(state == 1){
					result.add(sent.getSubPhrase(begin, i));
				}
				state = -1;
			}else{
				if(state == 0 || state == -1){
					state = 1;
					begin = i;
				}
			}
		}
		// a phrase that runs to the end of the sentence
		if(state == 1)
			result.add(sent.getSubPhrase(begin, sent.size()));
		return result;
	}
	
	/**
	 * Returns the first start at or after min where p matches word by word, or -1; an empty phrase
	 * never matches since the inner loop does not run.
	 */
	private static int getIndex(Phrase sent, Phrase p, int min) {
		int phraseSize = p.size();
		int sentSize = sent.size();
		if (phraseSize > sentSize) {
			return -1;
		}
		for (int i = min; i <= sentSize - phraseSize; i++) {
			for (int j = 0; j < phraseSize; j++) {
				if (p.getWordID(j) != sent.getWordID(i + j)) {
					break;
				} else if (j == phraseSize - 1) {
					return i;
				}
			}
		}
		return -1;
	}

	public static void main(String[] args) {
		int[] ids = { 1 ,2 ,3, 4, 5, 6, 7, 8, 9};
		Phrase sent = new BasicPhrase(ids, null);
		List<Phrase> l = new ArrayList<Phrase>();
		int[] idsp1 = { 3, 4};
		Phrase p1 = new BasicPhrase(idsp1, null);
		l.add(p1);
		int[] idsp2 = { 6, 7, 8, 9};
		Phrase p2 = new BasicPhrase(idsp2, null);
		l.add(p2);
		int[] idsp3 = { 1, 2, 3};
		Phrase p3 = new BasicPhrase(idsp3, null);
		l.add(p3);
		Set<Phrase> result = getAllContignousPhrase(sent, l);
		for(Phrase p : result){
			for(int id : p.getWordIDs()){
				System.out.print(id + " ");
			}
			System.out.println();
		}
	}

}
