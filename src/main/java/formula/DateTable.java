/*
 * The first error found is kept and every later value is skipped. reset must run before a new
 * fold, and finish does not overwrite a value that already holds an error.
 */
package formula;

import app.model.Cell;

/**
 * Folds the arguments of GCD (gcd true) or LCM into result. Values are truncated to integers;
 * a negative value gives error 6 and text that is no number error 3. GCD of zeros is 0, and LCM
 * with a zero is 0.
 */
final class DateTable extends FunctionBase2 {
    final boolean gcd;
    double result;
    short errorCode;

    DateTable(boolean gcd) {
        this.gcd = gcd;
    }

    final void evaluate(FormulaEvaluator evaluator, CellValue value) {
        // A value of type 2 is calculated first; if that fails, its own error code is kept when it
        // is of type 4, and 3 otherwise.
        if (value.type == 2 && !value.calculate(evaluator)) {
            if (this.errorCode == 0) {
                this.errorCode = value.type == 4 ? (short) value.number : (short) 3;
            }
            return;
        }
        accumulate(value);
    }

    final void accumulate(Cell cell) {
        if (this.errorCode != 0 || cell.type == 0) {
            return;
        }
        if (cell.type == 4) {
            this.errorCode = (short) cell.number;
            return;
        }
        if (cell.type != 1) {
            this.errorCode = 3;
            return;
        }
        double n = Math.floor(cell.number);
        // At 2 to the power 53 and above, doubles no longer hold every integer, so such values
        // count as errors.
        if (n < 0.0 || n >= 9007199254740992.0) {
            this.errorCode = 6;
            return;
        }
        if (this.gcd) {
            double a = this.result;
            // Euclid's steps: a result of 12 with n = 18 goes 12, 18, 6 and stores 6.
            while (n != 0.0) {
                double r = a % n;
                a = n;
                n = r;
            }
            this.result = a;
        } else if (this.result != 0.0 && n != 0.0) {
            double a = this.result;
            double b = n;
            while (b != 0.0) {
                double r = a % b;
                a = b;
                b = r;
            }
            // Dividing by the gcd before multiplying keeps the intermediate value small: a result
            // of 4 with n = 6 gives 4 / 2 * 6 = 12.
            this.result = this.result / a * n;
        } else {
            this.result = 0.0;
        }
    }

    final void finish(CellValue value) {
        if (value.type == 4) {
            return;
        }
        if (this.errorCode != 0) {
            value.setError(this.errorCode);
            return;
        }
        value.type = 1;
        value.number = this.result;
    }

    public final void reset() {
        // GCD starts at 0, since gcd(0, n) is n, and LCM starts at 1.
        this.result = this.gcd ? 0.0 : 1.0;
        this.errorCode = 0;
    }
}
