/*
 * Builds and queries a suffix array over a CorpusArray, where suffixes holds corpus start
 * positions in sorted order, lcp[i] counts the leading word ids shared with the entry at i-1, and
 * sentenceIds gives the sentence of each sorted entry. With calcul true, the constructor fills all
 * three arrays by sorting, then computing the naive LCP, then looking up sentence ids. Otherwise
 * the arrays stay zero-filled at the corpus size until readExternal, readExternalText or the
 * setters fill them. A phrase lookup binary searches with the corpus comparePhrase, then widens
 * the hit through lcp into a contiguous range. getCount and getAllPositionsInCorpus turn that
 * range into a count or into corpus positions.
 */
package nlp.datatypes.suffixArray;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.vocab.SymbolTable;
import nlp.io.LineReader;

public class SuffixArray implements Suffixes, Externalizable {

	/**
	 * Shared by every instance to pick quicksort pivots at random, so the expected sort depth
	 * stays logarithmic even on already ordered input.
	 */
	private static final Random RAND = new Random();

	
	protected CorpusArray corpus;

	/**
	 * suffixes[i] is the corpus start position of the i-th entry in sorted order.
	 */
	protected int[] suffixes;

	/**
	 * lcp[i] compares entry i with entry i-1, so lcp[0] is never set by the builders and stays 0;
	 * sentenceIds is indexed by sorted rank, not by corpus position.
	 */
	protected int[] lcp;
	protected int[] sentenceIds;

	public SuffixArray(CorpusArray corpusArray, boolean calcul) {
		corpus = corpusArray;
		suffixes = new int[corpusArray.size()];
		lcp = new int[corpusArray.size()];
		
		sentenceIds = new int[corpusArray.size()];
		
		if (calcul) {
			final int n = corpusArray.size();

			// Calculer les suffixes
			for (int i = 0; i < n; i++) {
				suffixes[i] = i;
				lcp[i] = 0;
			}

			// The sort must run first, because the LCP and sentence-id passes both read suffixes
			// in their sorted order.
			sort(suffixes);
			
			computeLCPNaif(suffixes);
			computeSentenceIds();

		}

	}

	private void computeSentenceIds() {
		for (int i = 0; i < suffixes.length; i++) {
			int suffixe = suffixes[i];
			sentenceIds[i] = corpus.getSentenceId(suffixe);
		}
	}

	public void setSuffix(int i, int value) { suffixes[i] = value; }

	public void setLcp(int i, int value) { lcp[i] = value; }

	@Override
	public int getSentenceId(int i) {
		return sentenceIds[i];
	}

	public int getSuffix(int i) {
		return suffixes[i];
	}

	@Override
	public int getCorpusIndex(int i) {
		return suffixes[i];
	}

	/**
	 * An index past the end yields 0, so a caller probing i+1 at the last entry sees no shared
	 * prefix; a negative index still throws.
	 */
	public int getLcp(int i) {
		if (i >= lcp.length) {
			return 0;
		}
		return lcp[i];
	}

	// calcul LCP avec tableau rank
	protected void computeLCP(int s[]) {
		// rank inverts the suffix array, so rank[p] is the sorted position of corpus position p;
		// for example s=[2,0,1] gives rank[2]=0, rank[0]=1 and rank[1]=2.
		int []rank = new int[s.length];
		for (int i = 0; i < s.length ; i++) {
			rank[s[i]]=i;
		}
		
		// Corpus positions are visited in order and h is decremented rather than reset, so the
		// comparison for position i+1 resumes h-1 words in; matching never passes either suffix's
		// sentence end position.
		int h=0;
		for (int i=0;i<s.length;i++) {
			// the suffix of rank 0 has no predecessor, and the next position restarts from h = 0
			if (rank[i]!=0) {
				int j=s[rank[i]-1];
				
				while (i + h<corpus.getCurrentSentenceEndPosition(i)
						&& j + h< corpus.getCurrentSentenceEndPosition(j)
						&& corpus.getWordId(i + h) == corpus.getWordId(j + h)) {
					h++;
				}
				lcp[rank[i]]=h;
				if(h>0){
					h--;
				}
			} else {
				h=0;
			}
		}		
	}

	
	
	// calcul LCP naif
	protected void computeLCPNaif(int s[]) {
		// Each adjacent sorted pair is compared from its first word; for example [5,7,9,EOL]
		// against [5,7,3,EOL] gives lcp 2.
		int h = 0;
		for (int i = 1; i < s.length; i++) {
			int suffix1 = s[i];
			int suffix2 = s[i - 1];
			h = 0;
			// The scan stops only at a mismatch or an end-of-line id, so the LCP never crosses a
			// line end, and each suffix must reach that symbol before the corpus ends.
			while (corpus.getWordId(suffix1 + h) != corpus.getVocabulary().getEndOfLineSymbolId()
					&& corpus.getWordId(suffix2 + h) != corpus.getVocabulary().getEndOfLineSymbolId()
					&& corpus.getWordId(suffix1 + h) == corpus.getWordId(suffix2 + h)) {
				h++;
			}

			lcp[i] = h;
		}
	}
	
	protected void sort(int[] array0) {

		// Suffixes whose first word id is 1 are swapped to the front in the order they are found
		// and are never compared; only positions count through the end are quicksorted. For
		// example, ids [1,4,1,6,2] put positions 0 and 2 first, then sort the other three.
		int count = 0; // contiendre le nombre de tous les suffixes d'une phrase

		// putting all the suffixes starting with word id 1 into the begin of
		// the array
		for (int i = 0; i < array0.length; i++) {
			if (corpus.getWordId(array0[i]) == 1) {
				int tmp = array0[count];
				array0[count] = array0[i];
				array0[i] = tmp;
				count++;
			}

		}
		qsort(array0, count, array0.length - 1);
	}
	
	/**
	 * Lomuto partition over the inclusive range [l,r]; a range of one element or less returns
	 * unchanged, and recursion depth grows with partition imbalance.
	 */
	private void qsort(int[] array0, int l, int r) {
		int pivot,aux;
		int i;
		if (r > l) {
			// prendre pivot aléatoire
			i = l + RAND.nextInt((r - l) + 1);

			pivot = array0[i];
			// changer la position du pivot pour tout en fin
			aux=array0[i];
			array0[i] = array0[r];
			array0[r] = aux;

			// prendre i à gauche
			i = l;
			
			// Invariant: entries in [l,i) compare at most equal to the pivot, and entries in [i,j)
			// compare greater.
			for (int j = l; j < r; j++) {

				// condition: suffix[j] <= pivot
				if (corpus.compareSuffixes(array0[j], pivot) <= 0) {
					aux=array0[i];
					array0[i] = array0[j];
					array0[j] = aux;
					i++;
				}
			}

			// replacer le pivot
			aux=array0[i];
			// The pivot lands at i in its final place, so both recursive calls exclude it.
			array0[i] = array0[r];
			array0[r]=aux;

			// partie à gauche du pivot
			qsort(array0, l, i - 1);
			// partie à droite du pivot
			qsort(array0, i + 1, r);
		}
	}

	
	
	/**
	 * Binary search over the inclusive sorted range [low,up]: a negative comparison means the
	 * suffix at mid sorts before the phrase, so the search moves right. Any matching position is
	 * returned, not necessarily the first, and -1 means no match; an empty array gives up=-1, so
	 * the loop never runs.
	 */
	private int findOneInstanceOfPhrase(Phrase segment, int low, int up) {
		int lowBound = low;
		int upBound = up;
		while (lowBound <= upBound && lowBound >= 0 && upBound >= 0) {
			int mid = (lowBound + upBound) >>> 1;
			int start = getCorpusIndex(mid);
			int diff = corpus.comparePhrase(start, segment);
			if (diff == 0) {// succeed in finding one instance
				return mid;
			} else if (diff < 0) {
				lowBound = mid + 1;
			} else if (diff > 0) {
				upBound = mid - 1;
			} else {
				return mid;
			}
		}
		return -1;

	}

	// return true if phrase appear in corpus.
	public boolean containPhrase(Phrase phrase) {
		int start = 0;
		int end = suffixes.length - 1;
		if (findOneInstanceOfPhrase(phrase, start, end) >= 0) {
			return true; // succeed in finding one instance
		} else {
			return false;
		}
	}

	// return the bounds in the suffix array of the segment, searched in range low to up
	public int[] findAllInstanceOfPhrase(Phrase segment, int includeLast,
			int low, int up) {
		int[] bounds = new int[2];
		int firstAppear;
		// When includeLast is 1, only low..up is searched; any other value searches the whole
		// array and ignores low and up.
		if (includeLast == 1) {
			firstAppear = findOneInstanceOfPhrase(segment, low, up);
		} else
			firstAppear = findOneInstanceOfPhrase(segment, 0, suffixes.length - 1);
		int upBound = firstAppear;
		int lowBound = firstAppear;
		int start = firstAppear;
		// lcp[start] covering the phrase length means entry start-1 also begins with the phrase,
		// so the lower bound moves down. With lcp [0,2,3,1], a phrase of size 2 and a hit at 2,
		// the bounds become [0,2]; this widening is not clipped to low..up.
		while (start > 0 && lcp[start] >= segment.size()) {
			start--;
			lowBound = start;
		}
		// With no match, firstAppear is -1, the left loop is skipped, and the right loop tests
		// lcp[0], which is 0 after a build, so the bounds stay [-1,-1] for a non-empty phrase.
		start = firstAppear + 1;
		while (start < size() && lcp[start] >= segment.size()) {
			upBound = start;
			start++;
		}
		bounds[0] = lowBound;
		bounds[1] = upBound;
		return bounds;
	}

	// return the bounds in the suffix array of the segment, searched in range low to up
	public int[] findAllInstanceOfPhrase(Phrase segment, int low, int up) {
		int[] bounds = new int[2];
		int firstAppear;
		// Same widening as the overload above, but the binary search is always limited to low..up.
		firstAppear = findOneInstanceOfPhrase(segment, low, up);
		int upBound = firstAppear;
		int lowBound = firstAppear;
		int start = firstAppear;
		while (start > 0 && lcp[start] >= segment.size()) {
			start--;
			lowBound = start;
		}
		start = firstAppear + 1;
		while (start < size() && lcp[start] >= segment.size()) {
			upBound = start;
			start++;
		}
		bounds[0] = lowBound;
		bounds[1] = upBound;
		return bounds;
	}

	public int[] findAllInstanceOfPhrase(Phrase phrase) {
		return findAllInstanceOfPhrase(phrase, 0, size() - 1);
	}

	
	/**
	 * get the count of the given phrase
	 * 
	 * @param segment
	 * @return
	 */
	public int getCount(Phrase segment) {
		int[] bounds = findAllInstanceOfPhrase(segment, 0, size() - 1);
		// Negative bounds mean the phrase was not found; otherwise the count is the width of the
		// range, so bounds [0,2] give 3.
		if (bounds[0] < 0 || bounds[1] < 0) {
			return 0;
		}

		return bounds[1] - bounds[0] + 1;
	}

	// get all start index of the given range of the suffix array
	@Override
	public int[] getAllPositionsInCorpus(int[] suffixArrayRange) {
		// A null range, or a not-found range with a negative start, yields an empty array.
		if (suffixArrayRange != null && suffixArrayRange[0] >= 0) {
			int startInSuffixArray = suffixArrayRange[0];
			int endInSuffixArray = suffixArrayRange[1];
			int length = endInSuffixArray - startInSuffixArray + 1;
			int[] positions = new int[length];
			for (int i = 0; i < length; i++) {
				positions[i] = this.getCorpusIndex(i + startInSuffixArray);
			}

			// The result comes back in ascending corpus order rather than in suffix order.
			Arrays.sort(positions);// sort in case of the need of the order
			// and return
			// the array
			return positions;
		} else {
			return new int[0];
		}
	}

	@Override
	public CorpusArray getCorpus() {
		return this.corpus;
	}

	@Override
	public int size() {
		return suffixes.length;
	}

	@Override
	public int getSentencePosition(int sentenceId) {
		return corpus.getSentencePosition(sentenceId);
	}

	@Override
	public SymbolTable getVocabulary() {
		return corpus.getVocabulary();
	}

	// //////////////////////////////////////////////////////////////
	// methods regarding I/O
	// ////////////////////////////
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Three blocks, each written as its length followed by its values; readExternal reads them
		// back in the same order.
		out.writeInt(suffixes.length);
		for (int word : suffixes) {
			out.writeInt(word);
		}
		out.writeInt(lcp.length);
		for (int word : lcp) {
			out.writeInt(word);
		}
		
		out.writeInt(sentenceIds.length);
		for (int sentId : sentenceIds) {
			out.writeInt(sentId);
		}
	}
	
	public void writeExternalText(PrintStream out){
		double linesize=100;
		
		
		// The first line gives the number of lines per array, ceil(n/100), so n=250 gives 3 lines
		// holding 100, 100 and 50 values. Each array starts on a new line, so the reader can take
		// exactly that many lines per block.
		out.println((int) Math.ceil(suffixes.length/linesize));
		out.println(suffixes.length);
		
		int start=0;
		while (start < suffixes.length){
			int k=start;
			while (k<start + linesize && k < suffixes.length){
				out.print(suffixes[k]+ " ");
				k++;
			}
			out.println();
			start = k;			
		}
		
		start=0;		
		while (start < lcp.length){
			int k=start;
			while (k<start + linesize && k < lcp.length){
				out.print(lcp[k]+ " ");
				k++;
			}
			out.println();
			start = k;			
		}

		start=0;
		while (start < sentenceIds.length){
			int k=start;
			while (k<start + linesize && k < sentenceIds.length){
				out.print(sentenceIds[k]+ " ");
				k++;
			}
			out.println();
			start = k;			
		}		
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Values go into the arrays allocated by the constructor, so a stored length above the
		// corpus size throws ArrayIndexOutOfBoundsException, and a smaller one leaves the tail
		// unchanged.
		int length=in.readInt();
		for (int i = 0; i < length; i++) {
			suffixes[i]= in.readInt();
		}
		
		length = in.readInt();
		for (int i = 0; i < length; i++) {
			lcp[i] = in.readInt(); 
		}
		
		length = in.readInt();
		for (int i = 0; i < length; i++) {
			sentenceIds[i] = in.readInt(); 
		}
	}
	
	public void readExternalText (LineReader lr) throws IOException {
		//read file
		int lineCount=Integer.valueOf(lr.readLine().trim());
		
		//suffix
		int length=Integer.valueOf(lr.readLine().trim());
		// A length that differs from the allocated arrays ends the JVM with status 1.
		if (suffixes.length != length) {
			System.err.println("suffix array length error !" );
			System.exit(1);
		}
		
		int index=0;
		for (int lineid=0 ; lineid < lineCount; lineid++) {
			String [] elements = lr.readLine().trim().split(" ");
			for (int i = 0; i < elements.length; i++) {
				 suffixes[index] = Integer.valueOf(elements[i]);
				 index++;
			}
		}
		// A count mismatch is only reported, and reading continues with the next block.
		if (length != index) {System.err.println("suffix array reading error (suffixes) !"); } 
		
		//lcp
		
		index=0;
		for (int lineid=0 ; lineid < lineCount; lineid++) {
			String [] elements = lr.readLine().trim().split(" ");
			for (int i = 0; i < elements.length; i++) {
				 lcp[index] = Integer.valueOf(elements[i]);
				 index++;
			}
		}
		if (length != index) {System.err.println("suffix array reading error (lcp) !"); } 
		
		// sentence id
		index=0;
		for (int lineid=0 ; lineid < lineCount; lineid++) {
			String [] elements = lr.readLine().trim().split(" ");
			for (int i = 0; i < elements.length; i++) {
				 sentenceIds[index] = Integer.valueOf(elements[i]);
				 index++;
			}
		}
		if (length != index) {System.err.println("suffix array reading error (sentenceIds) !"); } 

		
	}

	public void output() {
		for (int i = 0; i < suffixes.length; i++) {
			// Prints the sentence id, lcp, corpus index, and the words from the suffix through its
			// sentence end position; the end is passed as +1 because getPhrase excludes its end.
			System.out.println(sentenceIds[i] + "\t" + lcp[i] + "\t"
					+ suffixes[i] + "\t"
					+ corpus.getPhrase(suffixes[i],
							corpus.getCurrentSentenceEndPosition(suffixes[i]) + 1));

		}
	}

}
