/*
 * Runs the inherited regression on the argument pair, then, unless that left an error, writes the
 * intercept as the result.
 */
package formula;

class ScalarResult extends LinearRegressionFunction {
    public final void apply(FormulaEvaluator evaluator, CellValue[] args, int index) {
        super.apply(evaluator, args, index);
        if (this.first.type != 4) {
            CellValue value = this.first;
            double d = this.intercept;
            value.type = 1;
            value.number = d;
        }
    }
}
