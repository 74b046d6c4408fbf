/*
 * Holds one point of a series: a small array of data cells sized by the series kind, plus shape,
 * marker and label settings. copy() reloads those settings from the series and resizes the cell
 * array. refreshValue lets the data source fill the cells. The value accessors and formatText read
 * them back for plotting and label text.
 */
package chart;

import app.model.Cell;
import app.model.CellBase;
import app.model.DateContext;
import app.model.DateTimeVariant;
import app.model.FormulaTokenizer;
import app.model.NodeArray;
import app.model.NumberFormat2;

public class DataLabel2 extends NodeArray implements java.io.Serializable {
  public ShapeStyle style;
  public MarkerStyle labelFormat;
  public ChartLabel formatSettings;

  Series source;
  private int index;
  private boolean showNegative;

  DataLabel2(Series line, int pos) {
    source = line;
    index = pos;
    formatSettings = new ChartLabel(this);
    labelFormat = new MarkerStyle();
    style = new ShapeStyle();
  }

  @Override
  public final CellBase evaluate(DateTimeVariant variant) {
    DataLabel2 label = new DataLabel2(((SeriesContext)variant).series, 0);
    label.copy(this, variant);
    return label;
  }

  @Override
  public final void copy(CellBase other, DateTimeVariant variant) {
    DataLabel2 source = (DataLabel2)other;
    style.copy(source.style);
    labelFormat.copy(source.labelFormat);
    formatSettings.copy(source.formatSettings);
    index = source.index;
    showNegative = source.showNegative;
    resize(source.count, true);
  }

  final boolean isNegativeShown() {
    return showNegative && source.isBarKind() && firstValue() < 0.0;
  }

  /**
   * Compares each setting with the series values that copy() loads, so true means the point
   * carries no formatting of its own.
   */
  public final boolean matches() {
    return style.equalsStyle(source.format) &&
        labelFormat.sameAs(source.labels) &&
        formatSettings.position == source.group.position;
  }

  final double magnitude() {
    double value = valueAt(0);
    if (value < 0.0) {
      return -value;
    }
    return value;
  }

  private final Chart getStyleModel() {
    return source.getChart();
  }

  private final ChartDataSource getFontSet() {
    return source.getDataSource();
  }

  private double valueAt(int index) {
    Cell cell = (Cell)(index < count ? items[index] : null);
    // Any missing cell makes every value read as 0.0; only cell types 1 and 3 are converted
    // through the chart's date context.
    if (allValuesPresent() && (cell.type == 1 || cell.type == 3)) {
      DateContext ctx = getStyleModel().getFormat();
      return cell.toNumber(ctx);
    }
    return 0.0;
  }

  public final int getIndex() {
    return index;
  }

  private final ChartSeriesSet getSettings() {
    return source.chart;
  }

  final double secondValue() {
    if (count > 1) {
      return valueAt(1);
    }
    return 0.0;
  }

  final double firstValue() {
    return valueAt(0);
  }

  final NumberFormat2 getLabelSource() {
    Cell firstCell = (Cell)(count > 0 ? items[0] : null);
    // Only a first cell of the graphic object type supplies a format; otherwise the result is
    // null.
    if (firstCell instanceof com.mirafen.GraphicObject) {
      return ((com.mirafen.GraphicObject)firstCell).getStyle();
    }
    return null;
  }

  final double thirdValue() {
    if (count > 2) {
      return valueAt(2);
    }
    return 0.0;
  }

  final void copy() {
    labelFormat.copy(source.labels);
    style.copy(source.format);
    formatSettings.copy(source.group);
    showNegative = false;
    applyPrecision();
  }

  final boolean allValuesPresent() {
    int i = count;
    while (i-- > 0) {
      Cell cell = (Cell)(i < count ? items[i] : null);
      if (cell == null || cell.type == 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Writes the absolute first value as a share of the series total (25 of 200 becomes 0.125),
   * reusing the chart's default-value cell.
   */
  private void writeMagnitude(FormulaTokenizer buffer) {
    Cell cell = getStyleModel().getDefaultValue();
    double magnitude = magnitude();
    double total = source.total();
    double percentage = magnitude / total;
    cell.type = 1;
    cell.number = percentage;
    formatCell(cell, buffer);
  }

  final FormulaTokenizer formatText(FormulaTokenizer buffer) {
    // Custom text replaces all computed parts. Otherwise position picks the value (default), the
    // percentage (2), the label part (3), label and percentage on two lines (4), or the third cell
    // (5).
    if (formatSettings.text == null) {
      resolveValueFormat();
      switch (formatSettings.position) {
      case 2:
        writeMagnitude(buffer);
        break;
      case 3:
        writeLabelPart(buffer);
        break;
      case 4:
        writeLabelPart(buffer);
        buffer.append("\r\n");
        FormulaTokenizer s2 = getStyleModel().getColorPalette();
        writeMagnitude(s2);
        buffer.append(s2);
        break;
      case 5:
        Cell thirdCell = (Cell)(count > 2 ? items[2] : null);
        formatCell(thirdCell, buffer);
        break;
      default:
        Cell firstCell = (Cell)(count > 0 ? items[0] : null);
        formatCell(firstCell, buffer);
      }
    }
    else {
      buffer.setText(formatSettings.text);
    }
    return buffer;
  }

  final void applyPrecision() {
    switch (source.getKind()) {
    case 8:
      // Kind 8 keeps two cells per point, kind 9 three, and every other kind one, which
      // secondValue and thirdValue rely on.
      resize(2, true);
      break;
    case 9:
      resize(3, true);
      break;
    default:
      resize(1, true);
    }
  }

  final void refreshValue() {
    getFontSet().getData(source.getPosition(), index, this);
  }

  private void formatCell(Cell cell, FormulaTokenizer buffer) {
    DateContext ctx = getStyleModel().getFormat();
    // visibleFlag uses the cell's own readFrom with the chart context; otherwise the data source's
    // value format for formatSettings.rowIndex is applied.
    if (formatSettings.visibleFlag) {
      cell.readFrom(buffer, ctx);
    }
    else {
      ChartDataSource fontSet = getFontSet();
      NumberFormat2 filter = fontSet.getValueFormat(formatSettings.rowIndex);
      filter.format(ctx, cell, buffer);
    }
  }

  private void resolveValueFormat() {
    Chart chart = getStyleModel();
    short position = formatSettings.position;
    // Unsupported positions fall back to the plain value with visibleFlag set, and the change is
    // stored in formatSettings.
    if ((position == 5 && !chart.isRadarFilled()) || ((position == 2 || position == 4) && chart.supportsLines())) {
      formatSettings.position = 1;
      formatSettings.visibleFlag = true;
    }
  }

  private void writeLabelPart(FormulaTokenizer buffer) {
    LockFormat labelSource = getSettings().titleStyle;
    // A bold title style takes the label from the second cell; otherwise it uses the category text
    // at this point's index.
    if (labelSource.isBold()) {
      Cell secondCell = (Cell)(count > 1 ? items[1] : null);
      formatCell(secondCell, buffer);
    }
    else {
      labelSource.fillStyle.formatValue(index, buffer);
    }
  }
}
