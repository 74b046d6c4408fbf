package com.mirafen;

import app.control.Widget;
import app.draw.Connector;
import app.draw.LineStyle;
import app.draw.Point2;
import app.draw.Rect;
import app.draw.ColorStyle;
import app.draw.Region;
import app.draw.TextRenderer;
import app.grid.GridCell;
import app.grid.GridView;
import app.model.CellBase;
import app.model.DateTimeVariant;
import app.model.DoubleCodec;
import java.awt.Point;
import java.io.IOException;
import java.util.Vector;

public abstract class GRObject extends CellBase {
    public static final short eCellNone = 0;
    public static final short eCellValue = 1;
    public static final short eCellText = 2;
    public static final short eLine = 1;
    public static final short eRectangle = 2;
    public static final short eOval = 3;
    public static final short eArc = 4;
    public static final short eChart = 5;
    public static final short eButton = 7;
    public static final short ePicture = 8;
    public static final short ePolygon = 9;
    public static final short eDropDown = 101;
    public static final short eExcelDropDown = 20;
    public static final short eCheckBox = 102;
    public static final short eExcelCheckBox = 11;
    public static final short eArrowNone = 0;
    public static final short eArrowHollow = 1;
    public static final short eArrowFilled = 2;
    public static final short eArrowSmall = 0;
    public static final short eArrowMedium = 1;
    public static final short eArrowLarge = 2;
    int objectId;
    boolean hasPattern;
    boolean visible;
    boolean locked;
    boolean printable;
    boolean movable;
    boolean autoSize;
    boolean flipped;
    boolean flagged;
    boolean persisted;
    boolean selected;
    public boolean m_bDeleted;
    int zOrder;
    public ObjectBounds m_pos;
    GRObject nextObj;
    GRObject prevObj;
    Sheet owner;
    String name;
    Rect rect = new Rect();
    Point2 anchor = new Point2();
    Point2 dragPoint = new Point2();
    Rect baseRect = new Rect();
    boolean moving;
    boolean needsRecalc;
    short hitPart;
    short hitKind;
    static final short[] HANDLE_ORDER = new short[] { '\b', '\u0001', '\u0002', '\u0007', '\u0003', '\u0006', '\u0005', '\u0004' };
    ObjectView posList;

    GRObject(Sheet paramLayer) {
        this.owner = paramLayer;
        this.m_pos = new ObjectBounds();
        this.movable = true;
        this.printable = true;
        this.persisted = true;
        this.visible = true;
    }

    private final int mapColor(int paramInt1, int paramInt2) {
        return this.owner.book.getPalette().nearestIndex(paramInt1, paramInt2);
    }

    void attachView(ObjectView paramView) throws CellException {}

    public void addItem(String paramString) throws CellException { throw new CellException((short) 37); }

    final void addView(ObjectView paramView) {
        paramView.nextView = this.posList;
        this.posList = paramView;
    }

    final void refreshOverlay(CellEditHandler paramHandler) {
        if ((this.needsRecalc) && (isDrawable(paramHandler))) {
            TextRenderer localTextRenderer = paramHandler.getHost().getPeerGraphics();
            paintTo(paramHandler, localTextRenderer);
            paramHandler.getHost().release(localTextRenderer);
        }
    }

    final void paintTo(CellEditHandler paramHandler, TextRenderer paramTextRenderer) {
        if ((this.needsRecalc) && (isDrawable(paramHandler))) {
            applyClip(paramHandler, paramTextRenderer);
            paramTextRenderer.offset(this.rect.left, this.rect.top);
            int i = this.rect.getWidth();
            int j = this.rect.getHeight();
            if (i < 0) {
                i--;
            } else {
                i++;
            }
            if (j < 0) {
                j--;
            } else {
                j++;
            }
            drawNormalized(paramHandler, paramTextRenderer, i, j);
            paramTextRenderer.offset(-this.rect.left, -this.rect.top);
            endPaint(paramTextRenderer);
        }
    }

    void attachWidget(Widget paramWidget) { }

    final void beginMove(CellEditHandler paramHandler, Rect paramRect, int paramInt1, int paramInt2) {
        this.rect.copy(paramRect);
        this.needsRecalc = false;
        this.moving = true;
        dragTo(paramHandler, paramInt1, paramInt2);
    }

    final void dragTo(CellEditHandler paramHandler, int paramInt1, int paramInt2) {
        int i = paramInt1 - this.rect.left;
        int j = paramInt2 - this.rect.top;
        boolean bool = hitTestBrush(paramHandler, this.rect.getWidth(), this.rect.getHeight(), i, j, false, null);
        if (bool != this.needsRecalc) {
            this.needsRecalc = true;
            refreshOverlay(paramHandler);
            this.needsRecalc = bool;
        }
    }

    final void endDrag(CellEditHandler paramHandler, int paramInt1, int paramInt2) {
        dragTo(paramHandler, paramInt1, paramInt2);
        if (this.needsRecalc) {
            refreshOverlay(paramHandler);
            this.moving = false;
            this.needsRecalc = false;
            paramHandler.notifyAdded(this);
        }
        this.moving = false;
    }

    abstract GRObject duplicate(Sheet paramLayer, DateTimeVariant paramVariant) throws CellException;

    public final CellBase evaluate(DateTimeVariant paramVariant) throws CellException {
        return duplicate(this.owner, paramVariant);
    }

    void copy(GRObject paramGRObject, DateTimeVariant paramVariant) throws CellException {
        setName(paramGRObject.name);
        this.objectId = paramGRObject.objectId;
        this.hasPattern = paramGRObject.hasPattern;
        this.visible = paramGRObject.visible;
        this.persisted = paramGRObject.persisted;
        this.locked = paramGRObject.locked;
        this.printable = paramGRObject.printable;
        this.movable = paramGRObject.movable;
        this.autoSize = paramGRObject.autoSize;
        this.flipped = paramGRObject.flipped;
        this.flagged = paramGRObject.flagged;
        this.m_bDeleted = paramGRObject.m_bDeleted;
        this.m_pos.copy(paramGRObject.m_pos);
    }

    public final void copy(CellBase paramCell, DateTimeVariant paramVariant) throws CellException {
        copy((GRObject)paramCell, paramVariant);
    }

    boolean placeAt(CellEditHandler paramHandler, int paramInt1, int paramInt2) {
        this.flagged = true;

        String str = null;
        switch (getType()) {
            case 102: str = "CheckBox "; break;
            case 7: str = "Button "; break;
        }
        if (str != null)
            try {
                setText(str + this.objectId);
            }
            catch (Throwable localThrowable) { }
        paramHandler.getGridPainter().flushPending();
        Point2 localPoint2 = new Point2(paramInt1, paramInt2);
        if (needsRefresh(paramHandler)) {
            paramHandler.getGridPainter().snapToGrid(localPoint2);
        }
        paramHandler.getGridPainter().setObjectBounds(this.m_pos, localPoint2.x, localPoint2.y, localPoint2.x, localPoint2.y);
        this.baseRect.setBounds(localPoint2.x, localPoint2.y, localPoint2.x, localPoint2.y);
        this.anchor.set(localPoint2.x, localPoint2.y);
        this.hitKind = 7;
        this.needsRecalc = false;
        return false;
    }

    void moveBy(CellEditHandler paramHandler, int paramInt1, int paramInt2) { moveInternal(paramHandler, paramInt1, paramInt2); }

    static final GRObject create(short paramShort, Sheet paramLayer) {
        GRObject localGRObject = null;
        try {
            switch (paramShort) {
            case 1:
                localGRObject = new ShadowShape(paramLayer); break;
            case 11:
            case 102:
                localGRObject = new CheckBoxCell(paramLayer); break;
            case 2:
                localGRObject = new LineObject(paramLayer); break;
            case 3:
                localGRObject = new DrawingObject(paramLayer); break;
            case 8:
                localGRObject = new ImageObject(paramLayer); break;
            case 101:
                localGRObject = new ComboBoxCell(paramLayer); break;
            case 4:
                localGRObject = new ShapeObject(paramLayer); break;
            case 5:
                localGRObject = new GRChart(paramLayer); break;
            case 7:
                localGRObject = new LabelObject(paramLayer); break;
            case 9:
                localGRObject = new PolylineObject(paramLayer);
            }
        } catch (Throwable localThrowable) {
            localThrowable.printStackTrace();
        }

        return localGRObject;
    }

    boolean selectAt(CellEditHandler paramHandler, int paramInt1, int paramInt2) {
        this.flagged = false;
        moveAndRefresh(paramHandler, paramInt1, paramInt2);
        if ((paramInt1 | paramInt2) != 0) {
            paramHandler.getSelection().selectOnly(this);
            onSelect(paramHandler);
        } else {
            this.owner.objects.remove(this);
        }
        return true;
    }

    Widget getWidget(GridView paramGridView) { return paramGridView.newEventArgs(); }

    public void deleteItem(int paramInt) throws CellException {
        throw new CellException((short) 37);
    }

    abstract void renderFill(GridPainter paramGridPainter, ObjectView paramView, int paramInt1, int paramInt2, Rect paramRect);

    void onSelect(CellEditHandler paramHandler) {
    }

    void clearState()
    {
    }

    public final short getArrowLength() throws CellException { return requireArrow().getStartAngleIndex(); }

    public final short getArrowStyle() throws CellException
    {
        return requireArrow().getType();
    }

    public final short getArrowWidth() throws CellException { return requireArrow().getEndAngleIndex(); }

    public ColorStyle getBrush() {
        return null;
    }

    public int getCellCol() throws CellException {
        throw new CellException((short) 37);
    }

    public int getCellRow() throws CellException {
        throw new CellException((short) 37);
    }

    public short getCellType() throws CellException {
        throw new CellException((short) 37);
    }

    Connector requireArrow() throws CellException {
        throw new CellException((short) 37);
    }

    private ColorStyle requireBrush() throws CellException {
        ColorStyle localColorStyle = getBrush();
        if (localColorStyle == null) {
            throw new CellException((short) 37);
        }
        return localColorStyle;
    }

    private LineStyle requirePen() throws CellException {
        LineStyle localLineStyle = getPen();
        if (localLineStyle == null) {
            throw new CellException((short) 37);
        }
        return localLineStyle;
    }

    int getHandleCount() {
        return 9;
    }

    void computeBounds(TextRenderer paramTextRenderer, Rect paramRect) {
        paramRect.bottom = (paramRect.right = paramRect.top = paramRect.left = 0);
    }

    Rect getBounds(TextRenderer paramTextRenderer, int paramInt1, int paramInt2) { return null; }

    public CellPainter getFormula(int paramInt) {
        return null;
    }

    public ExpressionHost getFormulaContainer(int paramInt) {
        return null;
    }

    public int getFormulaCount() {
        return 0;
    }

    public final int getID() {
        return this.objectId;
    }

    public byte[] getImage() throws CellException {
        throw new CellException((short) 37);
    }

    public String getImageFileName() throws CellException {
        throw new CellException((short) 37);
    }

    public String getImageURL() throws CellException {
        throw new CellException((short) 37);
    }

    public String getItem(int paramInt) throws CellException {
        throw new CellException((short) 37);
    }

    public int getItemCount() throws CellException {
        throw new CellException((short) 37);
    }

    public String getItems() throws CellException {
        throw new CellException((short) 37);
    }

    void handlePosition(CellEditHandler paramHandler, int paramInt1, int paramInt2, int paramInt3, Rect paramRect) {
        Point2 localPoint2 = new Point2(0, 0);
        int i = paramInt1 - 1;
        int j = paramInt1 / 2;
        int k = paramInt2 - 1;
        int m = paramInt2 / 2;
        switch (paramInt3) {
        case 4:
            localPoint2.x = i;
            localPoint2.y = m; break;
        case 5:
            localPoint2.y = k; break;
        case 6:
            localPoint2.x = j;
            localPoint2.y = k; break;
        case 1:
            localPoint2.x = j; break;
        case 2:
            localPoint2.x = i; break;
        case 3:
            localPoint2.y = m; break;
        case 7:
            localPoint2.x = i;
            localPoint2.y = k;
        }

        paramRect.setBounds(localPoint2.x - 2, localPoint2.y - 2, localPoint2.x + 3, localPoint2.y + 3);
    }

    int handleCount(CellEditHandler paramHandler) {
        return 8;
    }

    short handleOrder(CellEditHandler paramHandler, int paramInt) {
        return HANDLE_ORDER[paramInt];
    }

    final void addHandleRegion(CellEditHandler paramHandler, Region paramRegion, int paramInt1, int paramInt2) {
        int i = handleCount(paramHandler);
        if (i != 0) {
            Rect localRect = new Rect();
            handlePosition(paramHandler, paramInt1, paramInt2, 0, localRect);
            paramRegion.setRect(localRect);
            while (--i > 0) {
                handlePosition(paramHandler, paramInt1, paramInt2, i, localRect);
                paramRegion.addRect(localRect);
            }
        }
    }

    public final int getLineColor() throws CellException {
        acquireLock();
        try {
            return colorOf(requirePen().getColor());
        } finally {
            releaseLock();
        }
    }

    public final short getLineStyle() throws CellException {
        return (short) requirePen().getStyle();
    }

    public final int getLineWeight() throws CellException { return requirePen().getWeight(); }

    final void acquireLock()
    {
        this.owner.book.flushFormat();
    }

    public final String getName() {
        return this.name;
    }

    // hitKind 0-7 and 9 move single edges or corners to the drag point; any other kind moves the whole rectangle
    final boolean moveRect(CellEditHandler paramHandler, boolean paramBoolean, Rect paramRect, int paramInt1, int paramInt2)
    {
        boolean bool = false;
        Rect localRect1 = new Rect();
        paramHandler.getGridPainter().cellRangeToRect(0, (short) 0, 0, (short) 0, 1000000, (short) 256, 32767, (short) 1024, localRect1);
        Rect localRect2 = new Rect();
        paramHandler.getGridPainter().toRect(this.m_pos, localRect2);
        this.dragPoint.x = (this.anchor.x + paramInt1);
        this.dragPoint.y = (this.anchor.y + paramInt2);
        if (this.dragPoint.x < localRect1.left) {
            this.dragPoint.x = localRect1.left;
        } else if (this.dragPoint.x > localRect1.right) {
            this.dragPoint.x = localRect1.right;
        }
        if (this.dragPoint.y < localRect1.top) {
            this.dragPoint.y = localRect1.top;
        } else if (this.dragPoint.y > localRect1.bottom) {
            this.dragPoint.y = localRect1.bottom;
        }
        Point2 localPoint2 = new Point2(this.dragPoint.x, this.dragPoint.y);
        if (paramBoolean) {
            paramHandler.getGridPainter().snapToGrid(localPoint2);
        }
        paramRect.copy(this.baseRect);
        if ((paramInt1 | paramInt2) != 0) {
            switch (this.hitKind) {
            case 0:
                localRect2.left = localPoint2.x;
                localRect2.top = localPoint2.y; break;
            case 1:
                localRect2.top = localPoint2.y; break;
            case 2:
                localRect2.right = localPoint2.x;
                localRect2.top = localPoint2.y; break;
            case 3:
                localRect2.left = localPoint2.x; break;
            case 4:
                localRect2.right = localPoint2.x; break;
            case 5:
                localRect2.left = localPoint2.x;
                localRect2.bottom = localPoint2.y; break;
            case 6:
                localRect2.bottom = localPoint2.y; break;
            case 7:
                localRect2.right = localPoint2.x;
                localRect2.bottom = localPoint2.y; break;
            case 9:
                if (localPoint2.x < localRect2.left) {
                    localRect2.left = localPoint2.x;
                } else if (localPoint2.x > localRect2.right) {
                    localRect2.right = localPoint2.x;
                }
                if (localPoint2.y < localRect2.top) {
                    localRect2.top = localPoint2.y;
                } else if (localPoint2.y > localRect2.bottom) {
                    localRect2.bottom = localPoint2.y;
                }
                break;
            default:
                if (this.baseRect.left + paramInt1 < localRect1.left) {
                    paramInt1 = localRect1.left - this.baseRect.left;
                } else if (this.baseRect.right + paramInt1 > localRect1.right) {
                    paramInt1 = localRect1.right - this.baseRect.right;
                }
                if (this.baseRect.top + paramInt2 < localRect1.top) {
                    paramInt2 = localRect1.top - this.baseRect.top;
                } else if (this.baseRect.bottom + paramInt2 > localRect1.bottom) {
                    paramInt2 = localRect1.bottom - this.baseRect.bottom;
                }
                Point2 localPoint21 = new Point2(this.baseRect.left + paramInt1, this.baseRect.top + paramInt2);
                if (paramBoolean) {
                    paramHandler.getGridPainter().snapToGrid(localPoint21);
                }
                localRect2.left = localPoint21.x;
                localRect2.right = (localPoint21.x + this.baseRect.getWidth());
                localRect2.top = localPoint21.y;
                localRect2.bottom = (localPoint21.y + this.baseRect.getHeight());
            }
            paramRect.copy(localRect2);
            bool = true;
        }
        return bool;
    }

    public final GRObject getNextObject() {
        acquireLock();
        GRObject localGRObject;
        for (localGRObject = this.nextObj; (localGRObject != null) && (localGRObject.m_bDeleted); localGRObject = localGRObject.nextObj) {
        }

        releaseLock();
        return localGRObject;
    }

    final ObjectView attachViewAt(GridPainter paramPainter, int paramInt1, int paramInt2, int paramInt3, int paramInt4) { return new ObjectView(paramPainter, this, paramInt1, paramInt2, paramInt3, paramInt4); }

    short kindAt(CellEditHandler paramHandler, int paramInt)
    {
        return this.hitPart;
    }

    public final short getPattern() throws CellException
    {
        return (short) requireBrush().getStyle();
    }

    public final int getPatternBG() throws CellException {
        acquireLock();
        try {
            return colorOf(requireBrush().getPatternColor());
        } finally {
            releaseLock();
        }
    }

    public final int getPatternFG() throws CellException {
        acquireLock();
        try {
            return colorOf(requireBrush().getFillColor());
        } finally {
            releaseLock();
        }
    }

    public LineStyle getPen() {
        return null;
    }

    public GRObjectPos getPos() {
        acquireLock();
        try {
            return this.m_pos.toPosition();
        } finally {
            releaseLock();
        }
    }

    public String getText() throws CellException {
        throw new CellException((short) 37);
    }

    public abstract short getType();

    public int getValue() throws CellException {
        throw new CellException((short) 37);
    }

    void getDefaultSize(GridPainter paramPainter, Rect paramRect1, Rect paramRect2) {
        paramRect2.copy(paramRect1);
        paramRect2.inflate(paramPainter.scaleX * 3, paramPainter.scaleY * 3);
    }

    final boolean isNearEdge(int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean) {
        boolean bool = false;
        int i = (paramInt1 >= -3) && (paramInt1 < paramInt3 + 3) ? 1 : 0;
        int j = (paramInt2 >= -3) && (paramInt2 < paramInt4 + 3) ? 1 : 0;
        if (paramBoolean) {
            if ((i != 0) && (((paramInt2 >= -3) && (paramInt2 <= 3)) || ((paramInt2 >= paramInt4 - 3) && (paramInt2 <= paramInt4 + 3))))
            {
                bool = true;
            }
            else if ((j != 0) && (((paramInt1 >= -3) && (paramInt1 <= 3)) || ((paramInt1 >= paramInt3 - 3) && (paramInt1 <= paramInt3 + 3))))
            {
                bool = true;
            }
        } else {
            bool = (i != 0) & (j != 0);
        }
        return bool;
    }

    boolean hitTestBrush(CellEditHandler paramHandler, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, GridCell paramGridCell) {
        this.hitKind = 8;
        return ((paramBoolean) && (hitTestHandle(paramHandler, paramInt1, paramInt2, paramInt3, paramInt4, paramGridCell))) || ((paramInt3 >= 0) && (paramInt3 < paramInt1) && (paramInt4 >= 0) && (paramInt4 < paramInt2));
    }

    final boolean hitTestHandle(CellEditHandler paramHandler, int paramInt1, int paramInt2, int paramInt3, int paramInt4, GridCell paramGridCell) {
        int i = handleCount(paramHandler);
        Rect localRect = new Rect();
        for (this.hitPart = 0; this.hitPart < i; this.hitPart += 1) {
            handlePosition(paramHandler, paramInt1, paramInt2, this.hitPart, localRect);
            localRect.inflate(1, 1);
            if (localRect.hasPoint(paramInt3, paramInt4)) {
                if (paramGridCell != null) {
                    paramGridCell.setIndex(handleOrder(paramHandler, this.hitPart));
                }
                this.hitKind = kindAt(paramHandler, this.hitPart);
                return true;
            }
        }
        return false;
    }

    // With paramBoolean, tests closeness to the ellipse outline; otherwise tests whether the point lies inside it
    static final boolean isInsideEllipse(int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean)
    {
        double d1 = paramInt1 / 2.0D; double d2 = paramInt2 / 2.0D;
        double d3 = paramInt3 - d1; double d4 = d2 - paramInt4;
        double d5 = Math.atan2(d1 * d4, d2 * d3);
        double d6 = (int)(d1 * Math.cos(d5));
        double d7 = (int)(d2 * Math.sin(d5));
        return paramBoolean ? (Math.abs(d6 - d3) <= 3.0D) && (Math.abs(d7 - d4) <= 3.0D) : d6 * d6 + d7 * d7 >= d3 * d3 + d4 * d4;
    }

    private final int colorOf(int paramInt) {
        return this.owner.book.getPalette().getColor(paramInt);
    }

    public void insertItem(int paramInt, String paramString) throws CellException {
        throw new CellException((short) 37);
    }

    void drawNormalized(CellEditHandler paramHandler, TextRenderer paramTextRenderer, int paramInt1, int paramInt2) {
        int i = 0; int j = 0;
        if (paramInt1 < 0) {
            i = paramInt1;
            paramInt1 = -paramInt1;
        }
        if (paramInt2 < 0) {
            j = paramInt2;
            paramInt2 = -paramInt2;
        }
        paramTextRenderer.drawBatched(i, j, paramInt1, paramInt2);
    }

    final boolean isControl() {
        switch (getType()) {
        case 5: case 7: case 101: case 102: return true;
        default: return false;
        }
    }

    final boolean isFlagged() {
        return this.flagged;
    }

    protected final boolean isExcel97(RecordReader paramStream) {
        return (paramStream.wide) && (paramStream.biffVersion == 11);
    }

    boolean isExportable()
    {
        return true;
    }

    protected final boolean isVts(RecordReader paramStream) {
        return (isCurVer(paramStream)) || (paramStream.biffVersion == 5) || (paramStream.biffVersion == 12);
    }

    protected final boolean isCurVer(RecordReader paramStream) {
        return (paramStream.wide) && (paramStream.biffVersion == 13);
    }

    public final boolean isLineAuto() throws CellException { return requirePen().isAuto(); }

    final boolean needsRefresh(CellEditHandler paramHandler) {
        return false;
    }

    public static final boolean isValidObjectType(short paramShort) {
        switch (paramShort) {
        case 1: case 2: case 3: case 4: case 5: case 7: case 8: case 9: case 101: case 102: return true;
        default: return false;
        }
    }

    public final boolean isVisible()
    {
        return this.visible;
    }

    void setRectAt(CellEditHandler paramHandler, Rect paramRect, int paramInt1, int paramInt2) {
        this.moving = false;
        if (paramHandler.isFocused())
            paramHandler.getSelection().addObject(this);
        else {
            paramHandler.getSelection().selectOnly(this);
        }
        this.baseRect.copy(paramRect);
        Rect localRect = this.baseRect;
        localRect.right -= 1;
        localRect = this.baseRect;
        localRect.bottom -= 1;
        this.anchor.set(paramInt1, paramInt2);
        this.needsRecalc = false;
    }

    final void moveInternal(CellEditHandler paramHandler, int paramInt1, int paramInt2) {
        refreshOverlay(paramHandler);
        this.needsRecalc = moveRect(paramHandler, needsRefresh(paramHandler), this.rect, paramInt1, paramInt2);
        refreshOverlay(paramHandler);
        if (!isDrawable(paramHandler)) {
            updateBounds(paramHandler, this.rect);
        }
    }

    void moveAndRefresh(CellEditHandler paramHandler, int paramInt1, int paramInt2) {
        moveInternal(paramHandler, paramInt1, paramInt2);
        if (this.needsRecalc) {
            refreshOverlay(paramHandler);
            this.needsRecalc = false;
            updateBounds(paramHandler, this.rect);
        }
    }

    void updateBounds(CellEditHandler paramHandler, Rect paramRect) {
        int i = paramRect.left; int j = paramRect.getWidth();
        int k = paramRect.top; int m = paramRect.getHeight();
        if (j < 0) {
            i += j;
            j = -j;
        }
        if (m < 0) {
            k += m;
            m = -m;
        }
        if (getType() == 101)
            if (this.posList != null) {
                if (this.posList.component != null) {
                    m = this.posList.component.getPreferredSize().height;
                }
            }
        update(true);
        paramHandler.getGridPainter().setObjectBounds(this.m_pos, i, k, i + j, k + m);
        update(true);
    }

    void offsetBy(int paramInt1, int paramInt2)
    {
        this.rect.offset(paramInt1, paramInt2);
    }

    // Returns 0 when paramInt2 lies outside the edge's vertical span, else 1 or 2 for the side of the edge the point is on
    static final short sideOf(Point2 paramPoint1, Point2 paramPoint2, int paramInt1, int paramInt2, boolean paramBoolean) {
        if (paramPoint1.y < paramPoint2.y) {
            if ((paramInt2 < paramPoint1.y) || (paramInt2 > paramPoint2.y - (paramBoolean ? 1 : 0)))
                return 0;
        }
        else if ((paramInt2 > paramPoint1.y) || (paramInt2 < paramPoint2.y + (paramBoolean ? 1 : 0)))
            return 0;
        return (short)(paramInt1 >= (int)(paramPoint1.x + (double)(paramInt2 - paramPoint1.y) / (paramPoint2.y - paramPoint1.y) * (paramPoint2.x - paramPoint1.x)) ? 2 : 1);
    }

    public static final boolean pointOnLine(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
        return DoubleCodec.isOnLine(paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, 3);
    }

    int read(BiffSheetReader paramReader) throws IOException {
        DrawingParser.dump(paramReader, "Object");
        this.objectId = paramReader.readUShort();
        int i = paramReader.readUShort();
        if ((isExcel97(paramReader)) && (paramReader.inObjectRecord)) {
            this.autoSize = ((i & 0x1) != 0);
            this.persisted = ((i & 0x10) != 0);
            this.m_pos.setAll(paramReader.blockCount, paramReader.shortCount, paramReader.sheetIndex, paramReader.fileFlags, paramReader.formulaOffset, paramReader.sheetType, paramReader.byteCount, paramReader.sheetCount);
            return 0;
        }
        this.locked = ((i & 0x1) != 0);
        this.printable = ((i & 0x2) != 0);
        this.movable = ((i & 0x4) != 0);
        this.autoSize = ((i & 0x10) != 0);
        this.flipped = ((i & 0x80) != 0);
        this.hasPattern = ((i & 0x100) != 0);
        this.visible = ((i & 0x200) != 0);
        this.persisted = ((i & 0x400) != 0);

        int j = paramReader.readUShort();
        short s1 = paramReader.readShort();
        int k = paramReader.readUShort();
        short s2 = paramReader.readShort();
        int m = paramReader.readUShort();
        short s3 = paramReader.readShort();
        int n = paramReader.readUShort();
        short s4 = paramReader.readShort();
        this.m_pos.setAll(k, s2, j, s1, n, s4, m, s3);
        int i1 = paramReader.readUShort();
        paramReader.skip(6);
        return i1;
    }

    protected final void readBrush(BiffSheetReader paramReader, ColorStyle paramColorStyle) throws IOException {
        if ((isExcel97(paramReader)) && (paramReader.inObjectRecord))
            paramReader.readBrushData(paramColorStyle);
        else {
            int i = paramReader.readByte();
            paramColorStyle.setPatternColor((i >= 8) && (i <= 63) ? i : 0);
            i = paramReader.readByte();
            paramColorStyle.setFillColor((i >= 8) && (i <= 63) ? i : 1);
            paramColorStyle.setStyle(paramReader.readByte());
            paramColorStyle.setAuto((paramReader.readByte() & 0x1) != 0);
            if (!isCurVer(paramReader))
                paramColorStyle.swapColors();
        }
    }

    protected final void readPen(BiffSheetReader paramReader, LineStyle paramPen) throws IOException {
        if ((isExcel97(paramReader)) && (paramReader.inObjectRecord))
            paramReader.readPenData(paramPen);
        else {
            int i = paramReader.readByte();
            paramPen.setColor((i >= 8) && (i <= 63) ? i : 0);
            if (isCurVer(paramReader)) {
                paramPen.setStyle(paramReader.readByte());
                paramPen.setWeight(paramReader.readShort());
            }
            else {
                i = paramReader.readByte();
                if (((i < 0) || (i > 8)) && (i != 255))
                    i = 0;
                switch (i)
                {
                case 0:
                    paramPen.setStyle(1);
                    break;
                case 1:
                    paramPen.setStyle(4);
                    break;
                case 2:
                    paramPen.setStyle(3);
                    break;
                case 3:
                    paramPen.setStyle(5);
                    break;
                case 4:
                    paramPen.setStyle(9);
                    break;
                case 5:
                case 0xFF:
                    paramPen.setStyle(255);
                    break;
                case 6:
                    paramPen.setStyle(6);
                    break;
                case 7:
                    paramPen.setStyle(7);
                    break;
                case 8:
                    paramPen.setStyle(8);
                }

                i = paramReader.readByte();
                switch (i)
                {
                case 0:
                    paramPen.setWeight(0);
                    break;
                case 1:
                    paramPen.setWeight(20);
                    break;
                case 2:
                    paramPen.setWeight(40);
                    break;
                case 3:
                    paramPen.setWeight(60);
                }

            }

            paramPen.setAuto((paramReader.readByte() & 0x1) != 0);
        }
    }

    void skipExtra(BiffSheetReader paramReader) throws IOException {
        paramReader.skipRecord();
    }

    void skipTrailer(BiffSheetReader paramReader) throws IOException {
        paramReader.skipRecord();
    }

    void skipPadding(BiffSheetReader paramReader) throws IOException {
        paramReader.skipRecord();
    }

    public final void readName(BiffSheetReader paramReader) throws IOException {
        if (paramReader.biffVersion == 12)
            setName(readObjString(paramReader, paramReader.readUShort()));
        else
            setName(paramReader.readString());
    }

    protected final String readObjString(BiffSheetReader paramReader, int paramInt) throws IOException {
        boolean bool = paramReader.wide;
        paramReader.wide = false;
        Object localObject = null;
        try {
            localObject = paramReader.readString(paramInt);
        } finally {
            paramReader.wide = bool;
        }

        return (String)localObject;
    }

    public void recalc() throws CellException
    {
    }

    final void releaseLock() {
        this.owner.book.endFormat();
    }

    final void removeView(ObjectView paramView) {
        if ((this.posList != null) && (paramView != null)) {
            ObjectView localPrevious = null;
            ObjectView localView;
            for (localView = this.posList; (localView != null) && (localView != paramView); localView = localView.nextView) {
                localPrevious = localView;
            }

            if (localPrevious != null) {
                localPrevious.nextView = paramView.nextView;
            }
            else if (localView != null)
                this.posList = localView.nextView;
        }
    }

    final void endPaint(TextRenderer paramTextRenderer)
    {
        paramTextRenderer.endBatch();
        paramTextRenderer.endPaint();
    }

    public final void setArrowLength(short paramShort) throws CellException {
        acquireLock();
        try {
            if ((paramShort < 0) || (paramShort > 2)) {
                throw new CellException((short) 2);
            }
            requireArrow().setStartAngleIndex(paramShort);
            update(true);
        } finally {
            releaseLock();
        }
    }

    public final void setArrowStyle(short paramShort) throws CellException {
        acquireLock();
        try {
            if ((paramShort < 0) || (paramShort > 5)) {
                throw new CellException((short) 2);
            }
            requireArrow().setType(paramShort);
            update(true);
        } finally {
            releaseLock();
        }
    }

    public final void setArrowWidth(short paramShort) throws CellException {
        acquireLock();
        try {
            if ((paramShort < 0) || (paramShort > 2)) {
                throw new CellException((short) 2);
            }
            requireArrow().setEndAngleIndex(paramShort);
            update(true);
        } finally {
            releaseLock();
        }
    }

    public void setCell(short paramShort, int paramInt1, int paramInt2) throws CellException {
        throw new CellException((short) 37);
    }

    public void setCellCol(int paramInt) throws CellException {
        throw new CellException((short) 37);
    }

    public void setCellRow(int paramInt) throws CellException {
        throw new CellException((short) 37);
    }

    public void setCellType(short paramShort) throws CellException {
        throw new CellException((short) 37);
    }

    public void setOrg()
    {
    }

    void resetState()
    {
    }

    final void releaseFormulas() {
        for (int i = getFormulaCount(); i-- > 0; ) {
            getFormula(i).flush();
        }
    }

    public void setImage(byte[] paramArrayOfByte) throws CellException {
        throw new CellException((short) 37);
    }

    public void setImageFileName(String paramString) throws CellException {
        throw new CellException((short) 37);
    }

    public void setImageURL(String paramString) throws CellException {
        throw new CellException((short) 37);
    }

    public void setItem(int paramInt, String paramString) throws CellException {
        throw new CellException((short) 37);
    }

    public void setItems(String paramString) throws CellException {
        throw new CellException((short) 37);
    }

    public final void setLineAuto(boolean paramBoolean) throws CellException {
        acquireLock();
        try {
            requirePen().setAuto(paramBoolean);
            update();
        } finally {
            releaseLock();
        }
    }

    public final void setLineColor(int paramInt) throws CellException {
        acquireLock();
        try {
            requirePen().setColor(mapColor(paramInt, 0));
            update();
        } finally {
            releaseLock();
        }
    }

    public final void setLineStyle(short paramShort) throws CellException {
        acquireLock();
        try {
            if ((paramShort < 0) || ((paramShort > 9) && (paramShort != 255))) {
                throw new CellException((short) 2);
            }
            requirePen().setStyle(paramShort);
            update();
        } finally {
            releaseLock();
        }
    }

    public final void setLineWeight(int paramInt) throws CellException {
        acquireLock();
        try {
            if (paramInt < 0) {
                throw new CellException((short) 2);
            }
            requirePen().setWeight(paramInt);
            update(true);
        } finally {
            releaseLock();
        }
    }

    public final void setName(String paramString) {
        acquireLock();
        try {
            this.name = paramString;
        } finally {
            releaseLock();
        }
    }

    public final void setPattern(short paramShort) throws CellException {
        acquireLock();
        try {
            requireBrush().setStyle(paramShort);
            update();
        } finally {
            releaseLock();
        }
    }

    public final void setPatternBG(int paramInt) throws CellException {
        acquireLock();
        try {
            requireBrush().setPatternColor(mapColor(paramInt, 0));
            update();
        } finally {
            releaseLock();
        }
    }

    public final void setPatternFG(int paramInt) throws CellException {
        acquireLock();
        try {
            requireBrush().setFillColor(mapColor(paramInt, 1));
            update();
        } finally {
            releaseLock();
        }
    }

    public void setPoints(Point[] paramArrayOfPoint, boolean paramBoolean) throws CellException {
        throw new CellException((short) 37);
    }

    public void setPos(double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4) throws CellException {
        acquireLock();
        try {
            update(true);
            this.m_pos.setBounds(paramDouble1, paramDouble2, paramDouble3, paramDouble4);
            update(true);
        } finally {
            releaseLock();
        }
    }

    public void setText(String paramString) throws CellException {
        throw new CellException((short) 37);
    }

    public void setValue(int paramInt) throws CellException {
        throw new CellException((short) 37);
    }

    public final void setVisible(boolean paramBoolean) {
        acquireLock();
        try {
            if (this.visible != paramBoolean) {
                update(true);
                this.visible = paramBoolean;
                update(true);
            }
        } finally {
            releaseLock();
        }
    }

    final void applyClip(CellEditHandler paramHandler, TextRenderer paramTextRenderer) {
        paramTextRenderer.beginDraw();

        if (this.moving) {
            paramTextRenderer.setFillColor(1);
            paramTextRenderer.setDefaultLine();
        } else {
            paramTextRenderer.clearShapeStyle();
            paramTextRenderer.setLineColor(0);
        }
        paramTextRenderer.resetBatch();

        int i = paramHandler.getGridPainter().colAxis.startPos + 1;
        int j = paramHandler.getGridPainter().rowAxis.startPos + 1;
        int k = paramHandler.getGridPainter().colAxis.tailEnd;
        int m = (k < paramHandler.getGridPainter().colAxis.wrapLimit) ? k : paramHandler.getGridPainter().colAxis.wrapLimit;
        int n = paramHandler.getGridPainter().rowAxis.tailEnd;
        int i1 = n < paramHandler.getGridPainter().rowAxis.wrapLimit ? n : paramHandler.getGridPainter().rowAxis.wrapLimit;

        paramTextRenderer.setBounds(i, j, m, i1);
    }

    public final void update() {
        update(false);
    }

    public final void update(boolean paramBoolean) {
        this.owner.notifyObject(this, paramBoolean, false);
    }

    final void registerObject() {
        if (this.posList != null) {
            if (pendingUpdates == null)
                pendingUpdates = new Vector();
            pendingUpdates.addElement(this);
            this.posList.owner.host.invalidatePeer();
        }
    }

    protected void setText() { update(); }

    public static final void updateObjs() {
        if ((pendingUpdates != null) && (pendingUpdates.size() > 0))
            while (pendingUpdates.size() > 0) {
                ((GRObject)pendingUpdates.elementAt(0)).setText();
                pendingUpdates.removeElementAt(0);
            }
    }

    boolean isDrawable(CellEditHandler paramHandler) {
        return this.moving ? !isControl() : paramHandler.getView().isSaved();

    }

    final boolean isNeither(boolean paramBoolean1, boolean paramBoolean2)
    {
        return (!paramBoolean1) && (!paramBoolean2);
    }

    private static Vector pendingUpdates = null;

    protected boolean writeHeader(DataWriter paramWriter) throws IOException {
        if ((!isVts(paramWriter)) && (!isExportable()))
            return false;
        short s = 0;
        paramWriter.writeHeader((short) (isVts(paramWriter) ? 32496 : 93));
        paramWriter.writeInt(paramWriter.writeCount);

        paramWriter.writeShort(getType());

        paramWriter.writeShort((short) this.objectId);
        s = (short) ((this.locked ? 1 : 0) | (this.printable ? 2 : 0) | (this.movable ? 4 : 0) | (this.autoSize ? 16 : 0) | (this.flipped ? 128 : 0) | (this.hasPattern ? 256 : 0) | (this.visible ? 512 : 0) | (this.persisted ? 1024 : 0));

        paramWriter.writeShort(s);
        paramWriter.writeShort((short)this.m_pos.col1);
        paramWriter.writeShort(this.m_pos.left);
        paramWriter.writeShort((short)this.m_pos.row1);
        paramWriter.writeShort(this.m_pos.top);
        paramWriter.writeShort((short)this.m_pos.col2);
        paramWriter.writeShort(this.m_pos.right);
        paramWriter.writeShort((short)this.m_pos.row2);
        paramWriter.writeShort(this.m_pos.bottom);
        paramWriter.writeShort((short)0);
        paramWriter.writeShort((short)0);
        paramWriter.writeShort((short)0);
        paramWriter.writeShort((short)0);
        return true;
    }

    protected final void writeBrush(DataWriter paramWriter, ColorStyle paramColorStyle) throws IOException {
        byte b1 = (byte)paramWriter.clampIndex(paramColorStyle.getFillColor(), 65);
        byte b2 = (byte)paramWriter.clampIndex(paramColorStyle.getPatternColor(), 64);

        if ((!isCurVer(paramWriter)) && (paramColorStyle.isColored())) {
            byte b3 = b1;
            b1 = b2;
            b2 = b3;
        }

        paramWriter.writeByte(b2);
        paramWriter.writeByte(b1);
        byte i = (byte)paramColorStyle.getStyle();
        if ((!isCurVer(paramWriter)) && (i > 18)) {
            i = 1;
        }
        paramWriter.writeByte(i);
        paramWriter.writeByte((byte)(paramColorStyle.isAuto() ? 1 : 0));
    }

    protected final void writePen(DataWriter paramWriter, LineStyle paramPen) throws IOException {
        paramWriter.writeByte((byte)paramWriter.clampIndex(paramPen.getColor(), 64));
        if (isCurVer(paramWriter)) {
            paramWriter.writeByte((byte)paramPen.getStyle());
            paramWriter.writeShort((short)paramPen.getWeight());
        } else {
            switch (paramPen.getStyle()) { case 255:
                paramWriter.writeByte((byte)-1); break;
            case 4:
                paramWriter.writeByte((byte)1); break;
            case 5:
                paramWriter.writeByte((byte)3); break;
            case 9:
                paramWriter.writeByte((byte)4); break;
            case 6:
                paramWriter.writeByte((byte)6); break;
            case 7:
                paramWriter.writeByte((byte)7); break;
            case 8:
                paramWriter.writeByte((byte)8); break;
            case 3:
            case 2:
                paramWriter.writeByte((byte)2); break;
            case 1:
                paramWriter.writeByte((byte)0); break;
            default:
                paramWriter.writeByte((byte)0);
            }

            int i = (int)(paramPen.getWeight() / 20.0D + 0.5D);
            if (i < 1)
                paramWriter.writeByte((byte)0);
            else if (i < 2)
                paramWriter.writeByte((byte)1);
            else if (i < 3)
                paramWriter.writeByte((byte)2);
            else {
                paramWriter.writeByte((byte)3);
            }
        }
        paramWriter.writeByte((byte)(paramPen.isAuto() ? 1 : 0));
    }

    public final boolean writeObj(DataWriter paramWriter) throws IOException {
        if (!writeHeader(paramWriter)) {
            return false;
        }
        paramWriter.flushRecord();

        if ((isVts(paramWriter)) && (this.name != null) && (this.name.length() > 0)) {
            paramWriter.writeHeader((short) 32497);
            if (paramWriter.biffVersion == 12) {
                paramWriter.writeShort((short)this.name.length());
                writeObjString(paramWriter, this.name, this.name.length());
            } else {
                paramWriter.writeString(this.name);
            }
            paramWriter.flushRecord();
        }
        return true;
    }

    protected final void writeObjString(DataWriter paramWriter, String paramString, int paramInt) throws IOException {
        boolean bool = paramWriter.wide;
        paramWriter.wide = false;
        try {
            paramWriter.writeChars(paramString.toCharArray(), paramInt);
        } finally {
            paramWriter.wide = bool;
        }
    }
}
