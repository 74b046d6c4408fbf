/*
 * Lays out, draws and hit-tests one chart axis: its line, tick marks, gridlines, tick labels and
 * title. attach binds the element and its scale, and refresh reads orientation, value or category
 * kind and visibility from them. layout sizes the label boxes and child groups, and drawBorders
 * fixes the axis line in bounds. drawSeries then places everything, after which hitTest paints or
 * tests and collect merges the boxes, so this call order matters.
 */
package chart;

import app.draw.Box;
import app.draw.Region;
import app.draw.TextRenderer;
import app.draw.TextWrapper;
import app.model.DoubleList;
import app.model.FormulaTokenizer;
import app.model.NodeArray;

class CellWriterBase extends NodeArray implements Paintable {
  ChartElement plot;
  FormattedCell series;

  private PlotLayout plotLayout;
  private ChartLayout chartLayout;
  /**
   * Axis line endpoints; with horizontal set, positions run over y1..y2, otherwise over x1..x2,
   * and extent() measures that span.
   */
  Rect bounds;
  /**
   * Label step from the scale's measure: only every spacing-th category gets a label.
   */
  int spacing;
  boolean drawn;
  boolean horizontal;
  /**
   * Set by isOuterSeries; moves labels and titles to the other side of their tick rectangles.
   */
  boolean flipped;
  /**
   * For category axes, labels are centered between tick positions rather than on them.
   */
  boolean reversed;

  private boolean valueAxis;
  private Box totalBox;
  /**
   * shadow holds major tick rectangles and valueLabel minor ones; leftEdge holds major gridlines
   * and rightEdge minor ones, all sized in layout and placed in drawLabels or drawValueLabels.
   */
  private SeriesGroup valueLabel;
  private SeriesGroup leftEdge;
  private SeriesGroup rightEdge;
  private SeriesGroup shadow;

  CellWriterBase(ChartLayout layout, PlotLayout plotArea) {
    chartLayout = layout;
    plotLayout = plotArea;
    bounds = new Rect();
    totalBox = new Box();
    shadow = new SeriesGroup(this);
    valueLabel = new SeriesGroup(this);
    leftEdge = new SeriesGroup((short)6, false, true);
    rightEdge = new SeriesGroup((short)7, false, true);
  }

  // Merge this series' labels into the given bounds (union)
  final void collect(Box acc) {
    if (!drawn) {
      return;
    }
    int i = count;
    while (i-- > 0) {
      acc.unionWith((Box)(i < count ? items[i] : null));
    }
    if (plot.hasFontName()) {
      acc.unionWith(totalBox);
    }
  }

  // Decides on which side of the axis line the labels are placed
  private boolean isOuterSeries() {
    // Primary and secondary axes each flip according to the other's needsRefresh state; any other
    // axis uses the inverse of the primary's state.
    if (this == plotLayout.primaryAxis) {
      return plotLayout.secondaryAxis.series.needsRefresh();
    }
    if (this == plotLayout.secondaryAxis) {
      return plotLayout.primaryAxis.series.needsRefresh();
    }
    return !plotLayout.primaryAxis.series.needsRefresh();
  }

  // Draws the axis, or hit-tests it when no renderer is given
  final void hitTest(TextRenderer renderer, DrawState drawState) {
    if (!drawn) {
      return;
    }
    // A hit on a tick label takes precedence over the title, ticks and line; when drawing,
    // hitChildren paints the labels and reports no hit.
    if (hitChildren(renderer, drawState)) {
      drawState.setPendingSeries(this);
      return;
    }
    if (plot.hasFontName()) {
      if (renderer == null) {
        if (totalBox.containsPoint(drawState.originX, drawState.originY)) {
          drawState.setPendingSeries(this);
          return;
        }
      }
      else {
        FormulaTokenizer name = plot.writeFontName(chartLayout.getTextBuffer());
        chartLayout.drawText(renderer, name, totalBox);
      }
    }
    shadow.dispatch(renderer, drawState);
    valueLabel.dispatch(renderer, drawState);
    if (bounds.drawOrHit(renderer, drawState)) {
      drawState.setPendingSeries(this);
    }
  }

  /**
   * With no renderer, returns true at the first label box containing the origin point. Otherwise
   * it sets the axis font, draws the text of every spacing-th value into its box and returns
   * false.
   */
  private boolean hitChildren(TextRenderer renderer, DrawState drawState) {
    if (renderer == null) {
      int i = count;
      while (i-- > 0) {
        if (((Box)(i < count ? items[i] : null)).containsPoint(drawState.originX, drawState.originY)) {
          return true;
        }
      }
    }
    else {
      chartLayout.setFontSize(renderer, plot.getFontIndex(), plot.getFontSize());
      FormulaTokenizer tokenizer = chartLayout.getTextBuffer();
      for (int i = 0; i < count; i++) {
        FormulaTokenizer s = series.formatValue(i * spacing, tokenizer);
        chartLayout.drawText(renderer, s, (Box)(i < count ? items[i] : null));
      }
    }
    return false;
  }

  final void drawOverlays(TextRenderer renderer, DrawState drawState) {
    if (!drawn) {
      return;
    }
    leftEdge.dispatch(renderer, drawState);
    rightEdge.dispatch(renderer, drawState);
  }

  // Measure the space this axis needs for its ticks, labels and title
  final int measureSize(TextRenderer renderer) {
    TextWrapper metrics = chartLayout.getDrawer(renderer, plot.getFontIndex());
    // With horizontal set, labels sit beside the line, so the widest text plus padding counts;
    // otherwise one line height does.
    int labelWidth = maxLabelWidth(metrics, !horizontal);
    if (horizontal) {
      labelWidth += chartLayout.padding;
    }

    // The tick offset is added once: the larger of the major style and, on value axes, the active
    // minor style.
    int size = plot.borderStyle.resolveOffset(renderer, this);
    if (valueAxis && plot.shadowStyle.isActive()) {
      size = Math.max(size, plot.shadowStyle.resolveOffset(renderer, this));
    }

    labelWidth += size;
    if (plot.hasFontName()) {
      labelWidth += horizontal
          ? metrics.width(plot.writeFontName(chartLayout.getTextBuffer())) + chartLayout.marginX
          : metrics.lineHeight;
    }
    return labelWidth;
  }

  final int positionAt(int index) {
    // Reversed axes center the label in its slot, so coordinates 75 and 150 give (75 + 150 + 1) /
    // 2 = 113.
    if (reversed) {
      return midpoint(index);
    }
    return indexToCoord(index);
  }

  final int extent() {
    if (horizontal) {
      return bounds.y2 - bounds.y1;
    }
    return bounds.x2 - bounds.x1;
  }

  final int segmentLength(int index) {
    return Math.abs(indexToCoord(index + 1) - indexToCoord(index));
  }

  final int midpoint(int index) {
    return (indexToCoord(index) + indexToCoord(index + 1) + 1) / 2;
  }

  // Convert a label array index to pixel coordinate
  final int indexToCoord(int index) {
    int total = series.getCount();
    // Rounded share of the span: extent 300, 4 categories and index 1 give (300 + 2) / 4 = 75.
    int offset = (index * extent() + total / 2) / total;

    // With horizontal set, offsets normally run from y2 toward y1; otherwise they run from x1
    // toward x2. customized reverses both.
    boolean customized = series.isCustomized();

    if (horizontal) {
      if (customized) {
        return bounds.y1 + offset;
      }
      return bounds.y2 - offset;
    }

    if (customized) {
      return bounds.x2 - offset;
    }
    return bounds.x1 + offset;
  }

  /**
   * Value axes map the scale's value. Category axes take categoryValue, capped at count + 1
   * (always under a value format), and return the start of that slot. With count 4 and
   * categoryValue 10 this is indexToCoord(4), the far end.
   */
  final int endCoord() {
    if (valueAxis) {
      return valueToPixel(((LinearAxisScale) series).getValue());
    }
    int last = ((CategoryGroupModel) series).getCategoryValue();
    int maxLabel = series.getCount() + 1;
    if (series.isValueFormat() || last > maxLabel) {
      last = maxLabel;
    }
    return indexToCoord(last - 1);
  }

  // Convert a data value to pixel coordinate (for value axis)
  final int valueToPixel(double value) {
    double fraction = ((LinearAxisScale) series).valueToFraction(value);
    // The offset is truncated, then clamped into the axis span, so a fraction of 1.2 on a
    // 300-pixel axis stops at the end coordinate.
    int pixelOffset = (int)(fraction * extent());
    boolean customized = series.isCustomized();

    int start;
    int end;
    int result;

    if (horizontal) {
      start = bounds.y1;
      end = bounds.y2;
      if (customized) {
        result = bounds.y1 + pixelOffset;
      }
      else {
        result = bounds.y2 - pixelOffset;
      }
    }
    else {
      start = bounds.x1;
      end = bounds.x2;
      if (customized) {
        result = bounds.x2 - pixelOffset;
      }
      else {
        result = bounds.x1 + pixelOffset;
      }
    }

    if (result < start) {
      return start;
    }
    if (result > end) {
      return end;
    }
    return result;
  }

  @Override
  public final Object getModel() {
    return plot;
  }

  @Override
  public final void paint(Region drawContext) {
    Rect r = bounds;
    ChartLayout.plotFrame(drawContext, r.x1, r.y1, r.x2, r.y2, true, true);
  }

  @Override
  public final short getType() {
    return 5;
  }

  /**
   * reversed is updated only for category axes; a value axis keeps whatever was stored before.
   */
  final void refresh() {
    horizontal = plot.isItalicFlag();
    valueAxis = plot.isBold();
    if (!valueAxis) {
      reversed = ((CategoryGroupModel) series).isAutoRange();
    }
    drawn = computeDrawn();
    flipped = isOuterSeries();
  }

  final void layout(TextRenderer renderer) {
    // spacing must be set first, because the category counts below divide by it.
    spacing = series.measure(this, chartLayout.getDrawer(renderer, plot.getFontIndex()));

    int shadowElements;
    int expectedItems;
    int borderItems;
    int labelElements;
    int valueLabelElements;

    if (valueAxis) {
      LinearAxisScale scale = (LinearAxisScale) series;
      int markers = scale.count;
      expectedItems = markers;
      labelElements = markers;
      borderItems = markers;
      int labelCount = scale.getLabels().getSize();
      shadowElements = plot.alignStyle.isVisible() ? labelCount : 0;
      valueLabelElements = plot.shadowStyle.isActive() ? labelCount : 0;
    }
    else {
      CategoryGroupModel catModel = (CategoryGroupModel) series;
      int total = catModel.getCount();
      // With 10 categories at spacing 3, both modes give 4 boxes. With 9 categories, reversed
      // gives 3 (one per slot) and the other mode 4 (one per boundary).
      expectedItems = total / spacing;
      if (reversed) {
        int partial = total % spacing;
        expectedItems = expectedItems + (partial > 0 ? 1 : 0);
      }
      else {
        expectedItems = expectedItems + 1;
      }
      // One tick and one major gridline per group boundary, counting both ends.
      labelElements = borderItems = total / catModel.getGroupCount() + 1;
      valueLabelElements = 0;
      shadowElements = 0;
    }

    int currentCount = count;
    // Existing boxes are reused; only newly added slots get fresh Box objects.
    if (currentCount != expectedItems) {
      resize(expectedItems, true);
      for (int i = currentCount; i < expectedItems; i++) {
        items[i] = new Box();
      }
    }

    // Minor groups get zero children when their style is off, so their dispatch and layout loops
    // do nothing.
    leftEdge.setModel(plot.fontStyle, labelElements);
    shadow.setModel(plot, borderItems);
    rightEdge.setModel(plot.alignStyle, shadowElements);
    valueLabel.setModel(plot, valueLabelElements);
  }

  @Override
  public final boolean isVisible() {
    return drawn;
  }

  /**
   * The primary axis is drawn only while the secondary axis's element is enabled as well.
   */
  private boolean computeDrawn() {
    boolean visible = plot.isUnderlined();
    if (this == plotLayout.primaryAxis) {
      return visible && ((LevelFormat) plotLayout.secondaryAxis.plot).enabled;
    }
    return visible;
  }

  /**
   * Positions come from bounds and the boxes sized in layout, so drawBorders and layout must run
   * first.
   */
  final void drawSeries(TextRenderer renderer) {
    if (!drawn) {
      return;
    }
    TextWrapper metrics = chartLayout.getDrawer(renderer, plot.getFontIndex());
    if (valueAxis) {
      drawValueLabels(renderer, metrics);
    }
    else {
      drawLabels(renderer, metrics);
    }
    drawTotal(metrics);
  }

  /**
   * Puts a major tick and a gridline across the secondary axis at every groups-th category. Each
   * label box is then placed from the first tick rectangle. On horizontal axes it sits beside that
   * rectangle, centered on the label position; otherwise it is centered on the position, below the
   * rectangle. flipped swaps the side.
   */
  private void drawLabels(TextRenderer renderer, TextWrapper metrics) {
    int groups = ((CategoryGroupModel) series).getGroupCount();
    int i = shadow.count;
    Rect axisBounds = plotLayout.secondaryAxis.bounds;

    int pos;
    int idx;
    for (idx = 0; idx < i; idx++) {
      pos = indexToCoord(idx * groups);
      if (horizontal) {
        leftEdge.setChildLayout(idx, axisBounds.x1, pos, axisBounds.x2, pos);
      }
      else {
        leftEdge.setChildLayout(idx, pos, axisBounds.y1, pos, axisBounds.y2);
      }
      plot.borderStyle.layoutRect(renderer, this, shadow.getChild(idx), pos);
    }

    i = count;
    FormulaTokenizer tokenizer = chartLayout.getTextBuffer();
    Rect firstShadowBox = shadow.getChild(0);

    for (idx = 0; idx < i; idx++) {
      int labelIdx = idx * spacing;
      FormulaTokenizer labelText = series.formatValue(labelIdx, tokenizer);
      int tw = metrics.width(labelText);
      if (horizontal) {
        int labelX;
        if (flipped) {
          labelX = firstShadowBox.x2 + chartLayout.padding;
        }
        else {
          labelX = firstShadowBox.x1 - tw - chartLayout.padding;
        }
        int labelY = positionAt(labelIdx) - metrics.lineHeight / 2;
        Box box = (Box)(idx < count ? items[idx] : null);
        box.setBounds(labelX, labelY, tw, metrics.margin);
      }
      else {
        int labelX = positionAt(labelIdx) - tw / 2;
        int labelY;
        if (flipped) {
          labelY = firstShadowBox.y1 - metrics.lineHeight;
        }
        else {
          labelY = firstShadowBox.y2;
        }
        Box box = (Box)(idx < count ? items[idx] : null);
        box.setBounds(labelX, labelY, tw, metrics.margin);
      }
    }
  }

  /**
   * Horizontal axes put the title at the plot's left inset (right when flipped), centered along
   * the axis span. Others center it across the span, one line height above or below the first
   * label box's top.
   */
  private void drawTotal(TextWrapper metrics) {
    if (!plot.hasFontName()) {
      return;
    }
    FormulaTokenizer name = plot.writeFontName(chartLayout.getTextBuffer());
    int tw = metrics.width(name);
    int x;
    int y;
    if (horizontal) {
      if (flipped) {
        x = plotLayout.x + plotLayout.width - tw - chartLayout.insetX;
      }
      else {
        x = plotLayout.x + chartLayout.insetX;
      }
      y = bounds.y1 + (extent() - metrics.lineHeight) / 2;
    }
    else {
      Box firstLabelBox;
      if (count > 0) {
        firstLabelBox = (Box) items[0];
      }
      else {
        firstLabelBox = null;
      }
      x = bounds.x1 + (extent() - tw) / 2;
      if (flipped) {
        y = firstLabelBox.y - metrics.lineHeight;
      }
      else {
        y = firstLabelBox.y + metrics.lineHeight;
      }
    }
    totalBox.setBounds(x, y, tw, metrics.margin);
  }

  /**
   * Each major scale value gets a tick rectangle, a gridline and a label box at its pixel; label
   * text is taken by scale index, not by spacing. Minor ticks and gridlines follow at each entry
   * of the scale's label list when labels are enabled.
   */
  private void drawValueLabels(TextRenderer renderer, TextWrapper metrics) {
    int i = shadow.count;
    Rect rect;
    // Vertical gridlines span the secondary axis bounds only when plot is its owner's category axis,
    // and the primary axis bounds otherwise.
    if (plot != plot.owner.titleStyle) {
      rect = plotLayout.primaryAxis.bounds;
    }
    else {
      rect = plotLayout.secondaryAxis.bounds;
    }
    Rect axisBounds = plotLayout.primaryAxis.bounds;
    FormulaTokenizer tokenizer = chartLayout.getTextBuffer();

    int idx;
    for (idx = 0; idx < i; idx++) {
      int pos = valueToPixel(series.getItem(idx).number);
      plot.borderStyle.layoutRect(renderer, this, shadow.getChild(idx), pos);

      Rect shadow = this.shadow.getChild(idx);
      FormulaTokenizer labelText = series.formatValue(idx, tokenizer);
      int tw = metrics.width(labelText);
      Box box;
      int labelX;
      int labelY;
      if (horizontal) {
        leftEdge.setChildLayout(idx, axisBounds.x1, pos, axisBounds.x2, pos);
        if (flipped) {
          labelX = shadow.x2 + chartLayout.padding;
        }
        else {
          labelX = shadow.x1 - tw - chartLayout.padding;
        }
        labelY = pos - metrics.lineHeight / 2;
        box = (Box)(idx < count ? items[idx] : null);
        box.setBounds(labelX, labelY, tw, metrics.margin);
      }
      else {
        leftEdge.setChildLayout(idx, pos, rect.y1, pos, rect.y2);
        labelX = pos - tw / 2;
        if (flipped) {
          labelY = shadow.y1 - metrics.lineHeight;
        }
        else {
          labelY = shadow.y2;
        }
        box = (Box)(idx < count ? items[idx] : null);
        box.setBounds(labelX, labelY, tw, metrics.margin);
      }
    }

    LinearAxisScale scale = (LinearAxisScale) series;
    if (scale.isLabelsEnabled()) {
      DoubleList labels = scale.getLabels();
      i = labels.getSize();
      for (idx = 0; idx < i; idx++) {
        int pos = valueToPixel(labels.get(idx));
        if (plot.shadowStyle.isActive()) {
          plot.shadowStyle.layoutRect(renderer, this, valueLabel.getChild(idx), pos);
        }
        if (plot.alignStyle.isVisible()) {
          if (horizontal) {
            rightEdge.setChildLayout(idx, axisBounds.x1, pos, axisBounds.x2, pos);
          }
          else {
            rightEdge.setChildLayout(idx, pos, rect.y1, pos, rect.y2);
          }
        }
      }
    }
  }

  /**
   * Sets the axis line from the plot area: edge 0 is the bottom, 1 the left, 2 the right and 3 the
   * top. width insets in x and start in y. For edge 0 with plot y 10, height 200 and start 5, the
   * line lies at y 205.
   */
  final void drawBorders(int edge, int width, int start) {
    switch (edge) {
    case 0:
      bounds.setCoords(
          plotLayout.x + width,
          plotLayout.y + plotLayout.height - start,
          plotLayout.x + plotLayout.width - width,
          plotLayout.y + plotLayout.height - start);
      break;
    case 1:
      bounds.setCoords(
          plotLayout.x + width,
          plotLayout.y + start,
          plotLayout.x + width,
          plotLayout.y + plotLayout.height - start);
      break;
    case 2:
      bounds.setCoords(
          plotLayout.x + plotLayout.width - width,
          plotLayout.y + start,
          plotLayout.x + plotLayout.width - width,
          plotLayout.y + plotLayout.height - start);
      break;
    case 3:
      bounds.setCoords(
          plotLayout.x + width,
          plotLayout.y + start,
          plotLayout.x + plotLayout.width - width,
          plotLayout.y + start);
    }
  }

  /**
   * Otherwise every scale value is formatted, not only every spacing-th one, and the widest is
   * returned; an empty scale gives 0.
   */
  final int maxLabelWidth(TextWrapper metrics, boolean transposed) {
    if (transposed) {
      return metrics.lineHeight;
    }
    int maxWidth = 0;
    int labelCount = series.count;
    FormulaTokenizer tokenizer = chartLayout.getTextBuffer();
    while (labelCount-- > 0) {
      FormulaTokenizer labelText = series.formatValue(labelCount, tokenizer);
      int tw = metrics.width(labelText);
      maxWidth = Math.max(maxWidth, tw);
    }
    return maxWidth;
  }

  /**
   * Must precede refresh and layout; the scale is the element's fillStyle.
   */
  final void attach(ChartElement element) {
    plot = element;
    series = element.fillStyle;
  }

  final int halfLabelHeight(TextRenderer renderer) {
    TextWrapper metrics = chartLayout.getDrawer(renderer, plot.getFontIndex());
    return metrics.lineHeight / 2;
  }
}
