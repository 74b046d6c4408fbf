/*
 * Holds a sparse array of strings, one StringAttribute per index, with getText and setText as
 * accessors. pasteCells copies a repeating block of texts from another TextRow or from this one.
 * evaluate returns a new TextRow filled through copy with the given DateTimeVariant.
 */
package com.mirafen;

import app.model.CellBase;
import app.model.DateTimeVariant;
import app.model.NodeArray;

class TextRow extends NodeArray {

    public final CellBase evaluate(DateTimeVariant dateTimeVariant) throws CellException {
        TextRow textRow = new TextRow();
        textRow.copy(this, dateTimeVariant);
        return textRow;
    }

    final void pasteCells(int row1, int row2, TextRow source, int _fromRow, int _fillRange) {
        int iLen = row2 - row1 + 1;
        int iCount = source.count;

        // A source start at or past the source's count leaves nothing to copy, so the whole target
        // is cleared.
        if (_fromRow >= iCount) {
            nullRange(row1, iLen);
        } else {
            if (iLen == _fillRange) {
                // Example: count 10, _fromRow 8, _fillRange 4 gives pastePast 1, so the last
                // target slot is cleared and the copy shrinks by one.
                int pastePast = (_fromRow + _fillRange) - 1 - iCount;

                if (pastePast > 0) {
                    nullRange(row2 - pastePast + 1, pastePast);
                    row2 -= pastePast;
                    _fillRange -= pastePast;
                }
            }

            // copy forwards when the source lies ahead within the same row, backwards otherwise
            if (this == source && row1 < _fromRow && row2 >= _fromRow) {
                for (int _row = row1; _row <= row2; _row++) {
                    // Target index _row reads source index _fromRow + (_row - row1) % _fillRange,
                    // so with _fromRow 3 and _fillRange 2 the targets take 3, 4, 3, 4 and so on.
                    setText(_row, source.getText(_fromRow + (_row - row1) % _fillRange));
                }
            } else {
                for (int _row = row2; _row >= row1; _row--) {
                    setText(_row, source.getText(_fromRow + (_row - row1) % _fillRange));
                }
            }
        }
    }

    final String getText(int index) {
        // Indexes at or past count, and empty slots, read as null.
        StringAttribute stringAttribute = (StringAttribute) (index < count ? items[index] : null);
        return stringAttribute == null ? null : stringAttribute.text;
    }

    final void setText(int index, String text) {
        try {
            if (text != null) {
                // ensureSize makes room for index before the slot is read, and an existing
                // StringAttribute is reused.
                ensureSize(index + 1);
                StringAttribute stringAttribute = (StringAttribute) (index < count ? items[index] : null);

                if (stringAttribute == null) {
                    items[index] = stringAttribute = new StringAttribute();
                }

                stringAttribute.setText(text);
            } else {
                // A null text clears the slot instead of storing null.
                nullRange(index, 1);
                invalidate();
            }
        } catch (OutOfMemoryError oomError) {
            // On OutOfMemoryError the text is not stored and the row is invalidated.
            invalidate();
        }
    }
}
