package formula;

/**
 * ZTEST state: the values of the range, the hypothesised mean (first) and, when hasSecond, the
 * known standard deviation (second); otherwise the sample deviation is used.
 */
final class ModelState extends StatAccumulator {
  CheckControl owner;
  boolean hasSecond;
  double first;
  double second;
  int count;
  double sum;
  double sumSquares;

  final void add(double value) {
    sum += value;
    sumSquares += value * value;
    count++;
  }

  final void writeResult(CellValue result) {
    if (result.type == 4) {
      return;
    }
    double sigma = hasSecond ? second
        : count > 1 ? Math.sqrt((count * sumSquares - sum * sum) / ((double) count * (count - 1))) : 0.0;
    if (count < 1 || sigma <= 0.0) {
      result.setError((short) 2);
      return;
    }
    double z = (sum / count - first) / (sigma / Math.sqrt(count));
    result.type = 1;
    result.number = 1.0 - CheckControl.standardNormalCdf(z);
  }

  public final void reset() {
    count = 0;
    sum = 0.0;
    sumSquares = 0.0;
  }
}
