package formula;

import app.model.Cell;
import app.model.CellBase;

/// Base for accumulators that fold over the arguments of a function.
///
/// - `evaluate` takes a scalar argument,
/// - `accumulate` takes a single cell of a range argument,
/// - `finish` writes the accumulated result,
/// - `reset` clears the accumulated state.
abstract class FunctionBase2 extends CellBase {
    FunctionBase2() {
    }

    /**
     * Called once for each scalar argument; a range argument goes through accumulate instead, one
     * cell per call.
     */
    abstract void evaluate(FormulaEvaluator evaluator, CellValue value);

    abstract void accumulate(Cell cell);

    abstract void finish(CellValue value);

    /**
     * Has to clear every field evaluate and accumulate add to, so one instance can be reused.
     */
    public abstract void reset();
}
