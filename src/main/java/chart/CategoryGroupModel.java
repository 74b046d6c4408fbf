/*
 * Category-axis scale that keeps one category value per sheet data point, plus grouping settings
 * that the axis writer reads when it lays out ticks and labels. Each setter refreshes the values
 * only when its setting actually changes. evaluate and copy clone every setting into a new model.
 */
package chart;

import app.draw.TextWrapper;
import app.model.CellBase;
import app.model.DateTimeVariant;

public class CategoryGroupModel extends FormattedCell {
  private int minGroups;
  private int groupCount;
  private int categoryValue;
  private boolean autoRange;

  CategoryGroupModel(ChartElement plot) {
    super(plot);
  }

  @Override
  final int measure(CellWriterBase writer, TextWrapper metrics) {
    int groups = minGroups;
    int labelWidth = writer.maxLabelWidth(metrics, writer.horizontal);
    int availableSpace = writer.extent();
    // Each label gets 20 percent extra room, and groups grows until every groups-th label fits.
    // Width 50 (60 with room), 10 categories and 200 pixels give 600, then 300, then 180 at 3
    // groups. Past count the loop stops and returns count + 1.
    int totalSpace = labelWidth * 120 / 100 * (count / groups);
    while (totalSpace > availableSpace) {
      groups++;
      totalSpace = labelWidth * 120 / 100 * (count / groups);
      if (groups > count) {
        break;
      }
    }
    return groups;
  }

  @Override
  public final CellBase evaluate(DateTimeVariant variant) {
    CategoryGroupModel model = new CategoryGroupModel(((SeriesContext)variant).element);
    model.copy(this, variant);
    return model;
  }

  @Override
  public final void copy(CellBase other, DateTimeVariant variant) {
    super.copy(other, variant);
    CategoryGroupModel scale = (CategoryGroupModel)other;
    minGroups = scale.minGroups;
    groupCount = scale.groupCount;
    categoryValue = scale.categoryValue;
    autoRange = scale.autoRange;
  }

  public final boolean isAutoRange() {
    return !owner.getOwnerBook().isStackable() || autoRange;
  }

  public final int getCategoryValue() {
    return categoryValue;
  }

  public final int getMinGroups() {
    return minGroups;
  }

  final int getCount() {
    // Outside auto range the last category is dropped; the result never falls below 1, which the
    // axis divides by.
    int total = isAutoRange() ? count : count - 1;
    return Math.max(total, 1);
  }

  public final int getGroupCount() {
    return groupCount;
  }

  @Override
  public final short getKind() {
    return 0;
  }

  @Override
  final void resetFlags() {
    super.resetFlags();
    categoryValue = 1;
    groupCount = 1;
    minGroups = 1;
    autoRange = true;
  }

  public final void setCount(int n) {
    resize(n, true);
  }

  public final void setCategoryValue(int value) {
    if (categoryValue != value) {
      categoryValue = value;
      refresh();
    }
  }

  public final void setMinGroups(int value) {
    if (minGroups != value) {
      minGroups = value;
      refresh();
    }
  }

  public final void setGroupCount(int value) {
    if (groupCount != value) {
      groupCount = value;
      refresh();
    }
  }

  @Override
  final void refresh() {
    ChartDataSource engine = getFormats();
    // Resizes to the sheet's largest point count, then fills each slot from the data source's
    // category value.
    int sourceCount = getSheet().getMaxDataPointCount();
    setCount(sourceCount);
    int i = count;
    while (i-- > 0) {
      items[i] = engine.getCategoryValue(i);
    }
  }
}
