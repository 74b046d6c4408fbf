/*
 * Computes aggregates over rows that match a criterion. A criteria range and a value range, each
 * required to hold exactly one area, go to a shared RangeAggregate kept on the evaluator, which
 * builds the criteria, collects matching rows and gathers figures. kind then selects which figure
 * or formula becomes the number written into the first argument. Each step changes
 * evaluator.aggregate, so the calls in evaluate must run in the order shown.
 */
package formula;

import com.mirafen.CellException;

/// Range-and-criteria aggregates.
///
/// The first argument is a range matched against the criteria in the
/// second argument, the third argument is the range the values come from.
/// [RangeAggregate] does the matching and `kind` selects which of its
/// figures becomes the result.
///
/// result :
///
/// - ranges that are not compatible, or not of style 1 → error code 4.
/// - criteria that cannot be used, or fail to build → error code 3.
/// - too few values for the selected figure → error code 2.

class StatisticFunction extends FunctionBase {
    /**
     * Selects the result formula in evaluate's switch; values 0 to 11 each have a case.
     */
    byte kind;

    /**
     * Builds one instance per kind, pairing each function code with the kind the switch in
     * evaluate reads. All of them share flags 4128.
     */
    StatisticFunction() {
        new StatisticFunction((short) 42, (byte) 0).protectedFlag = 4128;
        new StatisticFunction((short) 40, (byte) 1).protectedFlag = 4128;
        new StatisticFunction((short) 199, (byte) 2).protectedFlag = 4128;
        new StatisticFunction((short) 235, (byte) 3).protectedFlag = 4128;
        new StatisticFunction((short) 44, (byte) 4).protectedFlag = 4128;
        new StatisticFunction((short) 43, (byte) 5).protectedFlag = 4128;
        new StatisticFunction((short) 189, (byte) 6).protectedFlag = 4128;
        new StatisticFunction((short) 45, (byte) 7).protectedFlag = 4128;
        new StatisticFunction((short) 195, (byte) 8).protectedFlag = 4128;
        new StatisticFunction((short) 41, (byte) 9).protectedFlag = 4128;
        new StatisticFunction((short) 47, (byte) 10).protectedFlag = 4128;
        new StatisticFunction((short) 196, (byte) 11).protectedFlag = 4128;
    }

    StatisticFunction(short s, byte b) {
        super(s);
        this.kind = b;
    }

    public final void evaluate(FormulaEvaluator evaluator, CellValue[] args, int i) {
        // The aggregate is created on first use and then reused by later calls on this evaluator
        // rather than rebuilt.
        if (evaluator.aggregate == null) {
            evaluator.aggregate = new RangeAggregate();
        }

        CellValue range = args[i];
        CellValue criteria = args[i + 1];
        CellValue valueRange = args[i + 2];
        // containsCell fills evaluator.rangesA and rangesB; a false result for either argument
        // gives error code 4.
        if (range.containsCell(evaluator.rangesA) && valueRange.containsCell(evaluator.rangesB)) {
            // Empty area lists, or areas made of several parts, are refused with the same code 4.
            if (evaluator.rangesA.size() != 1 || evaluator.rangesB.size() != 1) {
                range.setError((short) 4);
                return;
            }

            // Because && binds tighter than ||, empty criteria are accepted only for kinds 1 and
            // 2, numeric criteria for every kind, and anything else only if it evaluates as text;
            // the rest get code 3.
            if ((this.kind == 2 || this.kind == 1) && criteria.type == 0 || criteria.type == 1 || criteria.evaluateAsText(evaluator)) {
                if (criteria.type == 0) {
                    criteria = null;
                }

                evaluator.aggregate.setSourceRange(evaluator.rangesA);
                evaluator.aggregate.setResultRange(evaluator.rangesB);

                // A CellException while building the criteria is reported as code 3, and nothing
                // further runs.
                try {
                    evaluator.aggregate.buildCriteria();
                } catch (CellException e) {
                    range.setError((short) 3);
                    return;
                }

                evaluator.aggregate.collectMatchingRows();
				double d;
                evaluator.aggregate.evaluate(evaluator, range, criteria);
                // When evaluation left type 4 in the range, each kind except 1 and 2 returns it
                // unchanged; those two overwrite it with a count.
                if (range.type == 4 && this.kind != 2 && this.kind != 1) {
                    return;
                }

                switch (this.kind) {
                    // Divides sum by countAll when the sheet is suspended, otherwise sumOther by
                    // countNumeric. Either branch requires countNumeric above zero, else code 2.
                    case 0:
                        if (evaluator.aggregate.countNumeric > 0.0) {
                            if (evaluator.sheet.suspended) {
                                d = evaluator.aggregate.sum / evaluator.aggregate.countAll;
                                range.type = 1;
                                range.number = d;
                            } else {
                                d = evaluator.aggregate.sumOther / evaluator.aggregate.countNumeric;
                                range.type = 1;
                                range.number = d;
                            }
                        } else {
                            range.setError((short) 2);
                        }
                        break;
                    case 2:
                        d = evaluator.aggregate.countAll;
                        range.type = 1;
                        range.number = d;
                        break;
                    case 1:
                        d = evaluator.aggregate.countNumeric;
                        range.type = 1;
                        range.number = d;
                        break;
                    // Cases 4, 5 and 6 report 0 when countAll is not positive, instead of
                    // maxValue, minValue or product.
                    case 4:
                        d = evaluator.aggregate.countAll <= 0.0 ? 0.0 : evaluator.aggregate.maxValue;
                        range.type = 1;
                        range.number = d;
                        break;
                    case 5:
                        d = evaluator.aggregate.countAll <= 0.0 ? 0.0 : evaluator.aggregate.minValue;
                        range.type = 1;
                        range.number = d;
                        break;
                    case 6:
                        d = evaluator.aggregate.countAll <= 0.0 ? 0.0 : evaluator.aggregate.product;
                        range.type = 1;
                        range.number = d;
                        break;
                    // Cases 11 and 8 divide by n squared, cases 10 and 7 by n(n - 1), and 7 and 8
                    // take the square root. With count 2, sumSquares 10 and sumOther 4, this case
                    // gives (2 * 10 - 16) / 4 = 1, while case 10 gives 4 / 2 = 2.
                    case 11:
                        if (evaluator.aggregate.count > 0.0) {
                            d = (evaluator.aggregate.count * evaluator.aggregate.sumSquares - evaluator.aggregate.sumOther * evaluator.aggregate.sumOther)
                                    / (evaluator.aggregate.count * evaluator.aggregate.count);
                            range.type = 1;
                            range.number = d;
                        } else {
                            range.setError((short) 2);
                        }
                        break;
                    case 10:
                        // Needs a count above 1, so the n - 1 divisor is not zero.
                        if (evaluator.aggregate.count > 1.0) {
                            d = (evaluator.aggregate.count * evaluator.aggregate.sumSquares - evaluator.aggregate.sumOther * evaluator.aggregate.sumOther)
                                    / (evaluator.aggregate.count * (evaluator.aggregate.count - 1.0));
                            range.type = 1;
                            range.number = d;
                        } else {
                            range.setError((short) 2);
                        }
                        break;
                    case 9:
                        // The suspended flag picks sum or sumOther, as in case 0.
                        d = evaluator.sheet.suspended ? evaluator.aggregate.sum : evaluator.aggregate.sumOther;
                        range.type = 1;
                        range.number = d;
                        break;
                    case 7:
                        if (evaluator.aggregate.count > 1.0) {
                            d = Math.sqrt(
                                    (evaluator.aggregate.count * evaluator.aggregate.sumSquares - evaluator.aggregate.sumOther * evaluator.aggregate.sumOther)
                                            / (evaluator.aggregate.count * (evaluator.aggregate.count - 1.0)));
                            range.type = 1;
                            range.number = d;
                        } else {
                            range.setError((short) 2);
                        }
                        break;
                    case 8:
                        if (evaluator.aggregate.count > 0.0) {
                            d = Math.sqrt(
                                    (evaluator.aggregate.count * evaluator.aggregate.sumSquares - evaluator.aggregate.sumOther * evaluator.aggregate.sumOther)
                                            / (evaluator.aggregate.count * evaluator.aggregate.count));
                            range.type = 1;
                            range.number = d;
                        } else {
                            range.setError((short) 2);
                        }
                        break;
                    case 3:
                        // Exactly one match whose cellStats type is not 0 copies that cell.
                        // Several matches give code 6, and any other case gives code 3.
                        if (evaluator.aggregate.matchCount == 1.0 && evaluator.aggregate.cellStats.type != 0) {
                            range.copyFrom(evaluator.aggregate.cellStats);
                        } else if (evaluator.aggregate.matchCount > 1) {
                            range.setError((short) 6);
                        } else {
                            range.setError((short) 3);
                        }
                }
            } else {
                range.setError((short) 3);
            }
        } else {
            range.setError((short) 4);
        }
    }
}
