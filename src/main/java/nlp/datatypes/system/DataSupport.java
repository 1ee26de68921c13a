/*
 * Builds the vocabularies, corpus arrays and suffix arrays for the source and target sides of a
 * parallel corpus, and optionally the word alignment grids. The first two constructors, and the
 * third when compile is false, run one NewCorpusLoader per side on a two-thread pool. Each loader
 * is given this object and a flag, true for source and false for target. The constructor then
 * waits for both loaders before it returns. When compile is true, the third constructor instead
 * builds every structure one after another on the calling thread.
 */
package nlp.datatypes.system;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import nlp.datatypes.alignment.AlignGrids;
import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.suffixArray.SuffixArrayFactory;
import nlp.datatypes.vocab.Vocabulary;
import nlp.smt.tools.TimeUtils;

/**
 * Holds the vocabularies, corpus arrays, suffix arrays and alignment grids
 * of a parallel corpus.
 * 
 */
public class DataSupport {

	public Vocabulary sourceVocab;
    public Vocabulary targetVocab;
	
	public CorpusArray sourceCA;
    public CorpusArray targetCA;
    
    public SuffixArray sourceSA;
    public SuffixArray targetSA;
    
    /**
     * Only the three-argument constructor sets this, and only when the alignment file is non-null;
     * otherwise it stays null.
     */
    public AlignGrids grids;
	
	public DataSupport(String sourcecorpus, String targetcorpus) throws IOException {
		
		List<FutureTask<String>> tasks = new ArrayList<FutureTask<String>>();
		// Two threads let both corpora load at once, one task per side.
		ExecutorService pool = Executors.newFixedThreadPool(2);
		
		NewCorpusLoader sourceloader = new NewCorpusLoader(sourcecorpus,this,true);
		FutureTask<String> task1 = new FutureTask<String>(sourceloader);
		tasks.add(task1);
		
		NewCorpusLoader targetloader = new NewCorpusLoader(targetcorpus,this,false);
		FutureTask<String> task2 = new FutureTask<String>(targetloader);
		tasks.add(task2);
		
   		if(!pool.isShutdown()) {
   			pool.submit(task1);
   			pool.submit(task2);
   		}  		
		
		// shutdown stops new submissions but does not cancel the two tasks already queued, so the
		// get() loop below still waits for both.
		pool.shutdown();
		
		// get() blocks until each loader is done, and the loader's writes happen-before get()
		// returns, so the fields are visible after this loop. A failed or interrupted load fails
		// the constructor with an IOException.
		for(FutureTask<String> task : tasks) {
			
			try {
				// The tasks are awaited in list order, source first, so a target failure is
				// reported only after the source load has finished.
				String msg = task.get();
				System.err.println(msg);
			} catch (InterruptedException e) {
				throw new IOException(e);
			} catch (ExecutionException e) {
				// Unwrapping the cause means the caller's IOException carries the loader's own
				// exception rather than the executor wrapper.
				throw new IOException(e.getCause());
			}
		}

	}
	
	
	public DataSupport(String sourcecorpus, String targetcorpus, String alignments) throws IOException {
		
		List<FutureTask<String>> tasks = new ArrayList<FutureTask<String>>();
		ExecutorService pool = Executors.newFixedThreadPool(2);
		
		NewCorpusLoader sourceloader = new NewCorpusLoader(sourcecorpus,this,true);
		FutureTask<String> task1 = new FutureTask<String>(sourceloader);
		tasks.add(task1);
		
		NewCorpusLoader targetloader = new NewCorpusLoader(targetcorpus,this,false);
		FutureTask<String> task2 = new FutureTask<String>(targetloader);
		tasks.add(task2);
		
   		if(!pool.isShutdown()) {
   			pool.submit(task1);
   			pool.submit(task2);
   		}  		
		
		pool.shutdown();
		
		for(FutureTask<String> task : tasks) {
			
			try {
				String msg = task.get();
				System.err.println(msg);
			} catch (InterruptedException e) {
				throw new IOException(e);
			} catch (ExecutionException e) {
				throw new IOException(e.getCause());
			}
		}
		
		// once the corpora have been loaded, we can load the alignments
		if (alignments != null) {
			// sourceCA can be read safely here only because the get() loop has returned for both
			// loaders; its sentence count sizes the alignment table.
			int nbrSentence = sourceCA.getSentenceCount();
			System.err
					.println("Constructing alignment table from file "
							+ alignments);
			grids = new AlignGrids(alignments, nbrSentence);
		}
		else {
			System.err.println("The given alignment file is NULL.");
		}
	}


	/**
	 * With compile false this behaves like the two-argument constructor; with compile true it
	 * builds everything from the raw corpus files.
	 */
	public DataSupport(String sourcecorpus, String targetcorpus, boolean compile) throws IOException {
		
		if(!compile) {
		
			List<FutureTask<String>> tasks = new ArrayList<FutureTask<String>>();
			ExecutorService pool = Executors.newFixedThreadPool(2);
			
			NewCorpusLoader sourceloader = new NewCorpusLoader(sourcecorpus,this,true);
			FutureTask<String> task1 = new FutureTask<String>(sourceloader);
			tasks.add(task1);
			
			NewCorpusLoader targetloader = new NewCorpusLoader(targetcorpus,this,false);
			FutureTask<String> task2 = new FutureTask<String>(targetloader);
			tasks.add(task2);
			
	   		if(!pool.isShutdown()) {
	   			pool.submit(task1);
	   			pool.submit(task2);
	   		}  		
			
			pool.shutdown();
			
			for(FutureTask<String> task : tasks) {
				
				try {
					String msg = task.get();
					System.err.println(msg);
				} catch (InterruptedException e) {
					throw new IOException(e);
				} catch (ExecutionException e) {
					throw new IOException(e.getCause());
				}
			}
		}
		
		else {
    		sourceVocab = new Vocabulary();
    		
    		System.err.println("Construct source vocabulary: "+sourcecorpus+" @ "+TimeUtils.now());
    		// Element 1 of the returned array is compared as the sentence count below, and both
    		// elements size the corpus array built from the same file.
    		int[] sourceLengths = Vocabulary.initializeVocabulary(sourcecorpus, sourceVocab);
    		
    		targetVocab = new Vocabulary();  
    		
    		System.err.println("Construct target vocabulary: "+targetcorpus+" @ "+TimeUtils.now());
    		int[] targetLengths = Vocabulary.initializeVocabulary(targetcorpus, targetVocab);

            if (sourceLengths[1] != targetLengths[1]) {
                System.err.println("Source corpus and target corpus have different number of sentences ("+sourceLengths[1]+" vs "+targetLengths[1]+")");
                // With mismatched counts, for example 1000 versus 999 sentences, the whole JVM
                // exits with status -3 instead of throwing, and no corpus arrays are built.
                System.exit(-3);
            }
            
    		System.err.println("Construct source language corpus: "+sourcecorpus+" @ "+TimeUtils.now());
    	
    		// The end symbol added after each sentence is why LexProbs stops one position before
    		// each sentence's end position.
    		sourceCA = SuffixArrayFactory.createCorpusArrayAddingEndSymbol(sourcecorpus,sourceVocab,sourceLengths[0],sourceLengths[1]);
    		
    		System.err.println("Construct target language corpus: "+targetcorpus+" @ "+TimeUtils.now());
        	
    		targetCA = SuffixArrayFactory.createCorpusArrayAddingEndSymbol(targetcorpus,targetVocab,targetLengths[0],targetLengths[1]);
    		
        	System.err.println("Construct source language suffix array: "+sourcecorpus+" @ "+TimeUtils.now());
        	
    		// The suffix arrays are built from the finished corpus arrays, so the corpus arrays
    		// must be constructed first.
    		sourceSA = SuffixArrayFactory.createRichSuffixArray(sourceCA);
    		
    		System.err.println("Construct target language suffix array: "+targetcorpus+" @ "+TimeUtils.now());
        	
    		targetSA = SuffixArrayFactory.createRichSuffixArray(targetCA);
    		
    	}
	}

}
