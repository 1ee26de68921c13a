/*
 * Builds one phrase-table file per input text: every sub-phrase of every input sentence is looked
 * up in the source suffix array, and the target phrases aligned to its corpus occurrences are
 * collected. main turns the command line into a config path, a stack of input files and an output
 * prefix, then constructs the extractor, sets the prefix and calls process. The prefix must be set
 * before process runs, or the output file name begins with "null". process hands each found
 * sub-phrase to an EntryExtractorWorker on a thread pool and writes each returned EntryTable,
 * tagged with the sentence number, to a .moses file under the system directory.
 */
package nlp.smt.translationExtractor;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.io.LineReader;
import nlp.smt.tools.TimeUtils;

public class EntryExtractor {

	public static final Logger logger = Logger.getLogger(EntryExtractor.class.getName());

	protected Configuration config;
	protected Support support;

	/**
	 * Reused for every sentence: it is cleared per line, then filled with the distinct sub-phrases
	 * that occur in the source corpus, each carrying its suffix-array bounds.
	 */
	protected Set<Phrase> sourcePhraseList;
	protected Set<Phrase> targetPhraseList;

	protected List<String> inputFileList;

	protected String outputPrefix;

	public EntryExtractor(String configFile) throws IOException {

		this.config = new Configuration(configFile);

		support = new Support(config);

		sourcePhraseList = new HashSet<Phrase>();

		try {
			// Every output directory is created under the system directory, so a missing one ends
			// the process at once with status -1.
			File systemDirectory = new File(config.systemDir);
			if (!systemDirectory.exists()) {
				logger.severe("system directory does not exist: " + config.systemDir);
				System.exit(-1);
			} else {
				logger.info("[OK]\tThe system directory [ " + config.systemDir + " ] checked!");
			}
		} catch (Exception e) {
			logger.severe("Exception: " + e.toString());
			e.printStackTrace();
		}

	}

	// create a PT for each sentence.
	public void process(Stack<String> inputStack) throws IOException {
		// Files are popped, so they are handled in reverse of the order main pushed them: "-i a b"
		// processes b first.
		while (!inputStack.isEmpty()) {
			String tradFile = inputStack.pop();
			logger.info("processing " + tradFile);

			String[] elements = tradFile.split(Pattern.quote(File.separator));

			// create the database directory if it does not exist.
			File outputDir = new File(config.systemDir + File.separator + elements[elements.length - 1]);
			if (!outputDir.exists()) {
				boolean success = outputDir.mkdirs();
				if (!success) {
					logger.severe("database directory does not exist, and could not be successfully created: "
							+ outputDir);
					System.exit(-1);
				}
			}

			List<FutureTask<EntryTable>> taskList = new ArrayList<FutureTask<EntryTable>>();
			// A new pool is made for each input file and shut down after that file's last
			// sentence, so its threads serve every sentence of the file.
			ExecutorService pool = Executors.newFixedThreadPool(config.nbrThread);

			String s = outputDir + File.separator + outputPrefix + ".moses";
			PrintStream pt = new PrintStream(s, "UTF-8");

			LineReader lr = new LineReader(tradFile);

			int sentenceId = 0;

			for (String line : lr) {
				// The carriage return keeps the progress counter on one console line.
				System.out.print("Processing the sentence No." + sentenceId + "\r");
				sourcePhraseList.clear();
				taskList.clear();

				Phrase linePhrase = new BasicPhrase(line, support.sourceVocab);

				// A sub-phrase repeated within the sentence is caught by the set check below, so
				// it is looked up and extracted only once.
				List<Phrase> phrases = linePhrase.getSubPhrases(config.maxSourcePhraseLength);

				for (Phrase sourcePhrase : phrases) {
					// check suffix array
					if (!sourcePhraseList.contains(sourcePhrase)) {

						int[] bounds = support.sourceSA.findAllInstanceOfPhrase(sourcePhrase);

						// A negative bound marks a phrase that is absent from the source corpus;
						// it gets no worker and produces no output.
						if (bounds[0] < 0 || bounds[1] < 0) {
							// not found
							continue;
						}
						// The bounds are stored on the phrase because the worker's sampling reads
						// its suffix-array range from it.
						sourcePhrase.setBounds(bounds);
						sourcePhraseList.add(sourcePhrase);

					}

				}

				// run tasks (source phrase)
				for (Phrase sourcePhrase : sourcePhraseList) {
					// One worker per distinct phrase; the workers run concurrently and all share
					// the same config and support objects.
					EntryExtractorWorker estimator = new EntryExtractorWorker(config, support);
					estimator.setup(sourcePhrase);
					FutureTask<EntryTable> task = new FutureTask<EntryTable>(estimator);
					taskList.add(task);
					if (!pool.isShutdown()) {
						pool.submit(task);
					}
				}

				// Results are taken in submission order and get blocks until each task ends, so
				// only this thread writes to the file and a sentence's entries are complete before
				// the next sentence starts; phrase order follows the set's iteration, not the
				// phrase positions in the sentence.
				for (FutureTask<EntryTable> task : taskList) {
					EntryTable etb = null;
					try {
						etb = task.get();

						etb.output(pt, sentenceId);

					} catch (InterruptedException e) {
						e.printStackTrace();
						// A failed or interrupted task ends the whole run with status 1.
						System.exit(1);
					} catch (ExecutionException e) {
						e.printStackTrace();
						System.exit(1);
					}
				}
				sentenceId++;
			}

			System.out.println("Processing the sentence No." + sentenceId);
			lr.close();
			pool.shutdown();
			pt.close();
		} // while there is input to process

	}


	public void setOutputPrefix(String prefix) {
		this.outputPrefix = prefix;
	}

	public static void main(String[] args) throws IOException {
		String usage = "Creat a PT for each sentence of the given textes. Each source-target phrase pair is associated with the position of target phrase in the train corpus .\n"
				+ "[Sentence Level PT Extractor] Usage: Extractor.jar -c CONFIGURATION_FILE -i INPUT_File_List -s outputSuffix";

		// Fewer than two arguments prints the usage text and exits with status 0.
		if (args.length < 2) {
			System.err.println(usage);
			System.exit(0);
		}

		Stack<String> inputFileList = new Stack<String>();
		String configFile = null;
		// Used as the output file prefix when -s is not given.
		String outputSuffix = "G2";

		// read command line arguments
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-c") || args[i].equalsIgnoreCase("-config")) {

				if (i + 1 < args.length) {
					configFile = args[++i];
				} else {
					System.err.println("[ERROR] No configuration file specified after \"-c\" or \"-config\"!");
					System.err.println(usage);
					System.exit(0);
				}

			} else if (args[i].equalsIgnoreCase("-i") || args[i].equalsIgnoreCase("-input")) {

				// -i takes every following argument up to the next one that starts with "-", so an
				// input path starting with "-" cannot be passed; unrecognised arguments are
				// ignored by this loop.
				while (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					inputFileList.push(args[++i]);
				}
				if (inputFileList.isEmpty()) {
					System.err.println("[ERROR] No input file specified after \"-i\" or \"-input\"!");
					System.err.println(usage);
					System.exit(0);
				}

			} else if(args[i].equalsIgnoreCase("-s") || args[i].equalsIgnoreCase("-suffix")){
				if (i + 1 < args.length) {
					outputSuffix = args[++i];
				} else {
					System.err.println("[ERROR] No outputSuffix specified after \"-s\" or \"-suffix\"!");
					System.err.println(usage);
					System.exit(0);
				}
			}
		}
		


		System.out.println("[" + TimeUtils.now() + "]\t Program Starts!");
		EntryExtractor sys = new EntryExtractor(configFile);
		sys.setOutputPrefix(outputSuffix);
		try {
			sys.process(inputFileList);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.out.println("[" + TimeUtils.now() + "]\t Program terminates!");

	}

}
