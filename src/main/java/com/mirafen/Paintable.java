/*
 * Extends MouseTarget with paint2, which draws onto a java.awt.Graphics context.
 */
package com.mirafen;

public interface Paintable extends app.print.MouseTarget {

    void paint2(java.awt.Graphics g);

}
