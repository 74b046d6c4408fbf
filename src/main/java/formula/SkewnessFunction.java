package formula;

/// Two-pass accumulator.
///
/// The first pass collects the count, the sum and the sum of squares, from
/// which the mean and the sample standard deviation are computed.
///
/// The second pass sums the cubes of the standardized deviations, and the
/// result is `n * cubeSum / ((n - 1) * (n - 2))`.
///
/// Fewer than three values or a zero standard deviation give error code 2.

class SkewnessFunction extends StatAccumulator {
    int count;
    double sum;
    double sumSq;
    double stdDev;
    double cubeSum;
    boolean meanReady;
    double mean;

    SkewnessFunction() {
    }

    final void add(double d) {
         // In the second pass the same values come back, and with meanReady set they feed cubeSum
         // instead of the totals.
         if (this.meanReady && this.stdDev != 0.0) {
            double dev = (d - this.mean) / this.stdDev;
            this.cubeSum += dev * dev * dev;
        } else {
            this.sum += d;
            this.sumSq += d * d;
            this.count++;
        }
    }

    public final void evaluate(FormulaEvaluator evaluator, CellValue[] args, int i, int j) {
        this.meanReady = false;
        evaluator.accumulateRange(this, j, i);
        // If the first pass ended in an error, the second pass is skipped.
        if (args[i].type != 4) {
            evaluator.accumulateRange(this, j, i);
        }
    }

    final void writeResult(CellValue value) {
        // The first call only sets the mean and the sample deviation, and writes nothing. For
        // example, 1, 2, 3 give mean 2 and stdDev 1.
        if (!this.meanReady && this.count > 2) {
            this.mean = this.sum / this.count;
            this.stdDev = Math.sqrt((this.count * this.sumSq - this.sum * this.sum) / ((double) this.count * (this.count - 1)));
            this.meanReady = true;
        } else {
            if (this.count <= 2 || this.stdDev == 0.0) {
                value.setError((short) 2);
                return;
            }
            double d = this.count * this.cubeSum / ((double) (this.count - 1) * (this.count - 2));
            value.type = 1;
            value.number = d;
        }
    }

    public final void reset() {
        // Skipped once meanReady is set, so the first-pass count and sums last into the final
        // formula.
        if (!this.meanReady) {
            this.count = 0;
            this.sum = 0.0;
            this.sumSq = 0.0;
            this.cubeSum = 0.0;
        }
    }
}
