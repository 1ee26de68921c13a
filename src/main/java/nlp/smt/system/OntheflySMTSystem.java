/*
 * Builds Moses-style phrase and reordering tables for a list of input files from the command line.
 * For each file in turn, process adds every sub-phrase found in the source suffix array to
 * sourcePhraseList. It then runs a RandomSamplingExtractor per phrase on a new fixed thread pool
 * and writes each result to <input>.moses-pt and <input>.moses-ot, draining finished tasks in
 * batches of 10000. The phrase set is a field that is never cleared, so each file's tables cover
 * its own phrases plus those of all earlier files.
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

public class OntheflySMTSystem {

	public final static Logger logger =
		    Logger.getLogger(OntheflySMTSystem.class.getName());
	protected Configuration config;
	protected Support support;
	/**
	 * Shared across every input file of one process call.
	 */
	protected Set<Phrase> sourcePhraseList;
	protected List<String> inputFileList;
	protected String outputPrefix;
	
	/**
	 * Exits with status -1 when config.systemDir is missing; any other exception is only logged,
	 * and construction continues.
	 */
	public OntheflySMTSystem(String configFile) throws IOException {
		
		config = new Configuration(configFile);
		support = new Support(config);
		sourcePhraseList= new HashSet<Phrase>();
		
		try { // the system folder might not exist
			File systemDirectory = new File(config.systemDir);
			if(! systemDirectory.exists()) {
				logger.severe("system directory does not exist: " + config.systemDir);
				System.exit(-1);
			}
			else {
				logger.info("[OK]\tThe system directory [ "+config.systemDir +" ] checked!");
			} 
		} 		
		catch(Exception e)  {
			logger.severe("Exception: " + e.toString());
			e.printStackTrace();
		}
	}
	
	
	public void process(List<String> inputlist) throws IOException {
		File outputDir = new File(config.systemDir);
		
		// Tries to create the directory and exits with status -1 if that fails.
		if(! outputDir.exists()) { 
			boolean success = outputDir.mkdirs();
			if(! success) {
				logger.severe("database directory does not exist, and could not be successfully created: " + outputDir);
				System.exit(-1);
			} 
		}
				
		for ( String tradFile: inputlist){
				
				logger.info("processing "+tradFile);
				LineReader lr = new LineReader(tradFile);
				for(String line : lr) {
					Phrase linePhrase = new BasicPhrase(line, support.sourceVocab);
					List<Phrase> phrases = linePhrase.getSubPhrases(config.maxSourcePhraseLength);
					for(Phrase sourcePhrase : phrases) {
						// Each phrase is looked up in the suffix array at most once per run;
						// phrases without occurrences are skipped.
						if(! sourcePhraseList.contains(sourcePhrase)) {
							int[] bounds = support.sourceSA.findAllInstanceOfPhrase(sourcePhrase);
							if(bounds[0] < 0 || bounds[1] < 0) continue;
							sourcePhrase.setBounds(bounds);
							sourcePhraseList.add(sourcePhrase);
						}
					}
				}
				lr.close();
				
				// id counts the tables written for this file, and total is the set size at this
				// point.
				int id = 0;
				int total = sourcePhraseList.size();
				
				logger.info("phrase number: "+sourcePhraseList.size());
				
				PrintStream pt = new PrintStream(tradFile+".moses-pt", "UTF-8");			
				PrintStream ot = new PrintStream(tradFile+".moses-ot", "UTF-8");
				
				
				List<FutureTask<TranslationTable>> taskList = new ArrayList<FutureTask<TranslationTable>>();
				// A new pool is created for each file and shut down before that file's last batch
				// is drained.
				ExecutorService pool = Executors.newFixedThreadPool(config.nbrThread);				
				for(Phrase sourcePhrase : sourcePhraseList) {
							
					// Unlike DemoSystem, no sample set is passed; setup receives only the phrase.
					RandomSamplingExtractor estimator = new RandomSamplingExtractor(config, support,true);
					estimator.setup(sourcePhrase);
					FutureTask<TranslationTable> atask = new FutureTask<TranslationTable>(estimator);				
					taskList.add(atask);				
					if(! pool.isShutdown()) pool.submit(atask);
					
					// write out results in batches to bound memory
					if(taskList.size() == 10000){
						
						for(FutureTask<TranslationTable> task : taskList) {
							
							id++;
							// The carriage return makes the progress counter overwrite itself on
							// one line.
							System.err.print(id + " of " + total+'\r');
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
			
				// shutdown lets queued tasks finish; the loop below then writes the last batch of
				// fewer than 10000.
				pool.shutdown();				

				for(FutureTask<TranslationTable> task : taskList) {
					
					id++;
					System.err.print(id + " of " + total+'\r');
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
	
				System.err.println(id + " of " + total+" at "+ TimeUtils.now());
				
				// Closed after the final batch, so each file's streams hold all of that file's
				// tables.
				pt.close();	
				ot.close();		
	  }
							
	
	}
	
	
	public void setOutputPrefix(String prefix) {
		this.outputPrefix = prefix;

	}
	
	
	public static void main(String[] args) throws IOException {
		// -i takes every following argument up to the next one starting with "-", so "-i a.txt
		// b.txt -o x" gives two files. A missing value after -c or -o, or no file after -i, prints
		// the usage and exits with status 0.
		String usage = "[Moses-Like, with approximate inverse Translation Model, sperate table] Usage: OnTheFlySystem.jar -c CONFIGURATION_FILE -i INPUT_File_List -o output-prefix";
		if(args.length < 2) {
			System.err.println(usage);
			System.exit(0);		
		}
		
		List<String> inputFileList = new ArrayList<String>();
		String configFile = null;
		String outputSuffix = "onthefly";

		for(int i=0; i<args.length; i++) {
			
			// The short and long flag forms both match, case-insensitively.
			if(args[i].equalsIgnoreCase("-c") || args[i].equalsIgnoreCase("-config")) {
			
				if(i+1<args.length) {
					configFile = args[++i];				
				}	
				else {
					System.err.println("[ERROR] No configuration file specified after \"-c\" or \"-config\"!");
					System.err.println(usage);
					System.exit(0);
				}
			}
			else if(args[i].equalsIgnoreCase("-i") || args[i].equalsIgnoreCase("-input")) { //-input file(s)
				
				while(i+1<args.length && !args[i+1].startsWith("-")) {
					inputFileList.add(args[++i]);
				}
				if(inputFileList.isEmpty())
				{
					System.err.println("[ERROR] No input file specified after \"-i\" or \"-input\"!");
					System.err.println(usage);
					System.exit(0);
				}
			}
			else if(args[i].equalsIgnoreCase("-o") || args[i].equalsIgnoreCase("-output")) {

				if(i+1<args.length) {
					outputSuffix = args[++i];
				}
				else {
					System.err.println("[ERROR] No outputSuffix specified after \"-o\" or \"-output\"!");
					System.err.println(usage);
					System.exit(0);
				}
			}			

		}

		System.out.println( "["+TimeUtils.now()+"]" + "\t Program Starts!" );
		
		OntheflySMTSystem sys = new OntheflySMTSystem(configFile);
		sys.setOutputPrefix(outputSuffix);
		
		try {
			sys.process(inputFileList);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		System.out.println("["+TimeUtils.now()+"]" + "\t Program terminates!" );

	}
}
