/*
 * Reads a phrase table line by line and writes a copy to the input path plus "." plus
 * outputSuffix. Each copy has an approximate inverse translation score placed before the existing
 * scores and the target phrase's corpus count appended to the counts field. main parses the flags
 * and builds the instance, whose constructor loads the configuration and the Support corpora. It
 * then sets outputSuffix before calling process, because process reads it to name the output file.
 */
package nlp.smt.tools;

import java.io.IOException;
import java.io.PrintStream;

import nlp.datatypes.system.BasicPhrase;
import nlp.datatypes.system.Configuration;
import nlp.datatypes.system.Phrase;
import nlp.datatypes.system.Support;
import nlp.io.LineReader;

public class AddApproximateInverseTMIntoPT {

    protected Configuration config;
    protected Support support;
    public String outputSuffix;

    public AddApproximateInverseTMIntoPT(String configFile) throws IOException {
        this.config = new Configuration(configFile);
        this.support = new Support(this.config);
    }

    public void process(String tradFile) throws IOException {

        String s = tradFile + "." + outputSuffix;
        PrintStream pt = new PrintStream(s, "UTF-8");
        LineReader lr = new LineReader(tradFile);
        int num = 0;
        for (String line : lr) {
            ++num;
            System.out.print("\rCurrent line: " + num);

            //each line is:
            //phrase_source ||| phrase_target ||| score ||| alignment ||| c1 c2
            //where c1 is the source entries, and c2 is the cooccurrence
            String[] parts = line.trim().split(" \\|\\|\\| ");
            Phrase targetPhrase = new BasicPhrase(parts[1], support.targetVocab);

            String scores = parts[2];
            String alignment = parts[3];
            String count = parts[4];

            //get the target frequency
            int[] bounds = support.targetSA.findAllInstanceOfPhrase(targetPhrase);
            // Both bounds must be non-negative for the target phrase to count as found; otherwise
            // the line is written with an inverse score of 0.0 and a target count of 0, so every
            // output line has the same fields.
            if (bounds[0] >= 0 && bounds[1] >= 0) {
                targetPhrase.setBounds(bounds);

                String[] eles = count.trim().split(" ");
                double srccount = Double.valueOf(eles[0]);
                double cocount = Double.valueOf(eles[1]);
                double tgtcount = targetPhrase.getCountInCorpus();
                // The co-occurrence count is scaled by srccount / min(sampleSize, srccount), then
                // divided by the target count and capped at 1.0. For example, srccount 1000,
                // cocount 20, sampleSize 100 and tgtcount 400 give 20*1000/(100*400) = 0.5.
                double inv = Math.min(1.0, (cocount * srccount) / (Math.min(config.sampleSize, srccount) * tgtcount));

                pt.println(parts[0] + " ||| " + parts[1] + " ||| " + inv + " " + scores + " ||| " + alignment + " ||| " + count + " " + tgtcount);
            } else {
                pt.println(parts[0] + " ||| " + parts[1] + " ||| " + "0.0 " + scores + " ||| " + alignment + " ||| " + count + " " + "0");
            }
        }

        lr.close();
        pt.close();

    }

    public static void main(String[] args) throws IOException {
        String usage = "Usage: AddApproximateInverseTMIntoPT -c CONFIGURATION_FILE -i INPUT_File -o outputSuffix"
                + "\n" + "This program adds the approximate inverse TM score as a model into the given PT.";

        // With fewer than two arguments the usage text is printed and the program exits with
        // status 0.
        if (args.length < 2) {
            System.err.println(usage);
            System.exit(0);
        }
        String inputFile = null;
        String configFile = null;
        String output = "llr";

        // Unknown flags are skipped, and a flag given as the last argument, with no value after
        // it, is ignored.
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
        AddApproximateInverseTMIntoPT sys = new AddApproximateInverseTMIntoPT(configFile);
        sys.outputSuffix = output;
        sys.process(inputFile);
        System.out.println(TimeUtils.now() + " Program terminates!");

    }
}
