/*
 * Builds a separate phrase table and reordering table for each input file, treating each whole
 * line as one source phrase and estimating the phrases in parallel. main parses the options and
 * hands the file list to process. For each file in turn, process collects the distinct lines found
 * in the corpus, runs one RandomSamplingExtractor per phrase on a fixed thread pool, and writes
 * the results next to that input file. Futures are awaited in submission order in batches of
 * 10000, so output follows the set's iteration order regardless of which thread finishes first.
 */
package nlp.smt.system;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;

import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.io.LineReader;
import nlp.smt.tools.TimeUtils;

public class OntheflySMTSystemOOV {

    public static final Logger logger = Logger.getLogger(OntheflySMTSystem.class.getName());

    protected Configuration config;
    protected Support support;
    /**
     * Shared across files but cleared at the start of each, so a line repeated within one file is
     * estimated once while a line in two files is estimated for each.
     */
    protected Set<Phrase> sourcePhraseList;
    protected List<String> inputFileList;

    protected String outputPrefix;

    public OntheflySMTSystemOOV(String configFile) throws IOException {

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

    /**
     * Any failed extractor task, or an interrupt while waiting for one, prints the trace and ends
     * the JVM with status 1 instead of skipping that phrase.
     */
    public void process(List<String> inputlist) throws IOException {

        // check existence and creation of system directory
        File outputDir = new File(config.systemDir);
        if (!outputDir.exists()) {
            boolean success = outputDir.mkdirs();
            if (!success) {
                logger.severe("database directory does not exist, and could not be successfully created: " + outputDir);
                System.exit(-1);
            }
        }

        // Files are handled strictly one after another, each with its own pool that is shut down
        // before the next file starts.
        for (String tradFile : inputlist) {
            logger.info("processing " + tradFile);

            // each input file gets its own tables
            sourcePhraseList.clear();

            LineReader lr = new LineReader(tradFile);
            for (String line : lr) {

                // The whole line, whatever its length, is one phrase; no sub-phrases are tried.
                Phrase sourcePhrase = new BasicPhrase(line, support.sourceVocab);
                if (!sourcePhraseList.contains(sourcePhrase)) {
                    int[] bounds = support.sourceSA.findAllInstanceOfPhrase(sourcePhrase);
                    // Lines with a negative bound are skipped and produce no output.
                    if(bounds[0] >= 0 && bounds[1] >= 0){
                        sourcePhrase.setBounds(bounds);
                        sourcePhraseList.add(sourcePhrase);
                    }
                }
            }
            lr.close();

            // estimate and write out database files
            int id = 0;
            int total = sourcePhraseList.size();
            logger.info("phrase number: " + sourcePhraseList.size());

            // Output is named after the input file, e.g. oov1.txt gives oov1.txt.moses-pt and
            // oov1.txt.moses-ot; existing files are overwritten.
            PrintStream pt = new PrintStream(tradFile + ".moses-pt",config.charset);
            PrintStream ot = new PrintStream(tradFile + ".moses-ot",config.charset);

            List<FutureTask<TranslationTable>> taskList = new ArrayList<FutureTask<TranslationTable>>();
            // Pool size comes from config.nbrThread; every extractor shares the same config and
            // support objects.
            ExecutorService pool = Executors.newFixedThreadPool(config.nbrThread);

            // Each phrase becomes a FutureTask submitted at once, while taskList keeps the futures
            // in submission order for writing.
            for (Phrase sourcePhrase : sourcePhraseList) {
                RandomSamplingExtractor estimator = new RandomSamplingExtractor(config, support, true);
                estimator.setup(sourcePhrase);
                FutureTask<TranslationTable> atask = new FutureTask<TranslationTable>(estimator);
                taskList.add(atask);
                if (!pool.isShutdown()) {
                    pool.submit(atask);
                }
                // At 10000 pending futures the loop blocks on each in order and writes its tables
                // before submitting more; with 25000 phrases this drains two full batches here and
                // leaves 5000 for after shutdown.
                if (taskList.size() == 10000) {

                    for (FutureTask<TranslationTable> task : taskList) {
                        id++;
                        System.err.print(id + " of " + total + "\r");
                        TranslationTable ttb = null;
                        try {
                            ttb = task.get();
                            ttb.writePhraseTableWithApproximateInverseTranslationModel(pt);
                            ttb.writeReorderingTable(ot, true);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            System.exit(1);
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                            System.exit(1);
                        }
                    }
                    taskList.clear();
                }
            }
            // shutdown lets already-submitted tasks finish but accepts no new ones; the remaining
            // futures are awaited below.
            pool.shutdown();

            // Drains the last partial batch; id carries on from the batches above, so the counter
            // ends at total.
            for (FutureTask<TranslationTable> task : taskList) {
                id++;
                System.err.print(id + " of " + total + "\r");
                TranslationTable ttb = null;
                try {
                    ttb = task.get();
                    ttb.writePhraseTableWithApproximateInverseTranslationModel(pt);
                    ttb.writeReorderingTable(ot, true);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    System.exit(1);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    System.exit(1);
                }
            }
            taskList.clear();
            System.err.println(id + " of " + total + " at " + TimeUtils.now());

            pt.close();
            ot.close();
        }
    }

    public void setOutputPrefix(String prefix){
        this.outputPrefix = prefix;
    }

    /**
     * -c/-config, -i/-input (all following arguments until one starting with "-", kept in
     * command-line order) and -o/-output (default "onthefly"); unknown arguments are ignored, and
     * fewer than two arguments or a flag missing its value prints the usage and exits with status
     * 0.
     */
    public static void main(String[] args) throws IOException {

        String usage = "[Moses-Like, with approximate inverse Translation Model, sperate table]" + " Usage: OnTheFlySystem.jar -c CONFIGURATION_FILE -i INPUT_OOV_File_List -o output-prefix";

        if (args.length < 2) {
            System.err.println(usage);
            System.exit(0);
        }

        List<String> inputFileList = new ArrayList<String>();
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
                    inputFileList.add(args[++i]);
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

        OntheflySMTSystemOOV sys = new OntheflySMTSystemOOV(configFile);

        sys.setOutputPrefix(outputSuffix);

        // An IOException ends the run with status 1; tables for files already finished were closed
        // and stay on disk.
        try {
            sys.process(inputFileList);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }

        System.out.println("[" + TimeUtils.now() + "]" + "\t Program terminates!");
    }
}
