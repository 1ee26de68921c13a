package nlp.smt.system;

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
 * The class <tt>RandomSamplingExtractor</tt>
 * extracts the target phrases aligned with a source phrase
 * from a sample of its instances in the training data, given the suffix arrays
 * and the bilingual sentence aligned training corpus.
 * <p> <i>Terminology:</i>
 * <ul>
 * <li> Instance := a training example for a source phrase.
 * <li> Candidate := a target phrase aligned with the source phrase given a certain instance.
 * </ul>
 */
public class RandomSamplingExtractor implements Callable<TranslationTable> {

    public Configuration config;
    public Support support;

    // corpus arrays and suffix arrays
    public CorpusArray sourceCA;
    public CorpusArray targetCA;
    public SuffixArray sourceSA;
    public SuffixArray targetSA;

    // current source phrase
    protected Phrase thePhrase;

    // direction
    protected final Boolean directMode;

    /**
     * the constructor of the class <tt>RandomSamplingExtractor</tt>.
     *
     * @param config     the given parameter configuration
     * @param support    the support used for estimation
     * @param directMode the direction
     */
    public RandomSamplingExtractor(Configuration config, Support support, boolean directMode) {

        // set parameters
        this.config = config;
        this.support = support;
        this.directMode = directMode;

        // When false, the source and target arrays trade places, so "source" below means the side
        // the phrase belongs to.
        if (directMode) {
            // [source-to-target] (f,e)
            sourceCA = support.sourceCA;
            targetCA = support.targetCA;
            sourceSA = support.sourceSA;
            targetSA = support.targetSA;
        } else {
            // [target-to-source] (e,f)
            sourceCA = support.targetCA;
            sourceSA = support.targetSA;
            targetCA = support.sourceCA;
            targetSA = support.sourceSA;
        }
    }

    /**
     * set the current phrase
     *
     * @param thePhrase current phrase
     */
    public void setup(Phrase thePhrase) {
        // Must be called before call(). Each extractor serves one phrase.
        this.thePhrase = thePhrase;
    }

    public void printInfo() {
        if (directMode)
            System.out.println("\tS2T smp1 Evaluation ------> " + thePhrase.toString());
        else
            System.out.println("\tT2S smp1 Evaluation ------> " + thePhrase.toString());
    }

    /**
     * execute the thread
     *
     * @return result the estimation result
     * @throws Exception exceptions happen during estimation
     */
    @Override
    public TranslationTable call() throws Exception {

        // Builds the table from a sample of the phrase's occurrences, then extracts target
        // candidates from each sampled sentence pair.
        TranslationTable result = new TranslationTable(config, support, thePhrase);
        double[] sample = getSample(thePhrase, sourceCA, sourceSA, config.sampleSize);
        result.setupEntriesInCorpus(sample);

        extractTranslations(thePhrase, result, sample, directMode);

        return result;
    }

    /**
     * Takes suffixes at a fixed stride through the phrase's range, so a phrase always gets the
     * same sample. With 2500 occurrences and sampleSize 1000 the stride is 2 and 1000 suffixes are
     * taken. With 1999 the stride is 1 and only the first 1000 are taken. With 500, all are taken.
     * sampleSize must be positive, or the stride divides by zero.
     */
    private double[] getSample(Phrase phrase, CorpusArray ca, SuffixArray sa, int sampleSize) {

        double[] samples = new double[Math.min(sampleSize, phrase.getCountInCorpus())];
        int upBound = phrase.getUpBound();
        int lowBound = phrase.getLowBound();
        int interval = Math.max(1, phrase.getCountInCorpus() / sampleSize);

        int i = 0;
        for (int suffixIndex = lowBound; (suffixIndex <= upBound) && (i < samples.length); suffixIndex += interval, i++) {
            int corpusIndex = sa.getCorpusIndex(suffixIndex);
            int sentenceId = sa.getSentenceId(suffixIndex);
            int offset = corpusIndex - ca.getSentencePosition(sentenceId);

            // Packs sentence id and offset into one number: with sentenceMaxLength 100, sentence
            // 42 at offset 7 gives 4207. Offsets must stay below sentenceMaxLength for the
            // unpacking in extractTranslations to hold.
            samples[i] = (double) sentenceId * config.sentenceMaxLength + offset;
        }
        return samples;
    }


    /**
     * extract all possible target phrases that is aligned with the current source phrase
     *
     * @param sourcePhrase  current source phrase
     * @param phraseTable   the estimation result
     * @param positions     corpus positions (for each instace)
     * @param directMode    translation direction
     */
    public void extractTranslations(Phrase sourcePhrase, TranslationTable phraseTable, double[] positions, boolean directMode) {

        if(config.verbose)
            System.out.println("Current source phrase: " + sourcePhrase.toString());

        for (int instanceIndex = 0; instanceIndex < positions.length; instanceIndex++) {

            // get current sentence pair
            double position = positions[instanceIndex];

            // (1) use position and sentence id to setup the current sentence pair
            int sentenceId = (int) (position / config.sentenceMaxLength);
            // Reverses the packing done in getSample: 4207 gives sentence 42, offset 7.
            int offset = (int) (position % config.sentenceMaxLength);

            int targetSentencePosition = targetCA.getSentencePosition(sentenceId);
            // The length is the distance to the next sentence's start in the target corpus array.
            int targetSentenceLength = targetCA.getSentencePosition(sentenceId + 1) - targetSentencePosition;

            AlignGrid theAlign = support.getAlignment(sentenceId);
            if(config.verbose) {
                System.out.println("position=" + position + "; sentenceId=" + sentenceId + "; offset=" + offset);
                System.out.println(sourceCA.getSentence(sentenceId).toString());
                System.out.println(targetCA.getSentence(sentenceId).toString());
                System.out.println(theAlign.toString());
            }


            // (2) extract all target phrases that can be mapped from the source phrase
            //     given the current sentence pair
            //     check feasibility
            // the position of the current source phrase in a sequence of source words
            int sourceStart = offset;
            // The end is exclusive, as is targetEnd below.
            int sourceEnd = sourceStart + sourcePhrase.size();

            // locate target phrase position
            int[] targetIndices;

            targetIndices = theAlign.getTargetPointsCoherent(sourceStart, sourceEnd);

            // Span width is last minus first index, so a span of maxSourcePhraseLength + 1 words
            // still passes. With a limit of 7, indices 3 to 10 give 7.
            if (targetIndices == null || (targetIndices[targetIndices.length-1] - targetIndices[0] > config.maxSourcePhraseLength)) {
                /* note here if we extract alignment using a growdiag algo, we can get a pair with one source corresponding
                to a lot of target words, which violate the constraint of maxSourePhraseLength, in this case, just skip
                this pair of phrase, here we all increase the nonextraction count.
                 */
                phraseTable.addNonExtracitonCount();
            } else {

                // (2.1) find minimum target phrase
                // update source phrase count
                phraseTable.addSourceCount();

                int targetStart = targetIndices[0];
                int targetEnd = targetIndices[targetIndices.length-1] + 1;

                BasicPhrase targetPhrase;
                AlignGrid theBiPhraseAlign;
                Pair<Integer, Integer> reorderInfo;

                // Corpus positions are the sentence start plus the in-sentence index.
                targetPhrase = targetCA.getPhrase(targetSentencePosition + targetStart, targetSentencePosition + targetEnd);
                theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart, sourceEnd, targetStart, targetEnd);
                reorderInfo = theAlign.extractReorderInfo(sourceStart, sourceEnd, targetStart, targetEnd);
                addInfo(phraseTable, targetPhrase, theBiPhraseAlign, reorderInfo, position);

                // (2.2) grow on the right side
                // (2.3) add the phrase to table if the grown part is legal

                int left = 2;
                int right = 2;
                
                while (theAlign.getSourcePoints(targetEnd, targetEnd + 1).length == 0 && right > 0) {
                    targetEnd++;
                    right--;

                    // The bound is tested after the step, and the step is undone before leaving.
                    if (targetEnd >= targetSentenceLength) {
                        targetEnd--;
                        break;
                    }

                    targetPhrase = targetCA.getPhrase(targetSentencePosition + targetStart, targetSentencePosition + targetEnd);
                    theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart, sourceEnd, targetStart, targetEnd);
                    reorderInfo = theAlign.extractReorderInfo(sourceStart, sourceEnd, targetStart, targetEnd);
                    addInfo(phraseTable, targetPhrase, theBiPhraseAlign, reorderInfo, position);

                    // (2.3) grow on the lefted side
                    while (theAlign.getSourcePoints(targetStart - 1, targetStart).length == 0 && left > 0) {
                        targetStart--;
                        left--;

                        if (targetStart < 0) {
                            targetStart++;
                            break;
                        }

                        targetPhrase = targetCA.getPhrase(targetSentencePosition + targetStart, targetSentencePosition + targetEnd);
                        theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart, sourceEnd, targetStart, targetEnd);
                        reorderInfo = theAlign.extractReorderInfo(sourceStart, sourceEnd, targetStart, targetEnd);
                        addInfo(phraseTable, targetPhrase, theBiPhraseAlign, reorderInfo, position);
                    }

                    // reset grow on the left boundary 
                    targetStart = targetIndices[0];
                    left = 2;
                }
                
                // reset extracted phrase
                left = 2;
                
                targetStart = targetIndices[0];
                targetEnd = targetIndices[targetIndices.length-1] + 1;

                // (2.3) grow on the lefted side
                while (theAlign.getSourcePoints(targetStart - 1, targetStart).length == 0 && left > 0) {
                    targetStart--;
                    left--;

                    if (targetStart < 0) {
                        targetStart++;
                        break;
                    }

                    targetPhrase = targetCA.getPhrase(targetSentencePosition + targetStart, targetSentencePosition + targetEnd);
                    theBiPhraseAlign = theAlign.extractBiPhraseAlign(sourceStart, sourceEnd, targetStart, targetEnd);
                    reorderInfo = theAlign.extractReorderInfo(sourceStart, sourceEnd, targetStart, targetEnd);
                    addInfo(phraseTable, targetPhrase, theBiPhraseAlign, reorderInfo, position);
                }

            }
        }
    }

    /**
     * Keeps one TranslationInfo per distinct target phrase. Each call counts one extraction, adds
     * its reordering pair and records the packed position.
     */
    private void addInfo(TranslationTable pt, Phrase targetPhrase, AlignGrid align, Pair<Integer, Integer> reorderInfo, double position){
        if(config.verbose)
            System.out.println ( "Extracted: " + targetPhrase.toString());

        TranslationInfo trad;
        if (pt.containsTranslation(targetPhrase)) {
            trad = pt.getTranslation(targetPhrase);
        } else {
            trad = new TranslationInfo();
            pt.addTranslation(targetPhrase, trad);
        }

        // Only the first alignment seen for a target phrase is kept.
        if (!trad.containsAlignment()){
            trad.addAlignment(align);
        }

        trad.increaseReorderingCount(reorderInfo.getFirst(), reorderInfo.getSecond());
        trad.increaseCoocurrenceCount();
        trad.addEntry(position);
        trad.setTargetCountInCorpus(targetPhrase.getCountInCorpus());
    }
}
