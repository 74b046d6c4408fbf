package chart;

/**
 * Cursor over the major (index) and minor (subIndex) ticks of a LinearAxisScale.
 */
final class TickIterator {
    int index;
    int subIndex;
    double value;
    double bound;
    double step;
    double subStep;
    double segmentEnd;
    double nextValue;

    TickIterator(LinearAxisScale scale) {
    }

    final void reset() {
        index = 0;
        subIndex = 0;
        value = 0;
        bound = 0;
        step = 0;
        subStep = 0;
        segmentEnd = 0;
        nextValue = 0;
    }
}
