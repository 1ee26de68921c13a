package nlp.datatypes.alignment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import nlp.datatypes.corpusArray.CorpusArray;
import nlp.smt.tools.Pair;

public class AlignGridTest {

	// source "le chat noir dort ." / target "the black cat sleeps ."
	private final AlignGrid grid = new AlignGrid("0-0 2-1 1-2 3-3 4-4");

	@Test
	public void parsesPrintsAndUnpacksLinks() {
		assertEquals("0-0 1-2 2-1 3-3 4-4", grid.toString());
		assertEquals(grid.toString(), new AlignGrid(grid.toString()).toString());
		assertEquals("", new AlignGrid("").toString());
		int shift = CorpusArray.Max_Sentence_Length;
		assertEquals("0-1 2-0", new AlignGrid(List.of(2 * shift, 1)).toString());
	}

	@Test
	public void pointsOfASpanAreSortedDistinctAndEmptyOutside() {
		assertArrayEquals(new int[] { 1, 2 }, grid.getTargetPoints(1, 3));
		assertArrayEquals(new int[] { 0, 2 }, new AlignGrid("0-1 2-1 0-1").getSourcePoints(1, 2));
		assertArrayEquals(new int[0], grid.getSourcePoints(-1, 0));
		assertArrayEquals(new int[0], grid.getSourcePoints(5, 6));
	}

	@Test
	public void coherentTargetSpanOrNull() {
		assertArrayEquals(new int[] { 1, 2 }, grid.getTargetPointsCoherent(1, 3));
		// "chat" alone: between its target point and itself nothing links outside
		assertArrayEquals(new int[] { 2 }, grid.getTargetPointsCoherent(1, 2));
		AlignGrid crossing = new AlignGrid("0-0 1-2 2-1");
		// target 1 lies between the points of source 0, but links to source 2
		assertNull(crossing.getTargetPointsCoherent(0, 2));
		assertNull(new AlignGrid("1-1").getTargetPointsCoherent(0, 1));
	}

	@Test
	public void boxIsRenumberedFromZero() {
		assertEquals("0-1 1-0", grid.extractBiPhraseAlign(1, 3, 1, 3).toString());
		assertEquals("0-0", grid.extractBiPhraseAlign(3, 4, 3, 5).toString());
	}

	@Test
	public void orientationClasses() {
		// "le" -> "the": starts both sentences; next target "black" links to "noir", not srcEnd
		assertOrientation(AlignGrid.MONOTONE, AlignGrid.DISCONTINUOUS_RIGHT, grid.extractReorderInfo(0, 1, 0, 1));
		// "noir" -> "black": previous "the" links to "le" (srcStart-1 is "chat"); next "cat" links to srcStart-1
		assertOrientation(AlignGrid.DISCONTINUOUS_LEFT, AlignGrid.SWAP, grid.extractReorderInfo(2, 3, 1, 2));
		// "chat" -> "cat": previous "black" links to srcEnd; next "sleeps" links to "dort", past srcEnd
		assertOrientation(AlignGrid.SWAP, AlignGrid.DISCONTINUOUS_RIGHT, grid.extractReorderInfo(1, 2, 2, 3));
		// "chat noir" -> "black cat": monotone on both sides
		assertOrientation(AlignGrid.MONOTONE, AlignGrid.MONOTONE, grid.extractReorderInfo(1, 3, 1, 3));
		// target words with no link are discontinuous to the left
		assertOrientation(AlignGrid.DISCONTINUOUS_LEFT, AlignGrid.DISCONTINUOUS_LEFT,
				new AlignGrid("0-0 1-2").extractReorderInfo(1, 2, 2, 3));
	}

	private static void assertOrientation(int previous, int next, Pair<Integer, Integer> info) {
		assertEquals("previous", previous, (int) info.getFirst());
		assertEquals("next", next, (int) info.getSecond());
	}
}
