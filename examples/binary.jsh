// Binary corpus files: run from the repository root, after the build, as
//   jshell --class-path target/onthefly-smt-1.0.jar examples/binary.jsh
// It compiles the example corpus, writes examples/corpus.{fr,en}.{vcb,cpa,rsfa} through the
// classes' own writeExternal, and loads them back with DataSupport and CorpusLoader.
import java.io.*;
import nlp.datatypes.system.*;

void write(Externalizable data, String file) throws IOException {
	try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
		data.writeExternal(out);
	}
}

DataSupport compiled = new DataSupport("examples/corpus.fr", "examples/corpus.en", true);
write(compiled.sourceVocab, "examples/corpus.fr.vcb");
write(compiled.sourceCA, "examples/corpus.fr.cpa");
write(compiled.sourceSA, "examples/corpus.fr.rsfa");
write(compiled.targetVocab, "examples/corpus.en.vcb");
write(compiled.targetCA, "examples/corpus.en.cpa");
write(compiled.targetSA, "examples/corpus.en.rsfa");

DataSupport loaded = new DataSupport("examples/corpus.fr", "examples/corpus.en");
System.out.println("DataSupport: " + loaded.sourceCA.getSentenceCount() + " sentences, 'le chat' found "
		+ loaded.sourceSA.getCount(new BasicPhrase("le chat", loaded.sourceVocab)) + " times");

DataSupport aligned = new DataSupport("examples/corpus.fr", "examples/corpus.en", "examples/corpus.fr-en.align");
System.out.println("AlignGrids: sentence 2 (" + aligned.sourceCA.getSentence(2) + ") is aligned " + aligned.grids.getAlignGrid(2));

Configuration config = new Configuration("examples/sba.properties");
Support support = new Support(config);
new CorpusLoader(config, support, true).call();
new CorpusLoader(config, support, false).call();
System.out.println("CorpusLoader: 'the black cat' found "
		+ support.targetSA.getCount(new BasicPhrase("the black cat", support.targetVocab)) + " times");
/exit
