package com.mirafen;

/**
 * Entry range and pixel range of one area of a TextLine, as filled by TextLine.fillScratch.
 */
final class RunBuilder {
    int firstRun;
    int lastRun;
    int firstIndex;
    int lastIndex;
    int startPos;
    int endPos;
}
