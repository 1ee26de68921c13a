/*
 * Reads a Java properties file once in the constructor and exposes its settings as public fields.
 * Absent keys get defaults, and composite values such as the language-pair string, the
 * per-language corpus names and the lexicon file paths are derived from other keys. A missing or
 * unreadable file ends construction with an Error. A non-numeric value for an integer key throws
 * NumberFormatException from Integer.valueOf. outputConfig prints the corpus paths and the
 * alignment mode that the flags select.
 */
package nlp.datatypes.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import nlp.datatypes.corpusArray.CorpusArray;

public class Configuration {
    
    public static Logger logger = Logger.getLogger(Configuration.class.getName());

	public Properties configFile;

	// GLOBAL DEFINE
	public final String charset = "UTF-8";
	public final String noExtractedTranslation = "<No_Extracted_Translation>";
	public final String headEmpty= "<Alex_SAMPLE_Head>";
	public final String tailEmpty= "<Alex_SAMPLE_Tail>";

	public final String dataDir;
	public final String systemDir;
	public final String corpusName, sourceLang, targetLang;
	public final String sourceToken, targetToken, langs;
	public final String sourceCorpusName, targetCorpusName;// full name as
															// provided to the
															// system
	public String wordTradS2TFile, wordTradT2SFile;

	/**
	 * Taken from CorpusArray rather than from the properties file, so it cannot be set through
	 * configuration.
	 */
	public final int sentenceMaxLength = CorpusArray.Max_Sentence_Length;
	public final int nbrThread;
	public final boolean compileCorpus, compileLex, writeCompiledCorpus;
	public final boolean reorderingMode;
	public final int maxSourcePhraseLength;

    /**
     * Unlike most settings it is not final, so code holding the configuration can change it after
     * loading.
     */
    public  int samplingStrategy;//The number for sampling from the source corpus, default value is 1
    public final int sampleSize;//the sample size for phrases in check
    public final boolean usegiza;
    public final String gizaAlignmentsFileName;
    public final boolean uselex;
    public final boolean usesba;
    public final String sbaAlignmentsFileName;
    public final int sbaIterations;
    public final int sbaMaxSampleSize;
    public final boolean sbaMatrixNormalization;
    public final String sbaPhraseCountFile;//the file storing the phrase count for phrases from Source sentence
    public final boolean outputsba;
    public final boolean sbabiasedsampling;
    public final boolean usetextfile;
    public final boolean verbose;

	public Configuration(String filename) {
		configFile = new Properties();

		try {
			try (FileInputStream in = new FileInputStream(filename)) {
				configFile.load(in);
			}
		} catch (IOException e) {
			// The IOException is wrapped in an Error, which callers catching Exception will not
			// intercept.
			throw new Error("Bug in loading properties file: " + e.getMessage());
		}

		this.dataDir = configFile.getProperty("dataDir");
		systemDir=configFile.getProperty("systemDir");
        this.sourceLang = configFile.getProperty("sourceLang");
        this.targetLang = configFile.getProperty("targetLang");
        this.sourceToken = configFile.getProperty("sourceToken", "src_tok");
		this.targetToken = configFile.getProperty("targetToken", "tgt_tok");
		this.corpusName = configFile.getProperty("corpusName");
		
		// The short form is used when either token keeps its default, e.g. "en-fr"; only when both
		// are custom does the string include them, as in "en.tokA-fr.tokB".
		if (sourceToken.equalsIgnoreCase("src_tok") || targetToken.equalsIgnoreCase("tgt_tok"))
			this.langs = sourceLang + "-" + targetLang;
		else
			this.langs = sourceLang + "." + sourceToken + "-" + targetLang + "."
					+ targetToken;
		this.nbrThread = Integer.valueOf(configFile.getProperty(
				"thread", "1"));
		// A boolean key is true only for the text "true" in any letter case. Any other text,
		// including a typo, reads as false, and an absent key takes the given default.
		this.compileCorpus = configFile.getProperty(
				"compileCorpus", "false").equalsIgnoreCase("true");
		this.compileLex = configFile.getProperty(
				"compileLex", "false").equalsIgnoreCase("true");
		this.writeCompiledCorpus=configFile.getProperty("writeCompiledCorpus","false").equalsIgnoreCase("true");

        this.usegiza = configFile.getProperty("usegiza", "false").equalsIgnoreCase("true");


        // Both alignment modes read the same alignFileName key, and a mode that is off stores
        // null.
        if (usegiza) {
            this.gizaAlignmentsFileName = configFile.getProperty("alignFileName");

        } else {
            this.gizaAlignmentsFileName= null;
        }

        this.usesba = configFile.getProperty("usesba", "false").equalsIgnoreCase("true");

        if (usesba) {
            this.sbaAlignmentsFileName= configFile.getProperty("alignFileName");

        } else {
            this.sbaAlignmentsFileName= null;
        }
        this.outputsba=configFile.getProperty("outputsba","true").equalsIgnoreCase("true");
        this.sbaMatrixNormalization=configFile.getProperty("sbaMatrixNormalization","true").equalsIgnoreCase("true");
        this.sbaIterations=Integer.valueOf(configFile.getProperty("sbaIterations","1000"));
        this.sbaPhraseCountFile=configFile.getProperty("sbaPhraseCountFile");
        this.sbaMaxSampleSize=Integer.valueOf(configFile.getProperty("sbaMaxSampleSize","100"));
        this.sbabiasedsampling=configFile.getProperty("sbabiasedsampling","false").equalsIgnoreCase("true");
        this.usetextfile = configFile.getProperty("usetextfile", "false").equalsIgnoreCase("true");

        this.uselex= configFile.getProperty("uselex", "true").equalsIgnoreCase("true");
		this.wordTradS2TFile = configFile.getProperty("wordTradS2TFile", "");
		this.wordTradT2SFile = configFile.getProperty("wordTradT2SFile", "");
        this.verbose = configFile.getProperty("verbose","false").equalsIgnoreCase("true");
		// When uselex is on and a lexicon path is blank, the path is built from dataDir,
		// corpusName and the first letter of each language: dataDir "data", corpus "corp", en and
		// fr give data/corp.lex.e2f and data/corp.lex.f2e. This requires sourceLang and targetLang
		// to be set and non-empty.
		if(uselex){
		    if(wordTradS2TFile.isEmpty()){
		        wordTradS2TFile=dataDir+File.separator+corpusName+".lex."+sourceLang.charAt(0)+"2"+targetLang.charAt(0);
		    }
		    if(wordTradT2SFile.isEmpty()){
                wordTradT2SFile=dataDir+File.separator+corpusName+".lex."+targetLang.charAt(0)+"2"+sourceLang.charAt(0);
            }
		}
		this.reorderingMode=configFile.getProperty("reorderingMode", "true").equalsIgnoreCase("true");
		this.maxSourcePhraseLength=Integer.valueOf(configFile.getProperty("maxSourcePhraseLength","6"));
		this.sampleSize=Integer.valueOf(configFile.getProperty("sampleSize","100"));
        this.samplingStrategy=Integer.valueOf(configFile.getProperty("samplingStrategy","1"));
		// E.g. corpusName "corp" and sourceLang "en" give "corp.en", the same stem that file names
		// such as corp.en.vcb begin with.
		this.sourceCorpusName = corpusName + "." + sourceLang;
		this.targetCorpusName = corpusName + "." + targetLang;
	}

	public void outputConfig(){
        System.out.println("source corpus name: " + dataDir
                + File.separator + sourceCorpusName);

        System.out.println("target corpus name: " + dataDir
                + File.separator + targetCorpusName);
        // If both flags are set, the Giza++ message wins, because usegiza is tested first.
        if(usegiza) {
            System.out.println("Giza++ alignment mode.");
        } else if (usesba) {
            System.out.println("Sampling-based alignment mode.");
        } else{
            System.out.println("No alignment used in system.");
        }
    }

}
