/*
 * Compares two phrase tables as sets of source-to-target pairs, after stripping the "@" tags from
 * the source words of the new table. Each table becomes a map from source phrase to a map whose
 * keys are its targets, the values being unused zeros. Pairs of the standard table missing from
 * the new one go to standard output, and pairs of the new table missing from the standard one go
 * to standard error.
 */
package nlp.smt.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nlp.io.LineReader;

public abstract class PhraseTableComparor {

	public static void process(String newPhraseTable, String stdPhraseTable) throws IOException {
		Map<String, Map<String, Integer>> STD = new HashMap<String, Map<String, Integer>>();
		Map<String, Map<String, Integer>> NEW = new HashMap<String, Map<String, Integer>>();

		LineReader newLineReader = new LineReader(newPhraseTable);
		for (String line : newLineReader) {
			String[] parts = line.split(" \\|\\|\\| ");
			// getOrignalString leaves a trailing space, hence the second trim.
			String srcPhrase = getOrignalString(parts[0].trim()).trim();
			if (NEW.containsKey(srcPhrase)) {
				Map<String, Integer> tgtMap = NEW.get(srcPhrase);
				tgtMap.put(parts[1].trim(), 0);
			} else {
				Map<String, Integer> tgtMap = new HashMap<String, Integer>();
				tgtMap.put(parts[1].trim(), 0);
				NEW.put(srcPhrase.trim(), tgtMap);
			}
		}
		newLineReader.close();

		LineReader stdLineReader = new LineReader(stdPhraseTable);
		for (String line : stdLineReader) {
			String[] parts = line.split(" \\|\\|\\| ");
			if (STD.containsKey(parts[0].trim())) {
				Map<String, Integer> tgtMap = STD.get(parts[0].trim());
				tgtMap.put(parts[1].trim(), 0);
			} else {
				Map<String, Integer> tgtMap = new HashMap<String, Integer>();
				tgtMap.put(parts[1].trim(), 0);
				STD.put(parts[0].trim(), tgtMap);
			}
		}
		stdLineReader.close();

		for (String srcPhrase : STD.keySet()) {
			Map<String, Integer> tgtMap = STD.get(srcPhrase);
			for (String tgtPhrase : tgtMap.keySet()) {
				if (!NEW.containsKey(srcPhrase)) {
					// Brackets mark what is absent: the source when it has no entry at all, the
					// target when only that pair is missing.
					System.out.println("[" + srcPhrase + "] " + "||| " + tgtPhrase + " ||| n'existe pas dans new phraseTable");
				} else {
					if (!NEW.get(srcPhrase).containsKey(tgtPhrase)) {
						System.out.println(srcPhrase + " ||| [" + tgtPhrase + "] ||| n'existe pas dans new phraseTable");
					}
				}
			}
		}
		for (String srcPhrase : NEW.keySet()) {
			Map<String, Integer> tgtMap = NEW.get(srcPhrase);
			for (String tgtPhrase : tgtMap.keySet()) {
				if (!STD.containsKey(srcPhrase)) {
					System.err.println("[" + srcPhrase + "] " + "||| " + tgtPhrase + " ||| n'existe pas dans std phraseTable");
				} else {
					if (!STD.get(srcPhrase).containsKey(tgtPhrase)) {
						System.err.println(srcPhrase + " ||| [" + tgtPhrase + "] ||| n'existe pas dans std phraseTable");
					}
				}
			}
		}
	}

	/**
	 * Keeps each word up to its last "@", so "chat@3 noir@4" gives "chat noir ". A word without
	 * "@" makes substring throw; the whole string is then printed and the program exits with
	 * status 0.
	 */
	public static String getOrignalString(String str) {
		StringBuffer buf = new StringBuffer();
		for (String word : str.split("\\s+")) {
			try {
				buf.append(word.substring(0, word.lastIndexOf("@")) + " ");
			} catch (StringIndexOutOfBoundsException e) {
				System.out.println(str);
				System.exit(0);
			}
		}
		return buf.toString();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("2 parameters: newPhraseTable, stdPhraseTable ");
			return;
		}
		process(args[0], args[1]);
	}

}
