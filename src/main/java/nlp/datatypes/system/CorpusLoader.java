/*
 * Loads one language side of a prebuilt corpus from binary files in dataDir into a shared Support
 * object, so a source loader and a target loader can be submitted as separate tasks. Each side
 * reads, in order, the vocabulary (.vcb), the corpus array (.cpa) and the suffix array (.rsfa).
 * The order matters because the corpus array is constructed around the vocabulary and the suffix
 * array around the corpus array. The returned string only reports which side completed.
 */
package nlp.datatypes.system;

import java.io.File;
import java.io.ObjectInput;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.BinaryIn;

/**
 *
 * Loading the corpus and suffix array from disk
 *
 */
public class CorpusLoader implements Callable<String> {


    public static final Logger logger = Logger.getLogger(CorpusLoader.class.getName());

    private Configuration config;
    private Support support;
    /**
     * Selects which half of Support is filled: true writes sourceVocab, sourceCA and sourceSA, and
     * false writes the target fields, so the two loaders never assign the same field.
     */
    private boolean isSource;



    public CorpusLoader(Configuration config,Support support, boolean isSource) {
        this.support=support;
        this.config=config;
        this.isSource= isSource;
    }

    @Override
    public String call() throws Exception {
        // If any read throws, call ends with that exception, and Support keeps whatever fields
        // were assigned before it, possibly only partly filled.
        if(isSource){
            // A file name is dataDir, the separator, then corpusName.lang.ext, e.g.
            // data/corp.en.vcb, matching the names SuffixArrayFactory gives to vocabulary and
            // corpus files.
            String sourcebinaryVocabFilename = config.dataDir + File.separator
                    + config.corpusName + "." + config.sourceLang + ".vcb";
            ObjectInput sourceVocabIn= new BinaryIn<Vocabulary>(sourcebinaryVocabFilename, Vocabulary.class);
            support.sourceVocab= new Vocabulary();
            logger.info("Reading binary source vocabulary from disk at "+sourcebinaryVocabFilename);
            support.sourceVocab.readExternal(sourceVocabIn);
            sourceVocabIn.close();

            String sourcebinaryCorpusFilename= config.dataDir + File.separator
                    + config.corpusName + "." + config.sourceLang + ".cpa";
            ObjectInput sourceCorpusIn= new BinaryIn<CorpusArray>(sourcebinaryCorpusFilename, CorpusArray.class);
            // The corpus array is constructed around the vocabulary just read and then filled by
            // readExternal, so sourceVocab must be loaded first.
            support.sourceCA= new CorpusArray( support.sourceVocab);
            logger.info("Reading binary source corpus from disk at "+sourcebinaryCorpusFilename);
            support.sourceCA.readExternal(sourceCorpusIn);
            sourceCorpusIn.close();

            String sourcebinarySuffixesFilename = config.dataDir
                    + File.separator + config.corpusName + "." + config.sourceLang
                    + ".rsfa";
            ObjectInput sourceSAIn= new BinaryIn<SuffixArray>(sourcebinarySuffixesFilename, SuffixArray.class);
            // The suffix array is built over the freshly loaded corpus array with false as its
            // flag and then filled from disk, whereas the factory's createRichSuffixArray passes
            // true.
            support.sourceSA= new SuffixArray(support.sourceCA,false);
            logger.info("Reading binary source suffix array from disk at " + sourcebinarySuffixesFilename);
            support.sourceSA.readExternal(sourceSAIn);
            sourceSAIn.close();
            return "source loader finished!";
        	}else{
            String targetbinaryVocabFilename = config.dataDir
                    + File.separator + config.corpusName
                    + "." + config.targetLang
                    + ".vcb";

            // Mirrors the source branch field for field, with targetLang in every file name and
            // the target fields of Support as destinations.
            ObjectInput targetVocabIn= new BinaryIn<Vocabulary>(targetbinaryVocabFilename, Vocabulary.class);
            support.targetVocab= new Vocabulary();
            support.targetVocab.readExternal(targetVocabIn);
            logger.info("Reading binary target vocabulary from disk at "+targetbinaryVocabFilename);
            targetVocabIn.close();

            String targetbinaryCorpusFilename= config.dataDir + File.separator
                    + config.corpusName + "." + config.targetLang + ".cpa";
            ObjectInput targetCorpusIn= new BinaryIn<CorpusArray>(targetbinaryCorpusFilename, CorpusArray.class);
            support.targetCA= new CorpusArray( support.targetVocab);
            logger.info("Reading binary target corpus from disk at "+targetbinaryCorpusFilename);
            support.targetCA.readExternal(targetCorpusIn);
            targetCorpusIn.close();

            String targetbinarySuffixesFilename = config.dataDir + File.separator
                    + config.corpusName + "." + config.targetLang + ".rsfa";

            ObjectInput targetSAIn= new BinaryIn<SuffixArray>(targetbinarySuffixesFilename,SuffixArray.class);
            support.targetSA= new SuffixArray(support.targetCA,false);
            logger.info("Reading binary target suffix array from disk at "+targetbinarySuffixesFilename);
            support.targetSA.readExternal(targetSAIn);
            targetSAIn.close();
            return "target loader finished!";
            }
        }

}
