/*
 * Builds a per-sentence phrase table for one or more input files. main parses the options and then
 * calls process. process walks each input line by line, keeps the source sub-phrases the suffix
 * array can locate, and queues one RandomSamplingExtractor task per phrase on a fixed thread pool.
 * The results are then collected in submission order and written as "|||"-separated lines by
 * output. Configuration and Support are built once in the constructor and shared by every task.
 */
package nlp.smt.system;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
import nlp.smt.sampling.AbstractSampler;
import nlp.smt.tools.TimeUtils;

public class SentenceLevelOnTheFlySMTSystem {
	// Logger
	public static final Logger logger = Logger.getLogger(SentenceLevelOnTheFlySMTSystem.class.getName());

	// System Configuration Files:
	protected Configuration config;

	// Basic Support
	protected Support support;

	// INPUT & OUTPUT
	protected List<String> inputFileList;
	/**
	 * Used as the base name of the ".pt" file in each output directory; main always sets it before
	 * process, with "Sam_ROE" as the default.
	 */
	protected String outputPrefix;
	
	// sampler:
	protected AbstractSampler sampler;

	/**
	 * Constructor
	 * 
	 * @throws IOException
	 */
	public SentenceLevelOnTheFlySMTSystem(String configFile) throws IOException {
		// Support is built from the loaded Configuration, so the order of these two lines matters.
		config = new Configuration(configFile);
		support = new Support(config);

		// Verify existing valid directory for system configuration file
		try {
			File systemDirectory = new File(config.systemDir);
			// Only a missing directory stops the program; an exception raised in this block is
			// logged and construction still goes on.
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

	/**
	 * Pops each path until the stack is empty, so files run in reverse push order. Each file gets
	 * its own output directory, thread pool and PrintStream, all closed or shut down before the
	 * next file starts.
	 */
	public void process(Stack<String> inputStack) throws IOException {

		while (!inputStack.isEmpty()) {
			String tradFile = inputStack.pop();
			logger.info("processing " + tradFile);

			// Keeps only the file name: for "data/test.fr" on a "/" platform the output directory
			// becomes systemDir/test.fr.
			String[] elements = tradFile.split(Pattern.quote(File.separator));

			File outputDir = new File(config.systemDir + File.separator
					+ elements[elements.length - 1]);
			
			if (!outputDir.exists()) {
				boolean success = outputDir.mkdirs();
				if (!success) {
					logger.severe("database directory does not exist, and could not be successfully created: " + outputDir);
					System.exit(-1);
				}
			}

			// Prepare the tasks and the output:
			List<FutureTask<TranslationTable>> taskList = new ArrayList<FutureTask<TranslationTable>>();
			// The pool size comes from config.nbrThread.
			ExecutorService pool = Executors.newFixedThreadPool(config.nbrThread);
			PrintStream pt = new PrintStream(outputDir + File.separator
					+ outputPrefix + ".pt", config.charset);

			LineReader lr = new LineReader(tradFile);
			int sentenceId = 0;

			for (String line : lr) {

				// Build the source phrase for this line
				Phrase linePhrase = new BasicPhrase(line, support.sourceVocab);

				// filter out phrases that are not in the parallel corpus:
				List<Phrase> sourcePhraseList = linePhrase
						.getSubPhrases(config.maxSourcePhraseLength);

				// Removing through the iterator allows deletion during the walk. A phrase stays
				// only if both bounds from the suffix array are non-negative, and those bounds are
				// stored on the phrase for the extractor.
				for (Iterator<Phrase> it = sourcePhraseList.iterator(); it
						.hasNext();) {
					Phrase sourcePhrase = it.next();
					int[] bounds = support.sourceSA
							.findAllInstanceOfPhrase(sourcePhrase);
					if (bounds[0] < 0 || bounds[1] < 0)
						it.remove();
					else
						sourcePhrase.setBounds(bounds);
				}

				// The skip happens before sentenceId advances, so ids count only lines that
				// produced at least one task.
				if (sourcePhraseList.size() == 0)
					continue;

				// Ok, for each sentence, extracting all the phrases that appear
				// in the parallel corpus:
				System.err.println("Extracting for Sentence No." + sentenceId
						+ " (" + sourcePhraseList.size() + " Phrases)");

				for (Phrase sourcePhrase : sourcePhraseList) {
					RandomSamplingExtractor estimator = new RandomSamplingExtractor(
							config, support, true);
					estimator.setup(sourcePhrase);
					// A fresh final copy is needed because the lambda cannot capture sentenceId,
					// which keeps changing.
					final int sourceSentId = sentenceId;
					FutureTask<TranslationTable> task = new FutureTask<TranslationTable>(() -> {
						TranslationTable table = estimator.call();
						table.sourceSentId = sourceSentId;
						return table;
					});
					taskList.add(task);

					if (!pool.isShutdown()) {
						pool.submit(task);
					}
				}
				sentenceId += 1;
			}

			// get blocks until each task ends. Reading the list in the order it was filled keeps
			// the output in input order, whatever order the threads finish in. Any interruption or
			// task failure ends the program with status 1.
			for (FutureTask<TranslationTable> task : taskList) {
				TranslationTable ttb = null;
				try {
					ttb = task.get();
					this.output(ttb, pt);
				} catch (InterruptedException e) {
					e.printStackTrace();
					System.exit(1);
				} catch (ExecutionException e) {
					e.printStackTrace();
					System.exit(1);
				}
			}
			lr.close();
			// terminate the threads
			pool.shutdown();
			pt.close();
		}
	}

	/**
	 * Writes one line per target phrase in the table's translations map. For sentence 3, source
	 * "la maison" and target "the house", the line is "3 ||| la maison ||| the house ||| ". No
	 * score is printed.
	 */
	public void output(TranslationTable ttb, PrintStream pt) {
		int sentenceId = ttb.sourceSentId;
		for (Phrase targetPhrase : ttb.translations.keySet()) {
			pt.print(sentenceId + " ||| ");
			pt.print(ttb.sourcePhrase.toString() + " ||| ");
			pt.print(targetPhrase.toString() + " ||| ");
			pt.println();
		}
	}

	public void setOutputPrefix(String prefix) {
		outputPrefix = prefix;
	}

	public static void main(String[] args) throws IOException {

		String usage = "[On-The-Fly] Usage: XXXOnTheFlySMTSystem.jar -c CONFIGURATION_FILE -i INPUT_File -s outputPrefix";

		// With fewer than two arguments, the usage text is printed and the program exits with
		// status 0.
		if (args.length < 2) {
			System.err.println(usage);
			System.exit(0);
		}

		Stack<String> inputFileList = new Stack<String>();
		String configFile = null;
		String outputPrefix = "Sam_ROE";

		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-c")
					|| args[i].equalsIgnoreCase("-config")) {
				if ((i + 1) < args.length) {
					configFile = args[++i];
				} else {
					System.err
							.println("[ERROR] No configuration file specified after \"-c\" or \"-config\"!");
					System.err.println(usage);
					System.exit(0);
				}
			} else if (args[i].equalsIgnoreCase("-i")
					|| args[i].equalsIgnoreCase("-input")) {
				// Takes every following argument that does not start with "-". For example, "-i a
				// b -c x" pushes a, then b, so b is processed first. Unrecognised arguments are
				// skipped silently.
				while ((i + 1) < args.length && !args[i + 1].startsWith("-")) {
					inputFileList.push(args[++i]);
				}
				if (inputFileList.isEmpty()) {
					System.err
							.println("[ERROR] No input file specified after \"-i\" or \"-input\"!");
					System.err.println(usage);
					System.exit(0);
				}
			} else if (args[i].equalsIgnoreCase("-s")
					|| args[i].equalsIgnoreCase("-suffix")) {
				if ((i + 1) < args.length) {
					outputPrefix = args[++i];
				} else {
					System.err
							.println("[ERROR] No outputSuffix specified after \"-s\" or \"-suffix\"!");
					System.err.println(usage);
					System.exit(0);
				}
			}
		}

		// configFile is passed to the constructor even if no "-c" option was given.
		System.out.println("[" + TimeUtils.now() + "]\t Program Starts!");
		SentenceLevelOnTheFlySMTSystem sys = new SentenceLevelOnTheFlySMTSystem(
				configFile);
		sys.setOutputPrefix(outputPrefix);
		try {
			sys.process(inputFileList);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		System.out
				.println("[" + TimeUtils.now() + "]\t Program terminates!");
	}
}
