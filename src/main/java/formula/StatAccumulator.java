/*
 * The contract shared by statistics accumulators: add each number, write the result, then reset.
 */
package formula;

import app.model.CellBase;

abstract class StatAccumulator extends CellBase {
    abstract void add(double value);

    abstract void writeResult(CellValue result);

    public abstract void reset();
}
