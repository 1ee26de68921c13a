/*
 * Removes duplicate sentence pairs from a parallel corpus and its alignment file. It reads a
 * sorted file whose lines are "sentence text _id" and records the id of each line whose text
 * matches the line just before it. It then copies the source, target and alignment files line by
 * line into ".cleaned" files, skipping those ids. Ids are 0-based line numbers, and the first
 * sentence of each run of duplicates in sorted order is kept.
 */
package nlp.smt.tools;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import nlp.io.LineReader;

public class CorpusCleaner {

	public ArrayList<Integer> idList = new ArrayList<Integer>(); 
	
	public CorpusCleaner (String sortedFile, String srcCorpus, String tgtCorpus, String aliCorpus) throws IOException
	{
	
		LineReader sortedFileLineReader = new LineReader(sortedFile);
		LineReader srcLineReader = new LineReader(srcCorpus);
		LineReader tgtLineReader = new LineReader(tgtCorpus);
		LineReader aliLineReader = new LineReader(aliCorpus);
		
		PrintStream srcout = new PrintStream(srcCorpus + ".cleaned", "UTF-8");
		PrintStream tgtout = new PrintStream(tgtCorpus + ".cleaned", "UTF-8");
		PrintStream aliout = new PrintStream(aliCorpus + ".cleaned", "UTF-8");
		
		String currentline = new String("null");
		String lastline = new String("null");
		
		StringBuilder sb = new StringBuilder();
		int sentenceID = -1;
		
		int nbrSent = 0;
		for(String line:sortedFileLineReader)
		{
			if (nbrSent % 100 == 0)
				System.out.print(nbrSent + "...");
			
			// each sorted line ends with "_<sentence id>"
			String[] words = line.split("\\s_");
			
			sb.setLength(0);
			for (int i = 0; i < words.length - 1; i++)
			{
				sb.append(words[i] + " ");
			}
			currentline = sb.toString().trim();
						
			if (currentline.equals(lastline))
			{
				sentenceID = Integer.valueOf(words[words.length - 1]);
				idList.add(sentenceID);
			}
			
			lastline = currentline;
			nbrSent++;
		}
		sortedFileLineReader.close();
		
		
		
		// Reads as many lines from each corpus as the sorted file has, so all four files must have
		// the same line count.
		for (int i = 0; i < nbrSent; i ++)
		{
			
			String srcline = srcLineReader.next();
			String tgtline = tgtLineReader.next();
			String aliline = aliLineReader.next();
			
			if (!idList.contains(i))
			{
				srcout.println(srcline);
				tgtout.println(tgtline);
				aliout.println(aliline);
			}
		}
		
		srcLineReader.close();
		tgtLineReader.close();
		aliLineReader.close();
		srcout.close();
		tgtout.close();
		aliout.close();
	}
	
	public static void main(String[] args) throws IOException
	{
		if(args.length != 4)
		{
			System.err.println("Usage: PROGRAM sortedFile, srcCorpus, tgtCorpus, aliFile");
			System.exit(0);
		}

		new CorpusCleaner(args[0], args[1], args[2], args[3]);
	
	}
}
