/*
 * Computes the mean absolute deviation in two passes: the first sums and counts values,
 * writeResult stores their average, and the second sums distances from it for division by the same
 * count.
 */
package formula;

class AverageAggregate extends StatAccumulator {
	double sum, average;
	boolean abs;
	int count;
	
	final void add(double value) {
		if (abs) {
			sum += Math.abs(value - average);
		} else {
			sum += value;
			count++;
		}
	}
	
	public final void evaluateRange(FormulaEvaluator ctx, CellValue[] stack, int top, int args) {
		abs = false;
		ctx.accumulateRange(this, args, top);
		// a second pass sums the absolute deviations from the average
		if (stack[top].type != 4) {
		    ctx.accumulateRange(this, args, top);
		}
	}

	final void writeResult(CellValue value) {
		if (abs || count == 0) {
			if (count != 0) {
				final double d = sum / count;
				value.type = 1;
				value.number = d;
			} else {
				value.setError((short) 6);
			}
		} else {
			average = sum / count;
			abs = true;
			sum = 0;
		}
	}

	public final void reset() {
		// While abs is set, count and average survive so the second pass can use them.
		if (!abs) {
			count = 0;
			sum = average = 0.0;
		}
	}
}
