package com.mirafen;

/**
 * A mouse target that can also draw itself onto an AWT Graphics.
 */
public interface Paintable extends Events.MouseTarget {

    void paint2(java.awt.Graphics g);

}
