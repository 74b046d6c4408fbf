/*
 * Sums (observed − expected)² / expected over pairs, so 5 against 4 adds 0.25. A zero expected
 * value is skipped and records error 2 if no error is set yet.
 */
package formula;

class ChiSquareAccumulator extends PairReduction {
	double chi;
	short errorCode;

	@Override
	final void accumulate(double observed, double expected) {
		if (expected == 0.0) {
			if (errorCode == 0)
				errorCode = 2;
		} else {
			double diff = observed - expected;
			chi += diff * diff / expected;
		}
	}

	@Override
	final void store(CellValue result) {
	}

	@Override
	public final void reset() {
		chi = 0.0;
		errorCode = 0;
	}
}
