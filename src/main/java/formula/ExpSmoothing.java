/*
 * Sums values by sign into two totals, dividing each value by a factor that starts at alpha or
 * beta. Both factors are multiplied after every value, so the nth value is divided by alpha^n or
 * beta^n.
 */
package formula;

final class ExpSmoothing extends StatAccumulator {
	double alpha;
	double level;
	double trendA;
	double beta;
	double trendB;
	double sumA;
	int count;

	final void add(double number) {
		if (number < 0.0)
			trendA -= number / level;
		else
			sumA += number / trendB;
		level *= alpha;
		trendB *= beta;
		count++;
	}

	@Override
	final void writeResult(CellValue result) {
	}

	@Override
	public final void reset() {
		level = alpha;
		trendB = beta;
		sumA = 0;
		trendA = 0;
		count = 0;
	}
}
