/*
 * For one source phrase, samples its occurrences in the source corpus and gathers the target
 * phrases that the word alignment links them to, returning them in an EntryTable. setup must be
 * called before call, which runs getSample and then feeds the encoded sample positions to
 * extractTranslations. The corpus and suffix arrays come from the shared Support, which all
 * workers read concurrently.
 */
package nlp.smt.translationExtractor;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import nlp.datatypes.alignment.AlignGrid;
import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;

public class EntryExtractorWorker implements Callable<EntryTable> {

	public Configuration config;
	public Support support;

	public CorpusArray sourceCA;
	public CorpusArray targetCA;

	public SuffixArray sourceSA;
	public SuffixArray targetSA;

	protected Phrase thePhrase;

	public EntryExtractorWorker(Configuration config, Support support) {
		this.config = config;
		this.support = support;

		sourceCA = support.sourceCA;
		targetCA = support.targetCA;

		sourceSA = support.sourceSA;
		targetSA = support.targetSA;

	}

	public void setup(Phrase thePhrase) {
		// Must run before call; getSample reads the phrase's suffix-array bounds, so they have to
		// be set on it already.
		this.thePhrase = thePhrase;
	}

	public void printInfo() {
		System.out.println("\tS2T smp1 Evaluation ------> " + thePhrase.toString());
	}

	@Override
	public EntryTable call() throws Exception {

		EntryTable result = new EntryTable(config, support, thePhrase);
		int[] sample = getSample(thePhrase, sourceCA, sourceSA, config.sampleSize);
		extractTranslations(thePhrase, result, sample);
		return result;

	}

	// picks evenly spaced occurrences of the phrase, encoded as sentenceId * sentenceMaxLength + offset
	private int[] getSample(Phrase phrase, CorpusArray ca, SuffixArray sa, int sampleSize) {

		// The array never has more slots than there are occurrences: a count of 3 with sampleSize
		// 10 gives 3 slots.
		int[] samples = new int[Math.min(sampleSize, phrase.getCountInCorpus())];
		
		int upBound = phrase.getUpBound();
		int lowBound = phrase.getLowBound();
		
		// Stride through the suffix range: a count of 10 with sampleSize 4 gives interval 2,
		// visiting lowBound, +2, +4 and +6. When the count is below sampleSize, the integer
		// division yields 0 and the stride is raised to 1.
		int interval = Math.max(1, phrase.getCountInCorpus() / sampleSize);
		
		for(int i = 0, suffixIndex = lowBound; suffixIndex <= upBound && i < samples.length; i ++, suffixIndex += interval){
			int corpusIndex = sa.getCorpusIndex(suffixIndex);
			int sentenceId = sa.getSentenceId(suffixIndex);
			int offset = corpusIndex - ca.getSentencePosition(sentenceId);
			// Packs sentence and word offset into one int: with sentenceMaxLength 100, offset 3 in
			// sentence 7 becomes 703. Decoding with / and % recovers both only while offset <
			// sentenceMaxLength.
			samples[i] = sentenceId * config.sentenceMaxLength + offset;
		}
		
		return samples;
	}

	public void extractTranslations(Phrase sourcePhrase, EntryTable entryTable, int[] positions) {

		for (int instanceIndex = 0; instanceIndex < positions.length; instanceIndex++) {
			
			int srcPosition = positions[instanceIndex];

			// retrieve its aligned target phrase
			int sentenceId = srcPosition / config.sentenceMaxLength;
			int offset = srcPosition % config.sentenceMaxLength;
			int targetSentencePosition = targetCA.getSentencePosition(sentenceId);
			// The target sentence length is the gap between its start and the next sentence's
			// start in the target corpus array.
			int targetSentenceLength = targetCA.getSentencePosition(sentenceId + 1) - targetSentencePosition;

			AlignGrid theAlign = support.getAlignment(sentenceId);

			int targetPosition = -1;

			// heuristic
			
			int sourceStart = offset;
			// The source span is half-open: [offset, offset + phrase size).
			int sourceEnd = sourceStart + sourcePhrase.size();

			// A null result skips the occurrence; otherwise the first and last entries are treated
			// as the ends of the target span.
			int[] targetIndices = theAlign.getTargetPointsCoherent(sourceStart, sourceEnd);

			// skip when there is no coherent alignment or the target span is too wide
			if (targetIndices == null || targetIndices[targetIndices.length - 1] - targetIndices[0] > config.maxSourcePhraseLength) {
				continue;
			}

			int targetStart = targetIndices[0];
			int targetEnd = targetIndices[targetIndices.length - 1] + 1;

			BasicPhrase targetPhrase = targetCA.getPhrase(targetSentencePosition + targetStart, targetSentencePosition + targetEnd);
			// The recorded position uses the span's start, so each extension with a different
			// start is recorded under a different position.
			targetPosition = sentenceId * config.sentenceMaxLength + targetStart;
			
			addInfo(entryTable, targetPhrase, targetPosition);

			// extend over up to two unaligned target words on each side
			int left = 2;
			int right = 2;

			// While the word at targetEnd has no source alignment and budget remains, it is added
			// to the phrase; after each such right step, the inner loop also tries up to two
			// unaligned words on the left, then start and budget are reset for the next right
			// step.
			while (theAlign.getSourcePoints(targetEnd, targetEnd + 1).length == 0 && right > 0) {

				targetEnd++;
				right--;
				// An end that reaches the sentence length is undone and stops the right extension.
				if (targetEnd >= targetSentenceLength) {
					targetEnd--;
					break;
				}

				targetPhrase = targetCA.getPhrase(targetSentencePosition + targetStart, targetSentencePosition + targetEnd);
				targetPosition = sentenceId * config.sentenceMaxLength + targetStart;
				
				addInfo(entryTable, targetPhrase, targetPosition);

				while (theAlign.getSourcePoints(targetStart - 1, targetStart).length == 0 && left > 0) {

					targetStart--;
					left--;
					if (targetStart < 0) {
						targetStart++;
						break;
					}

					targetPhrase = targetCA.getPhrase(targetSentencePosition + targetStart, targetSentencePosition + targetEnd);
					targetPosition = sentenceId * config.sentenceMaxLength + targetStart;
					
					addInfo(entryTable, targetPhrase, targetPosition);

				}

				targetStart = targetIndices[0];
				left = 2;
			}

			// Left-only extensions with the original end, which the inner loop above never
			// reaches. Example: base span [3,5), words 5 and 2 unaligned, words 1 and 6 aligned:
			// the loops add [3,6), [2,6) and then [2,5).
			left = 2;
			targetStart = targetIndices[0];
			targetEnd = targetIndices[targetIndices.length - 1] + 1;

			while (theAlign.getSourcePoints(targetStart - 1, targetStart).length == 0 && left > 0) {

				targetStart--;
				left--;
				if (targetStart < 0) {
					targetStart++;
					break;
				}

				targetPhrase = targetCA.getPhrase(targetSentencePosition + targetStart, targetSentencePosition + targetEnd);
				targetPosition = sentenceId * config.sentenceMaxLength + targetStart;
				
				addInfo(entryTable, targetPhrase, targetPosition);
			}

		}

	}

	private void addInfo(EntryTable res, Phrase targetPhrase, int position){
		// Creates an empty position set the first time a target phrase is seen, so addPosition
		// always finds one; the set merges repeated positions, such as the same target span
		// reached from two sampled occurrences.
		if(!res.containsTranslation(targetPhrase)){
			Set<Integer> positions = new HashSet<Integer>();
			res.addEntry(targetPhrase, positions);
		}
		res.addPosition(targetPhrase, position);
	}

}
