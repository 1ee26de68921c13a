/*
 * Collects, for every word sequence of each input line that occurs in the source corpus, the set
 * of its corpus occurrences, then prints them. The constructor loads a configuration and the
 * corpus data held by Support, run fills the shared data map from each input file in turn, and
 * output prints one line per phrase whose content depends on the mode; run must come before
 * output. Phrases are keyed across all files, so each is looked up once.
 */
package nlp.smt.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;

import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.io.LineReader;

public class Text2Phrases {

	public static final Logger logger = Logger.getLogger(Text2Phrases.class.getName());

	public Configuration config;
	
	public Support support;
	
	/**
	 * Maps each phrase found in the corpus to its encoded positions or sentence IDs; the output
	 * follows this HashMap's iteration order.
	 */
	public Map<Phrase, Set<Integer>> data;

	public final int mode;

	public Text2Phrases(String configuration, int mode) throws IOException, ClassNotFoundException, InterruptedException,
			ExecutionException {
		this.config = new Configuration(configuration);
		this.support = new Support(config);
		this.mode = mode;
		this.data = new HashMap<Phrase, Set<Integer>>();
	}

	public void run(Stack<String> inputStack) throws IOException {
		while (!inputStack.isEmpty()) {
			// Popping takes the files in reverse order of the command line.
			String tradFile = inputStack.pop();
			System.err.println("processing " + tradFile);
			LineReader lr = new LineReader(tradFile);
			for (String line : lr) {
				Phrase linePhrase = new BasicPhrase(line, support.sourceVocab);
				List<Phrase> phrases = linePhrase.getSubPhrases(config.maxSourcePhraseLength);
				for (Phrase p : phrases) {
					if (!data.containsKey(p)) {
						int[] bounds = support.sourceSA.findAllInstanceOfPhrase(p);
						if (bounds[0] >= 0 && bounds[1] >= 0) {
							p.setBounds(bounds);
							Set<Integer> dataset = new HashSet<Integer>();
							// bounds[1] is inclusive here, so every suffix array entry of the
							// match is visited.
							for (int suffixIndex = bounds[0]; suffixIndex <= bounds[1]; suffixIndex++) {
								int corpusIndex = support.sourceSA.getCorpusIndex(suffixIndex);
								int sentenceId = support.sourceSA.getSentenceId(suffixIndex);
								int offset = corpusIndex - support.sourceCA.getSentencePosition(sentenceId);
								if (mode == 1 || mode == 3) {
									// Encodes a position as sentenceId * sentenceMaxLength +
									// offset, e.g. 7 * 100 + 3 = 703; offsets below
									// sentenceMaxLength keep the codes distinct.
									dataset.add(sentenceId * config.sentenceMaxLength + offset);
								} else if (mode == 2){
									dataset.add(sentenceId);
								}
							}
							data.put(p, dataset);
						}
					}
				}
			}
			lr.close();
		}
	}

	public void output(){
		for(Phrase sourcephrase : data.keySet()){
			if(mode == 1){
				// In mode 1 the printed count is the number of distinct encoded positions.
				System.out.println(sourcephrase.toString() + " ||| " + data.get(sourcephrase).size());
			}else if(mode == 2 || mode ==3){
				System.out.print(sourcephrase.toString() + " ||| ");
				for(Integer number : data.get(sourcephrase)){
					System.out.print(number + " ");
				}
				System.out.println();
			}
		}
	}

	public static void main(String[] args) throws IOException, ClassNotFoundException, InterruptedException, ExecutionException {

		String usage = "Usage: PhraseFrequenceCounter -c CONFIGURATION_FILE -i INPUT_File -m 1/2/3 \n" +
				"mode1: only output the frequence count\n" +
				"mode2: output the list of sentenceId of each source phrase\n" +
				"mode3: output the position of each source phrase.";

		if (args.length < 2) {
			System.err.println(usage);
			System.exit(0);
		}

		Stack<String> inputFileList = new Stack<String>();
		String configFile = null;
		int mode = 1;
		for (int i = 0; i < args.length; ++i) {
			if (args[i].equalsIgnoreCase("-c") || args[i].equalsIgnoreCase("-config")) {
				if (i + 1 < args.length) {
					configFile = args[++i];
				} else {
					System.err.println("[ERROR] No configuration file specified after \"-c\" or \"-config\"!");
					System.err.println(usage);
					System.exit(0);
				}
			} else if (args[i].equalsIgnoreCase("-i") || args[i].equalsIgnoreCase("-input")) {
				while (i + 1 < args.length && !args[i + 1].startsWith("-")) {
					inputFileList.push(args[++i]);
				}
				if (inputFileList.isEmpty()) {
					System.err.println("[ERROR] No input file specified after \"-i\" or \"-input\"!");
					System.err.println(usage);
					System.exit(0);
				}
			} else if (args[i].equalsIgnoreCase("-m") || args[i].equalsIgnoreCase("-mode")) {
				if (i + 1 < args.length) {
					mode = Integer.valueOf(args[++i]);
				}
				// Requires "-i" to come before "-m": if no input file has been read yet, or the
				// mode is outside 1 to 3, the program exits with status 0.
				if (inputFileList.isEmpty()
						|| (mode < 1 || mode > 3)) {
					System.err.println("[ERROR] No input file specified after \"-m\" or \"-mode\"!");
					System.err.println(usage);
					System.exit(0);
				}
			}
		}

		Text2Phrases system = new Text2Phrases(configFile, mode);
		System.err.println("[" + TimeUtils.now() + "]\t Program Starts!");
		
		try {
			system.run(inputFileList);
		} catch (IOException e) {
			e.printStackTrace();
		}
		system.output();
		System.err.println("[" + TimeUtils.now() + "]\t Program terminates!");

	}

}
