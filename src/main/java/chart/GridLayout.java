/*
 * Lays out its children, each a new PieSeries, in a grid of square cells inside its own box.
 * computeGrid picks row and column counts, layoutCell places one child by index, and the draw
 * paths refresh children, read the ratio from the model and work only when the grid has rows,
 * columns and a positive ratio.
 */
package chart;

import app.draw.Box;
import app.draw.TextRenderer;

class GridLayout extends ChartNodeBase
{

    GridLayout(ChartLayout chartlayout)
    {
        super(chartlayout);
    }

    /**
     * Shrinks a cell to a square of its shorter side: a wide cell is centred horizontally, a tall
     * one vertically; 100x60 at x 0 becomes 60x60 at x 20.
     */
    final void fitCell(Box box)
    {
        int i = box.height;
        if(box.width > i)
        {
            box.x += (box.width - i) / 2;
            box.y = box.y + box.height - i;
            box.height = i;
            box.width = i;
        } else
        {
            box.x = box.x;
            box.y += (box.height - box.width) / 2;
            box.width = box.height = box.width;
        }
    }

    /**
     * A new PieSeries is built on each call, so repeated calls never return the same object.
     */
    AbstractSeries getChildAt(int i)
    {
        return new PieSeries(this, owner);
    }

    final void drawOrHitTest(TextRenderer textrenderer, DrawState drawstate)
    {
        updateIfDirty(textrenderer);
        if(hasVisibleArea())
        {
            drawOrHit(textrenderer, drawstate, model.shapeStyle);
            if(hasGrid())
            {
                applyToVisible(textrenderer, drawstate);
                notifyChange(textrenderer, drawstate);
                applyToChildren(textrenderer, drawstate);
            }
        }
    }

    short getKind()
    {
        return 6;
    }

    final void refreshChildren()
    {
        super.refreshChildren();
        // ratio comes from the model's maxTotal; a value of 0 or less makes hasGrid false and
        // nothing is drawn.
        ratio = model.maxTotal();
    }

    boolean hasGrid()
    {
        return rowCount > 0 && colCount > 0 && ratio > 0.0D;
    }

    final void draw(TextRenderer textrenderer)
    {
        refreshChildren();
        computeGrid();
        if(hasGrid())
        {
            applyToVisibleOne(textrenderer);
        }
    }

    /**
     * Adding one margin back means n cells of size (W+m)/n - m fill W with n-1 gaps. With 5
     * children in 300x200 and no margin, 1 row gives 60, 2 rows of 3 give 100, 3 rows of 2 give
     * 66, so 2 rows and 3 columns win. Ties keep fewer rows; with no children or no positive size
     * both counts stay 0.
     */
    void computeGrid()
    {
        inflate(-owner.marginX, -owner.marginY);
        colCount = 0;
        rowCount = 0;
        int i = width + owner.marginX;
        int j = height + owner.marginY;
        int k = 0;
        int l = childCount();
        // Picks the row count that gives the largest square cells.
        for(int i1 = 1; i1 <= l; i1++)
        {
            int j1 = l / i1 + (l % i1 > 0 ? 1 : 0);
            int k1 = i / j1 - owner.marginX;
            int l1 = j / i1 - owner.marginY;
            int i2 = k1 >= l1 ? l1 : k1;
            if(k < i2)
            {
                k = i2;
                rowCount = i1;
                colCount = j1;
            }
        }

        inflate(owner.marginX, owner.marginY);
    }

    /**
     * Divides by the counts, so computeGrid must have set them non-zero. Index i maps to row i /
     * colCount and column i % colCount; a short last row is shifted by half the empty slots'
     * pitch, so 5 children in 3 columns move the last row right by half a cell pitch.
     */
    final void layoutCell(Box box, int i)
    {
        inflate(-owner.marginX, -owner.marginY);
        int j = (width + owner.marginX) / colCount;
        int k = (height + owner.marginY) / rowCount;
        int l = i / colCount;
        int i1 = i - colCount * l;
        box.x = x + j * i1;
        box.y = y + k * l;
        box.width = j - owner.marginX;
        box.height = k - owner.marginY;
        int j1 = childCount();
        if(l + 1 == rowCount && j1 % colCount != 0)
        {
            box.x += (((rowCount * colCount) - j1) * j) / 2;
        }
        fitCell(box);
        inflate(owner.marginX, owner.marginY);
    }

    double ratio;
    private int rowCount;
    private int colCount;
}
