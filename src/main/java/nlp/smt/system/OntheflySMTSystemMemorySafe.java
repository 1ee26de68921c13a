/*
 * Builds a phrase table and a reordering table for each source phrase found both in the input
 * files and in the indexed training corpus, estimating one phrase at a time so only one
 * translation table is held at once. main parses the options, and the constructor loads the
 * configuration and support structures. process gathers every distinct matching sub-phrase from
 * all inputs into one shared set, then runs a RandomSamplingExtractor on each phrase and appends
 * its output to two files named from the output prefix, which setOutputPrefix must set before
 * process runs.
 */
package nlp.smt.system;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.io.LineReader;
import nlp.smt.tools.TimeUtils;

/** This class is a low memory cost dump of OTF system
 */


public class OntheflySMTSystemMemorySafe {

    public static final Logger logger = Logger.getLogger(OntheflySMTSystem.class.getName());

    protected Configuration config;
    protected Support support;
    /**
     * Distinct source phrases with corpus bounds, collected across every input file; membership
     * uses Phrase equality and hashing, so a phrase repeated in many lines or files is estimated
     * once.
     */
    protected Set<Phrase> sourcePhraseList;

    protected String outputPrefix;



    /**
     * Loads the configuration and builds the Support from it; the JVM exits with status -1 when
     * the configured system directory does not exist.
     */
    public OntheflySMTSystemMemorySafe(String configFile) throws IOException {

        config = new Configuration(configFile);
        support = new Support(config);
        sourcePhraseList = new HashSet<Phrase>();

        // check existence of system directory
        try{
            File systemDirectory = new File(config.systemDir);
            if (!systemDirectory.exists()) {
                logger.severe("system directory does not exist: " + config.systemDir);
                System.exit(-1);
            } else {
                logger.info("[OK]\tThe system directory [ " + config.systemDir + " ] checked!");
            }
        }catch(Exception e){
            logger.severe("Exception: " + e.toString());
            e.printStackTrace();
        }
    }



    public void process(Stack<String> inputStack) throws Exception {

        // check existence and creation of system directory
        File outputDir = new File(config.systemDir);
        if (!outputDir.exists()) {
            boolean success = outputDir.mkdirs();
            if (!success) {
                logger.severe("database directory does not exist, and could not be successfully created: " + outputDir);
                System.exit(-1);
            }
        }

        // Files are popped, so they are read in reverse of the order pushed: for "-i a b", b is
        // read first; since all phrases share one set, order only changes the log.
        while (!inputStack.isEmpty()) {
            String tradFile = inputStack.pop();
            logger.info("processing " + tradFile);

            LineReader lr = new LineReader(tradFile);
            for (String line : lr) {
                Phrase linePhrase = new BasicPhrase(line, support.sourceVocab);

                //gather all subpharses of the line
                List<Phrase> phrases = linePhrase.getSubPhrases(config.maxSourcePhraseLength);
                for(Phrase sourcePhrase : phrases){
                    if(!sourcePhraseList.contains(sourcePhrase)){

                        int[] bounds = support.sourceSA.findAllInstanceOfPhrase(sourcePhrase);
                        // A phrase is kept only when both bounds are non-negative; otherwise it is
                        // dropped and gets no table entries.
                        if(bounds[0] >= 0 && bounds[1] >= 0){
                            sourcePhrase.setBounds(bounds);
                            sourcePhraseList.add(sourcePhrase);
                        }
                    }
                }
            }
            lr.close();
        }

        // estimate and write out database files
        int id = 0;
        int total = sourcePhraseList.size();
        logger.info("phrase number: " + sourcePhraseList.size());

        // Both tables go under the system directory, e.g. prefix "onthefly" gives
        // onthefly.moses-pt and onthefly.moses-ot there, in the configured charset; existing files
        // are overwritten.
        PrintStream pt = new PrintStream(outputDir + File.separator + this.outputPrefix + ".moses-pt", config.charset);
        PrintStream ot = new PrintStream(outputDir + File.separator + this.outputPrefix + ".moses-ot", config.charset);

        for (Phrase sourcePhrase : sourcePhraseList) {
            System.out.print("\r" + (++id) + " of " + total);
            // A fresh extractor runs synchronously on this thread, and its table is written before
            // the next phrase starts, so tables never accumulate.
            RandomSamplingExtractor estimator = new RandomSamplingExtractor(config, support, true);
            estimator.setup(sourcePhrase);
            TranslationTable ttb = estimator.call();
            ttb.writePhraseTableWithApproximateInverseTranslationModel(pt);
            ttb.writeReorderingTable(ot, true);
        }

        System.err.println(id + " of " + total + " at " + TimeUtils.now());

        pt.close();
        ot.close();
    }

    public void setOutputPrefix(String prefix){
        this.outputPrefix = prefix;
    }

    /**
     * -c/-config names the configuration, -i/-input takes every following argument up to one
     * starting with "-", and -o/-output sets the prefix, default "onthefly"; other arguments are
     * skipped, and fewer than two arguments or a flag without its value prints the usage and exits
     * with status 0.
     */
    public static void main(String[] args) throws Exception {

        String usage = "[Moses-Like, with approximate inverse Translation Model (Memory Safe)]" + " Usage: OnTheFlySystem.jar -c CONFIGURATION_FILE -i INPUT_File_List -o output-prefix";

        if (args.length < 2) {
            System.err.println(usage);
            System.exit(0);
        }

        Stack<String> inputFileList = new Stack<String>();
        String configFile = null;
        String outputSuffix = "onthefly";

        for (int i = 0; i < args.length; i++) {
            if ((args[i].equalsIgnoreCase("-c"))
                    || (args[i].equalsIgnoreCase("-config"))) {
                if (i + 1 < args.length) {
                    configFile = args[++i];
                } else {
                    System.err.println("[ERROR] No configuration file specified after \"-c\" or \"-config\"!");
                    System.err.println(usage);
                    System.exit(0);
                }
            } else if ((args[i].equalsIgnoreCase("-i"))
                    || (args[i].equalsIgnoreCase("-input"))) {
                while ((i + 1) < args.length && !args[i + 1].startsWith("-")) {
                    inputFileList.push(args[++i]);
                }
                if (inputFileList.isEmpty()) {
                    System.err.println("[ERROR] No input file specified after \"-i\" or \"-input\"!");
                    System.err.println(usage);
                    System.exit(0);
                }
            } else if ((args[i].equalsIgnoreCase("-o"))
                    || (args[i].equalsIgnoreCase("-output"))) {
                if (i + 1 < args.length) {
                    outputSuffix = args[++i];
                } else {
                    System.err.println("[ERROR] No outputSuffix specified after \"-o\" or \"-output\"!");
                    System.err.println(usage);
                    System.exit(0);
                }
            }
        }

        System.out.println("[" + TimeUtils.now() + "]" + "\t Program Starts!");

        OntheflySMTSystemMemorySafe sys = new OntheflySMTSystemMemorySafe(configFile);

        sys.setOutputPrefix(outputSuffix);

        sys.process(inputFileList);

        System.out.println("[" + TimeUtils.now() + "]" + "\t Program terminates!");
    }
}
