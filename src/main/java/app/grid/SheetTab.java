package app.grid;

import app.model.TextBuffer;

import com.mirafen.CellException;

/**
 * Handles pointer interaction with the sheet tabs of a workbook and with
 * its drag area.
 */
class SheetTab extends GridCell {
    /**
     * Reference to the associated workbook.
     */
    ScrollableBase workbook;

    /**
     * Index of the sheet under the pointer.
     */
    int sheetIndex;
    int anchorRow;
    boolean inTabArea;

    /**
     * Constructs a sheet tab for the given {@link SheetGroup}.
     *
     * @param container the parent {@link SheetGroup}
     */
    SheetTab(SheetGroup container) {
        super(container, (short) 3, false);
        workbook = (ScrollableBase) container.getModel();
    }

    /**
     * Prompts for a new sheet name until it is accepted or the prompt is
     * cancelled; does nothing in the drag area.
     *
     * @return {@code true}
     */
    public final boolean isActive() {
        while (!inTabArea) {
            TextBuffer ds = new TextBuffer();
            workbook.fillBuffer(sheetIndex, ds);
            String value = workbook.getPeer().promptText("Sheet Name", ds.toString(), 1, 40,
                    -1, -1);

            if (value != null) {
                try {
                    workbook.setItemText(sheetIndex, value);
                } catch (CellException e) {
                    workbook.showError(e);
                    continue;
                }
            }
            break;
        }
        return true;
    }

    /**
     * Stores the drag anchor, or updates the workbook selection.
     *
     * @return {@code true} after processing
     */
    public final boolean refresh() {
        if (inTabArea) {
            anchorRow = getRow() - workbook.endPos;

            return true;
        }

        if (isWrapped()) {
            int rangeCols = workbook.getSelectedIndex();
            if (sheetIndex > rangeCols) {
                rangeCols ^= sheetIndex;
                sheetIndex ^= rangeCols;
                rangeCols ^= sheetIndex;
            }

            for (int i = 0; i < workbook.getRowCount(); i++) {
                workbook.setItemSelected(i, (i >= sheetIndex) && (i <= rangeCols));
            }
        } else if (isMerged()) {
            workbook.toggleItem(sheetIndex);
        } else {
            workbook.onStateChanged(sheetIndex);
        }

        return true;
    }

    /**
     * Hit-tests the pointer position against the drag area and the sheet tabs.
     *
     * @return {@code true} if the drag area or a tab was hit
     */
    public final boolean isHidden() {
        int rl = getRow();
        int cl = getColumn();

        index = 0;
        if (inTabArea = (
                cl >= workbook.contentBounds.y && cl < workbook.contentBounds.y + workbook.contentBounds.height &&
                        rl >= workbook.contentBounds.x + workbook.contentBounds.width && rl <= workbook.endPos)) {
            index = 3;
            return true;
        }

        int tempIndex = workbook.hitTest(rl, cl);
        if (tempIndex != -1) {
            sheetIndex = tempIndex;
        }

        return (tempIndex != -1);
    }

    /**
     * While dragging, converts the pointer offset into a scale between 0 and
     * 1000 and applies it to the workbook if it changed.
     *
     * @return {@code true}
     */
    public final boolean isVisible() {
        if (inTabArea) {
            int rl = getRow();
            getColumn();

            rl -= anchorRow;
            int width = workbook.areaBounds.width;
            int scale = (rl * 1000 + (width / 2)) / width;
            if (scale < 0) {
                scale = 0;
            } else if (scale > 1000) {
                scale = 1000;
            }

            if (workbook.getScale() != scale) {
                workbook.setScale(scale);
                workbook.markDirty();
            }
        }
        return true;
    }
}
