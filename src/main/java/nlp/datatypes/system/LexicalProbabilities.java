package nlp.datatypes.system;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import nlp.datatypes.vocab.SymbolTable;

/**
 * Interface exposing the lexical probabilities associated with a collection of
 * phrases (phrase tables). Implementations of this interface let one retrieve
 * the conditional probability of a target word given a source word.
 * 
 */
public interface LexicalProbabilities {

	/**
	 * Returns the probability to generate the source word from the target word,
	 * i.e. P(source | target)
	 * 
	 */
	public float sourceGivenTarget(Integer sourceWord, Integer targetWord);

	/**
	 * Returns the probability to generate the target word from the source word,
	 * i.e. P(target | source)
	 * 
	 */
	public float targetGivenSource(Integer sourceWord, Integer targetWord);

	/**
	 * Returns the probability to generate the source word from the target word,
	 * i.e. P(source | target)
	 * 
	 */
	public float sourceGivenTarget(String sourceWord, String targetWord);

	/**
	 * Returns the probability to generate the target word from the source word,
	 * i.e. P(target | source)
	 * 
	 */
	public float targetGivenSource(String sourceWord, String targetWord);

	/**
	 * Return the lowest probability value for a source, target word
	 * combination.
	 */
	public float getFloorProbability();

	/**
	 * The source and target vocabularies map words to the IDs used by the Integer overloads. Every
	 * method takes the source word first and the target word second, whichever way the probability
	 * is conditioned.
	 */
	public SymbolTable getSourceVocab();

	public SymbolTable getTargetVocab();

	/**
	 * These signatures match java.io.Externalizable. Whatever writeExternal produces is what
	 * readExternal must accept.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException;

	public void writeExternal(ObjectOutput out) throws IOException;

}
