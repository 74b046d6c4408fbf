package formula;

/// Finishes the [CorrelationAccumulator] with
/// `(sumXY - sumY * sumX / pairCount) / pairCount`.
///
/// result:
///
/// - `pairCount` not positive → error code 2.
///
/// - an error already in the target is left as it is.

class SlopeFunction extends CorrelationAccumulator {
    SlopeFunction() {
    }

    final void store(CellValue value) {
        if (value.type != 4) {
            // This check also keeps both divisions below away from zero.
            if (this.pairCount <= 0) {
                value.setError((short) 2);
                return;
            }

            // For example, sumXY 10, sumY 2, sumX 4 and 2 pairs give (10 - 4) / 2 = 3.
            double d = (this.sumXY - this.sumY * this.sumX / this.pairCount) / this.pairCount;
            value.type = 1;
            value.number = d;
        }
    }
}
