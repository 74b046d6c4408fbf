/*
 * Pearson correlation, built from running sums of x, y, their squares and their product over
 * pairCount pairs.
 */
package formula;

class CorrelationAccumulator extends PairReduction {
	double sumY;
	double sumX;
	double sumY2;
	double sumX2;
	double sumXY;

	@Override
	final void accumulate(double x, double y) {
		sumY += y;
		sumX += x;
		sumY2 += y * y;
		sumX2 += x * x;
		sumXY += x * y;
	}

	@Override
	void store(CellValue result) {
		if (result.type == 4)
			return;
		// Error 2 when there are no pairs or either variance term is not positive, as with a
		// constant column.
		if (pairCount <= 0 || (pairCount * sumY2 - sumY * sumY) * (pairCount * sumX2 - sumX * sumX) <= 0.0) {
			result.setError((short) 2);
			return;
		}
		// Example: pairs (1,2) and (2,4) give (2·10 − 6·3) / √((2·20 − 36)(2·5 − 9)) = 2 / 2 = 1.
		double correlation = (pairCount * sumXY - sumY * sumX)
				/ Math.sqrt((pairCount * sumY2 - sumY * sumY) * (pairCount * sumX2 - sumX * sumX));
		result.type = 1;
		result.number = correlation;
	}

	@Override
	public final void reset() {
		sumY = 0.0;
		sumX = 0.0;
		sumY2 = 0.0;
		sumX2 = 0.0;
		sumXY = 0.0;
	}
}
