package nlp.datatypes.alignment;

import java.io.IOException;

import nlp.io.LineReader;

/**
 * The word alignments of a corpus, read from a file of one "i-j i-j ..." line per sentence.
 */
public class AlignGrids {

	private final AlignGrid[] grids;

	public AlignGrids(String filename, int sentenceCount) throws IOException {
		grids = new AlignGrid[sentenceCount];
		LineReader lr = new LineReader(filename);
		for (int sentenceId = 0; sentenceId < sentenceCount && lr.hasNext(); sentenceId++) {
			grids[sentenceId] = new AlignGrid(lr.next());
		}
		lr.close();
	}

	/**
	 * The alignment of the sentence pair sentenceId.
	 */
	public AlignGrid getAlignGrid(int sentenceId) {
		return grids[sentenceId];
	}
}
