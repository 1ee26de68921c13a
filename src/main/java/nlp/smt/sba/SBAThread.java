/*
 * Wraps one sampling-based transpotting run over a source and a target corpus as a task for an
 * executor. The corpora are fixed at construction. setup supplies the sentence pair, the iteration
 * count and the sample cap, and it must come before call, which passes those fields on unchanged.
 */
package nlp.smt.sba;

import java.util.Map;
import java.util.concurrent.Callable;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.system.Phrase;

public class SBAThread implements Callable<Map<Phrase, Map<Phrase, Double>>> {

	private CorpusArray sourceCA;
	private CorpusArray targetCA;
	Phrase sourcesentence;
	Phrase targetsentence;
	int iterations;
	int maxsamplesize;

	public SBAThread(CorpusArray sourceCA, CorpusArray targetCA) {
		this.sourceCA = sourceCA;
		this.targetCA = targetCA;
	}

	public void setup(Phrase sourcesentence, Phrase targetsentence,
			int iterations, int maxsamplesize) {
		this.sourcesentence = sourcesentence;
		this.targetsentence = targetsentence;
		this.iterations = iterations;
		this.maxsamplesize = maxsamplesize;
	}

	@Override
	public Map<Phrase, Map<Phrase, Double>> call() {
		return SamplingBasedTranspotting.samplingBasedTranspot(sourceCA,
				targetCA, sourcesentence, targetsentence, iterations,
				maxsamplesize, false);
	}
}
