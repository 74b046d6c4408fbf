package chart;

public class StyleHolder extends ChartElement2 implements java.io.Serializable {
  private ChartSeriesSet styleModel;

  StyleHolder(ChartSeriesSet model) {
    styleModel = model;
  }

  /**
   * Marks the shared model given at construction as changed.
   */
  final void notifyStyleChanged() {
    styleModel.markChanged();
  }
}
