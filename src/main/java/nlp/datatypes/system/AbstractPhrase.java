package nlp.datatypes.system;

/**
 * Base class of the phrase implementations.
 */
public abstract class AbstractPhrase implements Phrase {
}
