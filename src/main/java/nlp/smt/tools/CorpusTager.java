/*
 * Tags words with their global position in a file. The one-argument process prints every word as
 * word@index. The two-argument process collects the indices found on the source side of a phrase
 * table and reprints the input, tagging only the words at those indices. Both number words the
 * same way, so the indices agree.
 */
package nlp.smt.tools;

import java.io.IOException;
import java.util.HashMap;

import nlp.io.LineReader;

public class CorpusTager {

	public static void process(String inputFileName) throws IOException
	{
		LineReader lineReader = new LineReader(inputFileName);
		
		int indexInFile = 0;
		for(String line:lineReader)
		{
			for(String word:line.split("\\s+"))
			{
				System.out.print(word+"@"+indexInFile+" ");
				indexInFile++;
			}
			// Each line break also consumes one index, e.g. lines "a b" and "c" give a@0 b@1 and
			// then c@3.
			indexInFile++;
			System.out.println("");
		}
		
		lineReader.close();
	}
	
	public static void process(String inputFileName, String phraseTable) throws IOException
	{
		LineReader file = new LineReader(inputFileName);
		LineReader table = new LineReader(phraseTable);
		
		HashMap<Integer, Boolean> flags = new HashMap<Integer, Boolean>();
		for(String line:table)
		{
			String entry=line.split(" \\|\\|\\| ")[0].trim();
			if(entry.contains("@"))
			{
				String[] words=entry.split("\\s+");
				for(int i=0; i<words.length; i++)
				{
					// Takes the number after "@" in each source token of a tagged phrase-table
					// entry and marks that word position.
					Integer index=Integer.valueOf(words[i].split("@")[1]);
					flags.put(index, true);
				}
			}
		}
		table.close();
		
		int index = 0;
		for(String line:file)
		{
			for(String word:line.split("\\s+"))
			{
				if(flags.get(index)!=null)
				{
					System.out.print(word+"@"+index+ " ");
					index++;
				}
				else
				{
					System.out.print(word+" ");
					index++;
				}
			}
			// Skips one index per line, as the tagging pass does, so the indices stay aligned with
			// those in the table.
			index++;
			System.out.println("");
		}
		
		file.close();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2)
		{
			System.err.println("Usage: inputFileName phraseTable > outputFileName");
			System.exit(0);			
		}
		process(args[0], args[1]);
	}

}
