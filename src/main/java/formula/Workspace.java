package formula;

import app.model.TextBuffer;

/**
 * Scratch space an evaluator keeps for its functions.
 */
final class Workspace {
    // format codes and texts built by DOLLAR, FIXED, ADDRESS and CONCATENATE
    TextBuffer builder = new TextBuffer();
    // the criterion of COUNTIF and SUMIF
    CriteriaCell criteria = new CriteriaCell();
    // the MIRR sums
    ExpSmoothing rate = new ExpSmoothing();
    // the running figures of SUBTOTAL
    long count;
    double sum;
    double sumSquares;
    double product;
    double min;
    double max;
}
