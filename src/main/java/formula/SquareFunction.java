package formula;

/// Runs the [CorrelationAccumulator] and squares its result when that
/// result is a number.

class SquareFunction extends CorrelationAccumulator {
    SquareFunction() {
    }

    public final void apply(FormulaEvaluator evaluator, CellValue[] args, int i) {
        super.apply(evaluator, args, i);
        CellValue value = args[i];

        // Errors and results that are not numbers pass through as they are.
        if (value.type == 1) {
            value.number *= value.number;
        }
    }
}
