/*
 * Sums x² − y² over pairs, so (3, 2) adds 5, and stores the total unless the result already holds
 * an error.
 */
package formula;

class SumOfSquares2 extends PairReduction {
	double total;

	@Override
	final void accumulate(double x, double y) {
		total += x * x - y * y;
	}

	@Override
	final void store(CellValue result) {
		if (result.type != 4) {
			double sum = total;
			result.type = 1;
			result.number = sum;
		}
	}

	@Override
	public final void reset() {
		total = 0.0;
	}
}
