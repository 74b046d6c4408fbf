/*
 * Running mean: writeResult stores sum / count, or error 2 when no value was added since reset.
 */
package formula;

class AverageAccumulator extends StatAccumulator {
	int count;
	double sum;

	final void add(double number) {
		sum += number;
		count++;
	}

	@Override
	final void writeResult(CellValue result) {
		if (count != 0) {
			double average = sum / count;
			result.type = 1;
			result.number = average;
		} else {
			result.setError((short) 2);
		}
	}

	@Override
	public final void reset() {
		count = 0;
		sum = 0.0;
	}
}
