/*
 * Contract letting a shape report its type, model and visibility, and paint into a region.
 */
package chart;

import app.draw.Region;

public interface Paintable {
     short getType();

     Object getModel();

     boolean isVisible();

     void paint( Region region );
}
