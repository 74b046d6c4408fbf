package formula;

/// Composes [LinearRegressionFunction] with a single-argument projection:
/// the regression is fitted on the arguments after the first one, and when
/// the fit succeeds `intercept + slope * x` is stored for the first
/// argument `x`. A failed fit passes its error code on.

class TrendFunction extends LinearRegressionFunction {
    TrendFunction() {
    }

    public final void apply(FormulaEvaluator evaluator, CellValue[] args, int i) {
        CellValue value = args[i];
        // If x does not calculate, no fit is run and the argument is left as calculate left it.
        if (value.calculate(evaluator)) {
            // The fit reads the arguments from i + 1 on, which keeps the first argument as x.
            super.apply(evaluator, args, i + 1);
            if (this.first.type != 4) {
                double d = this.intercept + this.slope * value.number;
                value.type = 1;
                value.number = d;
            } else {
                // On failure, the number held in the fit's result is passed on as the error code.
                value.setError((short) this.first.number);
            }
        }
    }
}
