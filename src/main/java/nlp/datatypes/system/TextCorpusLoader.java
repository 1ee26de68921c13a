/*
 * Loads one side (source or target) of a parallel corpus from three text files in the configured
 * data directory and stores the results on the shared Support object. The isSource flag picks the
 * side, and each call fills only that side's vocabulary, corpus array and suffix array fields. The
 * order is fixed: the vocabulary is read first, a CorpusArray is built over it, and a SuffixArray
 * is then built over that corpus array. Running one instance per side gives two independent
 * Callable tasks that write to different fields.
 */
package nlp.datatypes.system;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.vocab.Vocabulary;
import nlp.io.LineReader;

public class TextCorpusLoader implements Callable<String> {
  public static final Logger logger = Logger.getLogger(CorpusLoader.class.getName());
  private Configuration config;
  private Support support;
  /**
   * True loads the source-language files into the source fields; false loads the target-language
   * files into the target fields.
   */
  private boolean isSource;

  public TextCorpusLoader(Configuration config, Support support, boolean isSource) {
    this.support = support;
    this.config = config;
    this.isSource = isSource;
  }

  @Override
  public String call() throws Exception {

    // START SOURCE
    if (isSource) {
      // File names follow dataDir/corpusName.lang plus a suffix: .vcb-txt for the vocabulary,
      // .cpa-txt for the corpus array and .rsfa-txt for the suffix array.
      String sourcebinaryVocabFilename = config.dataDir + File.separator + config.corpusName + "."
              + config.sourceLang + ".vcb-txt";
      LineReader sourceVocabIn = new LineReader(sourcebinaryVocabFilename);
      support.sourceVocab = new Vocabulary();
      System.err.println("Reading binary source vocabulary from disk at " + sourcebinaryVocabFilename);
      support.sourceVocab.readExternalText(sourceVocabIn);
      sourceVocabIn.close();

      String sourcebinaryCorpusFilename = config.dataDir + File.separator + config.corpusName
              + "." + config.sourceLang + ".cpa-txt";
      LineReader sourceCorpusIn = new LineReader(sourcebinaryCorpusFilename);
      // The corpus array is built on the vocabulary just read, so the vocabulary must be fully
      // loaded before this step.
      support.sourceCA = new CorpusArray(support.sourceVocab);
      System.err.println("Reading binary source corpus from disk at " + sourcebinaryCorpusFilename);
      support.sourceCA.readExternalText(sourceCorpusIn);
      sourceCorpusIn.close();

      String sourcebinarySuffixesFilename = config.dataDir + File.separator + config.corpusName + "."
              + config.sourceLang + ".rsfa-txt";
      LineReader sourceSAIn = new LineReader(sourcebinarySuffixesFilename);
      // The suffix array refers to the loaded corpus array, so it can only be built after the
      // corpus has been read.
      support.sourceSA = new SuffixArray(support.sourceCA, false);
      System.err.println("Reading binary source suffix array from disk at " + sourcebinarySuffixesFilename);
      support.sourceSA.readExternalText(sourceSAIn);
      sourceSAIn.close();

      // Returning here keeps a source task from also loading the target side.
      return "source loader finished!";
    }
    // START TARGET
          String targetbinaryVocabFilename = config.dataDir + File.separator + config.corpusName + "."
              + config.targetLang + ".vcb-txt";
      // Target loading mirrors the source branch, using targetLang in the file names and the
      // target fields of support.
      LineReader targetVocabIn = new LineReader(targetbinaryVocabFilename);
      support.targetVocab = new Vocabulary();
      support.targetVocab.readExternalText(targetVocabIn);
      System.err.println("Reading binary target vocabulary from disk at " + targetbinaryVocabFilename);
      targetVocabIn.close();

      String targetbinaryCorpusFilename = config.dataDir + File.separator + config.corpusName
              + "." + config.targetLang + ".cpa-txt";
      LineReader targetCorpusIn = new LineReader(targetbinaryCorpusFilename);
      support.targetCA = new CorpusArray(support.targetVocab);
      System.err.println("Reading binary target corpus from disk at " + targetbinaryCorpusFilename);
      support.targetCA.readExternalText(targetCorpusIn);
      targetCorpusIn.close();

      String targetbinarySuffixesFilename = config.dataDir + File.separator + config.corpusName + "."
              + config.targetLang + ".rsfa-txt";
      LineReader targetSAIn = new LineReader(targetbinarySuffixesFilename);
      support.targetSA = new SuffixArray(support.targetCA, false);
      System.err.println("Reading binary target suffix array from disk at " + targetbinarySuffixesFilename);
      support.targetSA.readExternalText(targetSAIn);
      targetSAIn.close();
    return "target loader finished!";
  }
}
