/*
 * Reads a phrase table whose fields are separated by " ||| ", groups consecutive lines sharing a
 * source phrase, and reports the number of groups, the mean number of lines per group and the mean
 * entropy of each group's third score value.
 */
package nlp.smt.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nlp.io.LineReader;

public class PhraseTableAnalysor{
	
	public int lineCount = 0;
	public int srcCount = 0;
	public double averageEntropy = 0.0;

	public PhraseTableAnalysor(String filename) throws IOException {
		LineReader lineReader = new LineReader(filename);
		String lastsrc = null;
		String src = null;
		List<Double> scores = new ArrayList<Double>();
		for (String line : lineReader) {
			String[] parts = line.split(" \\|\\|\\| ");
			src = parts[0];
			// Groups rely on equal sources being on adjacent lines, as in a table sorted by
			// source.
			if (src.equals(lastsrc)) {
				scores.add(Double.valueOf(parts[2].split("\\s+")[2]));
			} else {
				lastsrc = src;
				averageEntropy += MathTools.calculateEntropyWithList(scores);
				scores.clear();
				scores.add(Double.valueOf(parts[2].split("\\s+")[2]));
				srcCount++;
			}
			lineCount++;
		}
		averageEntropy += MathTools.calculateEntropyWithList(scores);
		lineReader.close();
		averageEntropy /= srcCount;
	}

	public void showResults() {
		System.out.println("src  number: " + srcCount);
		// E.g. 3 lines over 2 sources prints 1.5.
		System.out.println("ave  trad  : " + ((double)lineCount)/srcCount);
		System.out.println("ave entropy: " + averageEntropy);
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("Usage: inputFileName phraseTable > outputFileName");
			System.exit(0);
		}
		PhraseTableAnalysor analysor = new PhraseTableAnalysor(args[0]);
		analysor.showResults();
	}

}
