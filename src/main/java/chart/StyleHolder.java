package chart;

public class StyleHolder extends ChartElement2 implements Sizable {
  private ChartSeriesSet styleModel;

  StyleHolder(ChartSeriesSet model) {
    styleModel = model;
  }

  /**
   * Resets the shared model given at construction, not this holder.
   */
  final void clearStyle() {
    styleModel.resetStyles();
  }
}
