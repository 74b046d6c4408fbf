package formula;

/// Shared base for the counting accumulators: subclasses decide which
/// arguments increase `count`, and `finish` writes the count as the result.
///
/// - [CountAllFunction] counts every scalar argument and every range cell
///   whose type is not 0.
///
/// - [ConditionalCountFunction] counts only the arguments that pass its test.
abstract class CountFunctionBase extends FunctionBase2 {
    int count;

    CountFunctionBase() {
    }

    /**
     * Writes the running total; if nothing was counted since reset, the result is 0.
     */
    final void finish(CellValue value) {
        value.setInt(this.count);
    }

    public final void reset() {
        this.count = 0;
    }
}
