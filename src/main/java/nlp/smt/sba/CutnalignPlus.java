/*
 * Runs the same recursive block-cutting alignment as Cutnalign, but returns the links paired with
 * the id given at construction, so results from tasks run at the same time can be matched to their
 * inputs. call starts align on the full matrix. Each split point comes from search_best_partition,
 * which scores every interior cut with Ncuts, Ncut and sum4. Links gather in one list across the
 * recursion.
 */
package nlp.smt.sba;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import nlp.smt.tools.Pair;

public class CutnalignPlus implements Callable<Pair<Integer, List<Integer>>> {

	
	double[][] matrix;
	int id;
	int x_Shift;
	List<Integer> links;
	boolean verbose=false;
	
	public CutnalignPlus(double[][] matrix, int x_Shift,int id) throws IOException {
		this.matrix = matrix;
		this.links = new ArrayList<Integer>();
		this.x_Shift=x_Shift;
		this.id=id;
	}
		
	
	@Override
	public Pair<Integer, List<Integer>> call() throws Exception {
		// matrix[0] needs at least one row. A second call would append to the same links list
		// again.
		align(matrix, 0, 0, matrix.length, matrix[0].length, links);
		return new Pair<Integer, List<Integer>>(id,links);
	}

	/**
	 * The region is rows [x1,x2) and columns [y1,y2). mainDiag 1 recurses into the top-left and
	 * bottom-right blocks, and 0 recurses into the bottom-left and top-right blocks.
	 */
	private void align(double[][] matrix, int x1, int y1, int x2, int y2, List<Integer> links) {
		if ((x2 - x1 > 1) && (y2 - y1 > 1)) {
			int[] subproblem = search_best_partition(matrix, x1, y1, x2, y2);
			int xCut, yCut, mainDiag;
			xCut = subproblem[0];
			yCut = subproblem[1];
			mainDiag = subproblem[2];
			if (mainDiag == 1) {
				align(matrix, x1, y1, xCut, yCut, links);
				align(matrix, xCut, yCut, x2, y2, links);
			} else {
				align(matrix, xCut, y1, x2, yCut, links);
				align(matrix, x1, yCut, xCut, y2, links);
			}
			return;
		} else {
			for (int i = x1; i < x2; i++) {
				for (int j = y1; j < y2; j++) {
					// A block that is one row or one column wide emits all its cells as row *
					// x_Shift + column.
					links.add(i*x_Shift+j);
				}
			}
		}

	}

	// returns {row cut, column cut, 1 if the main diagonal is kept else 0}
	private int[] search_best_partition(double[][] matrix, int x1, int y1, int x2, int y2) {
		double bestscore = -1;
		int[] bestPartition = new int[3];
		for (int i = x1 + 1; i < x2; i++) { // (x1, x2)
			for (int j = y1 + 1; j < y2; j++) { // (y1, y2)
				if (((i == x1) || (i == x2)) && ((j == y1) || (j == y2)))
					continue;
				double[] scores = Ncuts(matrix, x1, y1, x2, y2, i, j);

				double score = scores[0];
				double score_ = scores[1];

				// The -1 sentinel accepts the first cut. Each later cut, in either orientation,
				// must score strictly lower to win.
				if (bestscore == -1 || score < bestscore) {
					bestscore = score;
					bestPartition[0] = i;
					bestPartition[1] = j;
					bestPartition[2] = 1;
				}
				if (score_ < bestscore) {
					bestscore = score_;
					bestPartition[0] = i;
					bestPartition[1] = j;
					bestPartition[2] = 0;
				}
			}
		}
		if (verbose)
		{
		System.out.println("Cut at " + bestPartition[0] + " " + bestPartition[1]
				+ " " + bestPartition[2] + " " +bestscore);
		}
		return bestPartition;
	}

	/**
	 * Low scores mean little weight crosses the cut; e.g. kept blocks 3 and 1 with no cross weight
	 * give 0 + 0 = 0, and the swapped orientation gives (1+3)/4 + (1+3)/4 = 2.
	 */
	private double Ncut(double wab, double wa_b, double w_ab, double w_a_b) {
		double item1 = 0;
		if (wab > 0 || wa_b > 0 || w_ab > 0)
			item1 = (wa_b + w_ab) / (2 * wab + wa_b + w_ab);
		else
			item1 = 0.5;
		double item2 = 0;
		if (w_a_b > 0 || wa_b > 0 || w_ab > 0)
			item2 = (wa_b + w_ab) / (2 * w_a_b + wa_b + w_ab);
		else
			item2 = 0.5;
		return item1 + item2;
	}

	private double[] Ncuts(double[][] matrix, int x1, int y1, int x2, int y2, int x, int y) {
		double[] vec = sum4(matrix, x1, y1, x2, y2, x, y);
		double wab, wa_b, w_ab, w_a_b;
		wab = vec[0];
		wa_b = vec[1];
		w_ab = vec[2];
		w_a_b = vec[3];
		double score = this.Ncut(wab, wa_b, w_ab, w_a_b);
		double score_ = this.Ncut(w_ab, w_a_b, wab, wa_b);
		return new double[] { score, score_ };
	}

	/**
	 * Returns the four block sums around (x, y) in the order top-left, bottom-left, top-right,
	 * bottom-right. Ncuts relies on this order.
	 */
	private double[] sum4(double[][] matrix, int x1, int y1, int x2, int y2, int x, int y) {
		double wab = 0;
		for (int i = x1; i < x; i++)
			for (int j = y1; j < y; j++)
				wab += matrix[i][j];
		double wa_b = 0;
		for (int i = x; i < x2; i++)
			for (int j = y1; j < y; j++)
				wa_b += matrix[i][j];
		double w_ab = 0;
		for (int i = x1; i < x; i++)
			for (int j = y; j < y2; j++)
				w_ab += matrix[i][j];
		double w_a_b = 0;
		for (int i = x; i < x2; i++)
			for (int j = y; j < y2; j++)
				w_a_b += matrix[i][j];

		return new double[] { wab, wa_b, w_ab, w_a_b };
	}

}
