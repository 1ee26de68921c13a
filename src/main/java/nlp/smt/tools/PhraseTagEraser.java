/*
 * Helpers for words tagged as word@number: erase drops the tags, and getPosition reads the number
 * of the first word, e.g. 113 for the phrase in main.
 */
package nlp.smt.tools;

public abstract class PhraseTagEraser {

	public static String erase(String tagedPhrase) {
		String tagedWords[] = tagedPhrase.split("\\s+");
		StringBuffer phrase = new StringBuffer();
		for (String tagedWord : tagedWords) {
			if (tagedWord.contains("@")) {
				// Keeps the text before the first "@", e.g. "zhong@88 guo@89 ren" becomes "zhong
				// guo ren".
				phrase.append(tagedWord.split("@")[0] + " ");
			} else {
				phrase.append(tagedWord + " ");
			}
		}
		return phrase.toString().trim();
	}

	public static Integer getPosition(String tagedPhrase) {
		String tagedWords[] = tagedPhrase.split("\\s+");
		if (tagedWords[0].contains("@")) {
			return Integer.valueOf(tagedWords[0].split("@")[1]);
		} else {
			// An untagged first word is printed and yields 0.
			System.out.println(tagedPhrase);
			return 0;
		}
	}

	public static void main(String[] args) {
		String taggedPhrase = "wo@113 shi zhong@88 guo@89 ren";
		System.out.println(getPosition(taggedPhrase));
	}

}
