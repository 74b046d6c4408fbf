/*
 * Sums (left − right)² over the numeric pairs PairReduction finds, so pairs (3,1) and (5,5) give
 * 4, and writes that sum unless the first argument holds an error.
 */
package formula;

class SumSquaredDiff extends PairReduction {
    double sumSquares;

    final void accumulate(double left, double right) {
        this.sumSquares += (left - right) * (left - right);
    }

    final void store(CellValue value) {
        if (value.type != 4) {
            double d = this.sumSquares;
            value.type = 1;
            value.number = d;
        }
    }

    public final void reset() {
        this.sumSquares = 0.0d;
    }
}
