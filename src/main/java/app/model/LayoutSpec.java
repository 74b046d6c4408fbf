package app.model;

/**
 * Holds layout attributes.
 */
public class LayoutSpec extends BaseSpec {

   /**
    * Plain public fields; any holder of the spec can change them directly.
    */
   public boolean enabled, editable;
   public int columns;
   
} // class LayoutSpec
