/*
 * Adds each value divided by a weight that starts at factor and is multiplied by factor
 * afterwards, so the nth value is divided by factor^n; the sum is the result.
 */
package formula;

final class WeightedAverage extends StatAccumulator {
	double factor;
	double weight;
	double sum;

	final void add(double number) {
		sum += number / weight;
		weight *= factor;
	}

	@Override
	final void writeResult(CellValue result) {
		double total = sum;
		result.type = 1;
		result.number = total;
	}

	@Override
	public final void reset() {
		weight = factor;
		sum = 0.0;
	}
}
