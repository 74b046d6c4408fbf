package app.colorchooser;

/**
 * This class implements a Range Text Field that is bound to its host source.
 * A new value of this field is passed on to the host.
 */
public class DelegatingRangeTextField
  extends RangeTextField {
  private NumberSpinner delegate;
  
  private final NumberSpinner owner;

  public DelegatingRangeTextField(NumberSpinner owner, NumberSpinner delegate) {
    this.owner = owner;
	  this.delegate = delegate;
  }

  /**
   * Each new value goes to the delegate spinner instead of the base class's do-nothing hook.
   */
  public final void onRangeChanged(double newValue) {
    delegate.setValue(newValue);
  }
}
