package formula;

import app.model.BaseSpec;
import app.model.Cell;
import app.model.TextBuffer;

/**
 * Complex numbers as text, "a+bi" or "a+bj", held as a 1x3 grid: the real part, the imaginary
 * part and the suffix bits (1 for i, 2 for j).
 */
final class ArrayEvaluator {
    private ArrayEvaluator() {
    }

    /**
     * Reads the text of value into the grid of out; false when it is no complex number.
     */
    static boolean evaluateArray(FormulaEvaluator ctx, Cell value, CellValue out) {
        BaseSpec s = new BaseSpec();
        s.setText(value.text);
        Cell part = new Cell();
        double real = 0.0;
        double imag;
        double sign = sign(s);
        boolean number = part.parseLiteral(s, '.');
        if (number && part.type != 1) {
            return false;
        }
        if (s.atEnd()) {
            if (!number) {
                return false;
            }
            real = sign * part.number;
            imag = 0.0;
        } else {
            if (s.peek() != 'i' && s.peek() != 'j') {
                if (!number || (s.peek() != '+' && s.peek() != '-')) {
                    return false;
                }
                real = sign * part.number;
                sign = sign(s);
                number = part.parseLiteral(s, '.');
                if (number && part.type != 1 || s.peek() != 'i' && s.peek() != 'j') {
                    return false;
                }
            }
            imag = sign * (number ? part.number : 1.0);
        }
        int suffix = s.peek() == 'i' ? 1 : s.peek() == 'j' ? 2 : 0;
        if (suffix != 0) {
            s.advance();
        }
        if (!s.atEnd()) {
            return false;
        }
        Cell[] parts = out.allocateGrid(1, 3).getRow(0);
        parts[0].type = parts[1].type = parts[2].type = 1;
        parts[0].number = real;
        parts[1].number = imag;
        parts[2].number = suffix;
        return true;
    }

    private static double sign(BaseSpec s) {
        return s.skipIf('-') ? -1.0 : s.skipIf('+') ? 1.0 : 1.0;
    }

    /**
     * Writes the complex number of the grid of parts into result as text; j only when every
     * operand used j.
     */
    static void storeArray(CellValue result, CellValue parts, FormulaEvaluator ctx) {
        Cell[] p = parts.grid.getRow(0);
        double real = p[0].number;
        double imag = p[1].number;
        TextBuffer out = result.textBuffer(32);
        Cell number = new Cell();
        number.type = 1;
        if (real != 0.0 || imag == 0.0) {
            number.number = real;
            number.format(out, 0);
        }
        if (imag != 0.0) {
            if (imag > 0.0 && real != 0.0) {
                out.append('+');
            }
            if (imag == -1.0) {
                out.append('-');
            } else if (imag != 1.0) {
                number.number = imag;
                number.format(out, 0);
            }
            out.append((int) p[2].number == 2 ? 'j' : 'i');
        }
    }
}
