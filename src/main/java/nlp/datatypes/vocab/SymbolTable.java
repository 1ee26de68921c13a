/*
 * Declares how words map to integer IDs and back, including a reserved unknown-word symbol and an
 * end-of-line symbol that callers can fetch by word or by ID.
 */
package nlp.datatypes.vocab;

import java.util.Set;

/**
 * A mapping between symbols (represented by strings) and indices (represented by integers).
 *
 */
public interface SymbolTable
{
  /**
   * Implementations use this word for any word that has no entry in the table.
   */
  final static String UNKNOWN_WORD_STRING = "unk";
  final static String END_OF_LINE = "<End_Of_Line>";

  public int addWord(String word);

  public int[] addWords(String[] words);

  /**
   * Whitespace delimited.
   */
  public int[] addWords(String sentence);

  public int getID(String word);

  public int[] getIDs(String sentence);

  public String getWord(int id);

  public Set<Integer> getAllWordIds();

  public Set<String> getAllWords();

  public int size();

  public int getUnknownWordID();

  public String getUnknownWord();

  public int getEndOfLineSymbolId();

  public String getEndOfLineSymbol();
}
