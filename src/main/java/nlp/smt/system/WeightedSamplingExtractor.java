package nlp.smt.system;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import nlp.datatypes.alignment.AlignGrid;
import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.smt.tools.Pair;

/**
 * Builds the TranslationTable for one source phrase from a sample of its corpus occurrences. setup
 * must run before call, because getSample reads sentenceweights and call reads thePhrase.
 */
public class WeightedSamplingExtractor implements Callable<TranslationTable> {

    public Configuration config;

    public Support support;

    protected Phrase thePhrase;
    protected Map<Integer, Double> sentenceweights;

    public WeightedSamplingExtractor(Configuration config, Support support) {
        this.config = config;
        this.support = support;
    }

    /**
     *
     * @param thePhrase
     * @param sentenceweights
     */
    public void setup(Phrase thePhrase, Map<Integer, Double> sentenceweights) {
        this.thePhrase = thePhrase;
        this.sentenceweights = sentenceweights;
    }

    @Override
    public TranslationTable call() throws Exception {
        TranslationTable result = new TranslationTable(config, support, thePhrase);

        // Get samples
        double[] sample = getSample(thePhrase, support.sourceCA, support.sourceSA, config.sampleSize);
        // Set the # of entries of the source phrase in the corpus
        result.setupEntriesInCorpus(sample);
        // Extract translations (target count, co-occurrence count and
        // translation info such as alignment and reordering counts)
        extractTranslations(thePhrase, result, sample);

        return result;
    }

    /**
     * Gets the sample from the given suffix array between the up- and
     * lowbound of the given phrase, preferring sentences that have a weight.
     *
     * @param phrase
     * @param ca
     * @param sa
     * @param sampleSize
     * @return
     */
    private double[] getSample(Phrase phrase, CorpusArray ca, SuffixArray sa, int sampleSize) {
        // Collect samples from weighted sentences first
        List<Double> samples = new ArrayList<>();
        int upBound = phrase.getUpBound();
        int lowBound = phrase.getLowBound();
        for (int suffixIndex = lowBound; suffixIndex <= upBound; suffixIndex++) {
            int sentenceId = sa.getSentenceId(suffixIndex);
            if (!sentenceweights.containsKey(sentenceId)) {
                continue;
            }
            int corpusIndex = sa.getCorpusIndex(suffixIndex);
            int offset = corpusIndex - ca.getSentencePosition(sentenceId);
            // Encodes an occurrence as sentenceId * sentenceMaxLength + offset. For example,
            // sentenceMaxLength 100, sentence 7 and offset 3 give 703.0. extractTranslations
            // decodes this back, so offset must stay below sentenceMaxLength.
            Double position = (double) sentenceId * config.sentenceMaxLength + offset;
            samples.add(position);

        }
        // Unweighted sentences are only added when the weighted ones alone cannot fill sampleSize.
        if (samples.size() < sampleSize) {//too few useful sample
            for (int suffixIndex = lowBound; suffixIndex <= upBound; suffixIndex++) {
                int sentenceId = sa.getSentenceId(suffixIndex);

                if (sentenceweights.containsKey(sentenceId)) {
                    continue;
                }
                int corpusIndex = sa.getCorpusIndex(suffixIndex);
                int offset = corpusIndex - ca.getSentencePosition(sentenceId);
                Double position = (double) sentenceId * config.sentenceMaxLength + offset;
                samples.add(position);

            }
        }

        // The sample is never longer than sampleSize, and it is empty when the phrase range yields
        // no samples.
        double[] result = new double[Math.min(sampleSize, samples.size())];

        // When there are fewer samples than sampleSize, all of them are returned unsorted:
        // weighted first, then unweighted, each in suffix-array order.
        if (samples.size() < sampleSize) {
            for (int i = 0; i < result.length; i++) {
                result[i] = samples.get(i);
            }
            return result;
        }
        // Collections.sort is stable, so samples with equal weights keep their suffix-array order.
        Collections.sort(samples, new Comparator<Double>() {
            @Override
            public int compare(Double pos1, Double pos2) {
                // Integer truncation recovers the sentence id from the encoded position.
                int id1 = (int) (pos1 / config.sentenceMaxLength);
                int id2 = (int) (pos2 / config.sentenceMaxLength);
                Double weight1 = sentenceweights.get(id1);
                Double weight2 = sentenceweights.get(id2);
                // Higher weights first; sentences without a weight go last
                double w1 = weight1 == null ? Double.NEGATIVE_INFINITY : weight1;
                double w2 = weight2 == null ? Double.NEGATIVE_INFINITY : weight2;
                return Double.compare(w2, w1);
            }
        });

        for (int i = 0; i < result.length; i++) {


            result[i] = samples.get(i);
            if (config.verbose) {
                System.out.println(samples.get(i) + " " + sentenceweights.get((int) (samples.get(i) / config.sentenceMaxLength)));
            }
        }


        return result;
    }

    /**
     * Extracts the bi-phrases from the given positions determined by the given
     * source phrase and adds the extracted bi-phrases into the given phrase
     * table.
     *
     * @param sourcePhrase
     * @param phraseTable
     * @param positions
     */
    public void extractTranslations(Phrase sourcePhrase,
            TranslationTable phraseTable,
            double[] positions) {

        if (config.verbose) {
            System.out.println("Current source phrase: " + sourcePhrase.toString());
        }

        for (int instanceIndex = 0; instanceIndex < positions.length; instanceIndex++) {
            double position = positions[instanceIndex];
            // Inverse of the encoding in getSample. For example, 703.0 with sentenceMaxLength 100
            // gives sentence 7, offset 3.
            int sentenceId = (int) (position / config.sentenceMaxLength);
            int offset = (int) (position % config.sentenceMaxLength);
            int targetSentencePosition = support.targetCA.getSentencePosition(sentenceId);
            // The length comes from the next sentence's start. For example, starts 40 and 52 give
            // a length of 12.
            int targetSentenceLength = support.targetCA.getSentencePosition(sentenceId + 1) - targetSentencePosition;

            AlignGrid theAlign = support.getAlignment(sentenceId);

            if (config.verbose) {
                System.out.println("position=" + position + "; sentenceId=" + sentenceId + "; offset=" + offset);

                System.out.println(support.sourceCA.getSentence(sentenceId).toString());
                System.out.println(support.targetCA.getSentence(sentenceId).toString());
                System.out.println(theAlign.toString());
            }

            int sourceStart = offset;
            int sourceEnd = sourceStart + sourcePhrase.size();

            // A null result means the source span has no coherent target span. Such instances, and
            // those whose last minus first target index exceeds config.maxSourcePhraseLength, are
            // counted as non-extractions.
            int[] targetIndices = theAlign.getTargetPointsCoherent(sourceStart, sourceEnd);
            if (targetIndices == null
                    || targetIndices[targetIndices.length - 1] - targetIndices[0] > config.maxSourcePhraseLength) {
                phraseTable.addNonExtracitonCount();
                continue;
            }

            // Increase the counter for a valid source phrase
            phraseTable.addSourceCount();

            // Fix the left border of target phrase
            int targetStart = targetIndices[0];

            // targetEnd is exclusive.
            int targetEnd = targetIndices[targetIndices.length - 1] + 1;

            // Try new target phrase
            BasicPhrase targetPhrase = support.targetCA.getPhrase(targetSentencePosition + targetStart, targetSentencePosition + targetEnd);
            // The minimal target span is always recorded before any extensions.
            AlignGrid theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart, sourceEnd, targetStart, targetEnd);
            Pair<Integer, Integer> reorderInfo = theAlign.extractReorderInfo(sourceStart, sourceEnd, targetStart, targetEnd);

            addInfo(phraseTable, targetPhrase, theBiPhraseAlign, reorderInfo, position);

            // Allow up to two unaligned boundary words on each side
            int left = 2;
            int right = 2;
            // Try to extend target to right
            while (theAlign.getSourcePoints(targetEnd, targetEnd + 1).length == 0
                    && right > 0) {
                targetEnd++;
                right--;
                // Past the sentence end: undo the step and stop extending right.
                if (targetEnd >= targetSentenceLength) {
                    targetEnd--;
                    break;
                }
                targetPhrase = support.targetCA.getPhrase(targetSentencePosition + targetStart, targetSentencePosition + targetEnd);

                theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart, sourceEnd, targetStart, targetEnd);
                reorderInfo = theAlign.extractReorderInfo(sourceStart, sourceEnd, targetStart, targetEnd);

                // Add the right-extended phrase
                addInfo(phraseTable, targetPhrase, theBiPhraseAlign, reorderInfo, position);

                // Try to extend target to left as well
                while (theAlign.getSourcePoints(targetStart - 1, targetStart).length == 0
                        && left > 0) {
                    targetStart--;
                    left--;
                    // Before the sentence start: undo the step and stop this left extension.
                    if (targetStart < 0) {
                        targetStart++;
                        break;
                    }
                    targetPhrase = support.targetCA.getPhrase(targetSentencePosition + targetStart, targetSentencePosition + targetEnd);
                    theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart, sourceEnd, targetStart, targetEnd);
                    reorderInfo = theAlign.extractReorderInfo(sourceStart, sourceEnd, targetStart, targetEnd);
                    // Add the left-extended phrase
                    addInfo(phraseTable, targetPhrase, theBiPhraseAlign, reorderInfo, position);
                }
                // Reset the number of unaligned to left
                targetStart = targetIndices[0];
                left = 2;
            }
            // Reset the counts
            left = 2;
            targetStart = targetIndices[0];
            targetEnd = targetIndices[targetIndices.length - 1] + 1;
            // Try to extend target to left
            while (theAlign.getSourcePoints(targetStart - 1,
                    targetStart).length == 0
                    && left > 0) {

                targetStart--;
                left--;
                if (targetStart < 0) {
                    targetStart++;
                    break;
                }
                targetPhrase = support.targetCA.getPhrase(
                        targetSentencePosition + targetStart,
                        targetSentencePosition + targetEnd);
                theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart,
                        sourceEnd, targetStart, targetEnd);
                reorderInfo = theAlign.extractReorderInfo(sourceStart,
                        sourceEnd, targetStart, targetEnd);

                // Add the left-extended phrase
                addInfo(phraseTable, targetPhrase, theBiPhraseAlign,
                        reorderInfo, position);
            }
        }
    }

    /**
     * Adds the target phrase and its alignment into the given phrase table,
     * increases the reordering and co-occurrence counts and records the entry
     * position.
     *
     * @param pt
     * @param targetPhrase
     * @param align
     * @param reorderInfo
     * @param position
     */
    private void addInfo(TranslationTable pt,
            Phrase targetPhrase,
            AlignGrid align,
            Pair<Integer, Integer> reorderInfo,
            double position) {

        // Records one extracted pair for one sampled instance. Repeated target phrases share one
        // TranslationInfo and accumulate its counts.
        if (config.verbose) {
            System.out.println("Extracted: " + targetPhrase.toString());
        }

        TranslationInfo trad;
        if (pt.containsTranslation(targetPhrase)) {
            trad = pt.getTranslation(targetPhrase);
        } else {
            trad = new TranslationInfo();
            pt.addTranslation(targetPhrase, trad);
        }

        // Only the alignment from the first extraction of this target phrase is kept.
        if (!trad.containsAlignment()) {
            trad.addAlignment(align);
        }

        trad.increaseReorderingCount(reorderInfo.getFirst(),
                reorderInfo.getSecond());

        trad.increaseCoocurrenceCount();

        // Add as an entry
        trad.addEntry(position);

        // Set the count of target phrase in the corpus 
        trad.setTargetCountInCorpus(targetPhrase.getCountInCorpus());
    }
}
