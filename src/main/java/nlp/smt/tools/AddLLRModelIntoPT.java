/*
 * Appends two association scores to every phrase-table line: a G2 log-likelihood ratio and a
 * negative log p-value. Both come from sentence-level counts: sentences containing the source
 * phrase, sentences containing the target phrase, sentences containing both, and the total number
 * of source sentences. Source sentence ids are recomputed only when the source phrase differs from
 * the previous line's. Input grouped by source phrase therefore reuses one lookup for many lines.
 * Target ids for very frequent single words are cached across the whole run.
 */
package nlp.smt.tools;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.datatypes.suffixArray.SuffixArray;
import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.io.LineReader;

public class AddLLRModelIntoPT {

    protected Configuration config;
    protected Support support;
    protected String outputSuffix;
    /**
     * Keyed by target phrase and never cleared; process only adds one-word phrases found in more
     * than 10000 sentences.
     */
    protected Map<Phrase, Set<Integer>> caches;

    public AddLLRModelIntoPT(String configFile) throws IOException {
        config = new Configuration(configFile);
        support = new Support(config);
        caches = new HashMap<Phrase, Set<Integer>>();
    }

    public void process(String tradFile) throws IOException {

        String s = tradFile + "." + outputSuffix;
        PrintStream pt = new PrintStream(s, "UTF-8");
        LineReader lr = new LineReader(tradFile);

        // n serves as the total of the 2x2 contingency table passed to computeG2 and getPValue.
        int n = support.sourceCA.getSentenceCount();
        int num = 0;
        // lastPhrase and sourceSentIds carry state from line to line: sourceSentIds is valid only
        // for lastPhrase.
        Phrase lastPhrase = null;
        Set<Integer> sourceSentIds = new HashSet<Integer>();

        for (String line : lr) {
            ++num;
            System.out.print("\rCurrent line: " + num);

            //each line is:
            //phrase_source ||| phrase_target ||| score |||c1 c2 and alignment
            //where c1 is the source entries, and c2 is the cooccurrence
            String[] parts = line.trim().split(" \\|\\|\\| ", 4);
            Phrase sourcePhrase = new BasicPhrase(parts[0], support.sourceVocab);
            Phrase targetPhrase = new BasicPhrase(parts[1], support.targetVocab);
            String scores = parts[2];
            String info = parts[3];
            double llr = 0.0;
            double pvalue = 0.0;

            // lastPhrase is null on the first line and after a source phrase that was not found,
            // so a lookup happens then.
            if (sourcePhrase.equals(lastPhrase) == false) {
                lastPhrase = sourcePhrase;
                if (config.verbose) {
                    System.out.print(" new source phrase: " + sourcePhrase.toString() + " at line " + num);
                }
                int[] bounds = support.sourceSA.findAllInstanceOfPhrase(sourcePhrase);
                if (bounds[0] >= 0 && bounds[1] >= 0) {
                    sourcePhrase.setBounds(bounds);

                    sourceSentIds.clear();
                    prepareSentIds(sourcePhrase, support.sourceCA, support.sourceSA, sourceSentIds);
                } else {
                    // Not found: do not reuse the previous phrase's sentence ids on the next line
                    lastPhrase = null;
                    // Unfound phrases still get llr and pvalue written, as 0.0, so every output
                    // line has the same fields.
                    pt.println(sourcePhrase.toString() + " ||| " + targetPhrase.toString() + " ||| " + scores + " " + llr + " " + pvalue + " ||| " + info);
                    continue;
                }
            }

            Set<Integer> targetSentIds;
            if (caches.containsKey(targetPhrase)) {
                targetSentIds = caches.get(targetPhrase);
            } else {
                int[] bounds = support.targetSA.findAllInstanceOfPhrase(targetPhrase);
                if (bounds[0] >= 0 && bounds[1] >= 0) {
                    targetPhrase.setBounds(bounds);
                    targetSentIds = new HashSet<Integer>();
                    prepareSentIds(targetPhrase, support.targetCA, support.targetSA, targetSentIds);

                    //only cache the frequently matched phrase
                    if (targetPhrase.size() == 1 && targetSentIds.size() > 10000) {
                        caches.put(targetPhrase, targetSentIds);
                    }
                } else {
                    // A target phrase absent from the target suffix array is written with both new
                    // scores at 0.0 as well.
                    pt.println(sourcePhrase.toString() + " ||| " + targetPhrase.toString() + " ||| " + scores + " " + llr + " " + pvalue + " ||| " + info);
                    continue;
                }
            }

            //compute F11 which equals the size of the sharing sentence between the senSA and tarSA
            int sourceCount = sourceSentIds.size();
            int t = targetSentIds.size();
            // st is the size of the intersection of the two id sets. For example, a source phrase
            // in 50 sentences and a target in 200, with 30 shared and n = 10000, calls
            // computeG2(50, 200, 30, 10000).
            int st = Functions.getSharingItemCount(sourceSentIds, targetSentIds);

            llr = MathTools.computeG2(sourceCount, t, st, n);

            // The p-value is stored as -ln p, so stronger association gives a larger score; p =
            // 1e-5 gives about 11.5.
            pvalue = -Math.log(MathTools.getPValue(sourceCount, t, st, n));

            //output
            pt.println(sourcePhrase.toString() + " ||| " + targetPhrase.toString() + " ||| " + scores + " " + llr + " " + pvalue + " ||| " + info);

        }

        lr.close();
        pt.close();

    }

    /**
     * Walks the suffix-array range between the phrase's bounds, one step per occurrence, so
     * setBounds must already have been called on the phrase. The set keeps each sentence once, so
     * a phrase occurring twice in one sentence counts once.
     */
    private void prepareSentIds(Phrase phrase, CorpusArray ca, SuffixArray sa, Set<Integer> theSentIds) {
        int upBound = phrase.getUpBound();
        int lowBound = phrase.getLowBound();
        for (int suffixIndex = lowBound; suffixIndex <= upBound; suffixIndex++) {
            int sentenceId = sa.getSentenceId(suffixIndex);

            if (!theSentIds.contains(sentenceId)) {
                theSentIds.add(sentenceId);
            }
        }
    }

    /**
     * Despite its name, this sets the suffix that process appends to the input path.
     */
    public void setOutputPrefix(String prefix) {
        this.outputSuffix = prefix;
    }

    public static void main(String[] args) throws IOException {
        String usage = "Usage: AddLLRModelIntoPT -c CONFIGURATION_FILE -i INPUT_File -o outputSuffix"
                + "\n" + "This program adds the LLR score as a model into the given PT.";

        if (args.length < 2) {
            System.err.println(usage);
            System.exit(0);
        }
        String inputFile = null;
        String configFile = null;
        String output = "llr";

        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-c") || args[i].equalsIgnoreCase("-config")) {
                if (i + 1 < args.length) {
                    configFile = args[++i];
                }
            } else if (args[i].equalsIgnoreCase("-i") || args[i].equalsIgnoreCase("-input")) {
                if (i + 1 < args.length) {
                    inputFile = args[++i];
                }
            } else if ((args[i].equalsIgnoreCase("-o") || args[i].equalsIgnoreCase("-output"))) {
                if (i + 1 < args.length) {
                    output = args[++i];
                }
            }
        }

        System.out.println(TimeUtils.now() + " Program Starts!");
        AddLLRModelIntoPT sys = new AddLLRModelIntoPT(configFile);
        sys.setOutputPrefix(output);
        // An IOException from process is printed and the termination message still appears; one
        // from the constructor propagates out of main.
        try {
            sys.process(inputFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println(TimeUtils.now() + " Program terminates!");

    }
}
