package app.colorchooser;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
* Subclass to implement grid to display and activate a number of cells.
*/
public abstract class GridPanel extends JPanel implements MouseListener,
     MouseMotionListener {

   Rectangle cellBounds=new Rectangle();

   private Dimension preferredSize;
   private int columns, rows, itemCount, cellWidth, cellHeight, gap, margin;
   private int halfGap, halfMargin, stepX, stepY;
   protected String topLabel, bottomLabel;
   private int selectedIndex, hoverIndex;
   /**
    * cellRect reuses this object on every call, so a returned rectangle is overwritten by the next
    * call and must not be kept.
    */
   private Rectangle rect=new Rectangle();
   /**
    * Component that delivered the latest mouse event; repaintCell repaints through it.
    */
   private Component eventSource=this;

   ActionEvent actionEvent;
   Vector listeners; // of ActionListener


/**
* Creates a grid with the specified parameters.
* @param columns The number of columns in each row.
* @param rows The number of rows.
* @param itemCount The number of cells to display.
* @param cellWidth The width of a cell.
* @param cellHeight The height of a cell.
* @param gap The spacing between cells.
* @param margin The spacing between cell rows.
* @param topLabel The label displayed above the grid.
* @param bottomLabel The label displayed below the grid.
*/
public GridPanel(int columns, int rows, int itemCount, int cellWidth,
      int cellHeight, int gap, int margin, String topLabel,
      String bottomLabel) {

   // An empty label counts as no label, so it takes no cell and no height.
   this.topLabel=(topLabel!=null&&topLabel.length()>0)?topLabel:null;
   this.bottomLabel=(bottomLabel!=null&&bottomLabel.length()>0)?bottomLabel
                                                               :null;
   this.columns=columns;
   this.rows=rows;
   this.itemCount=itemCount;
   this.cellWidth=cellWidth;
   this.cellHeight=cellHeight;
   this.gap=gap;
   halfGap=gap/2;
   this.margin=margin;
   halfMargin=margin/2;
   stepX=cellWidth+gap;
   stepY=cellHeight+margin;
   // Example: 4 columns, 2 rows, cells 10x8, gap 2, margin 3 give 4*10+5*2 = 50 by 2*8+3*3 = 25.
   // Each label adds one row step of 11.
   preferredSize=new Dimension(columns*cellWidth+(columns+1)*gap,
                               rows*cellHeight+(rows+1)*margin);
   if (this.topLabel!=null)
      preferredSize.height+=stepY;
   if (this.bottomLabel!=null)
      preferredSize.height+=stepY;
   setOpaque(true);
   addMouseListener(this);
   addMouseMotionListener(this);
} // GridPanel(int, int, int, int, int, int, int, String, String)


/**
* Creates a grid that contains as many grid items as it has cells.
* @param columns The number of columns in each row.
* @param rows The number of rows.
* @param cellWidth The width of a cell.
* @param cellHeight The height of a cell.
* @param gap The spacing between cells.
* @param margin The spacing between cell rows.
* @param topLabel The label displayed above the grid.
* @param bottomLabel The label displayed below the grid.
*/
public GridPanel(int columns, int rows, int cellWidth, int cellHeight,
                 int gap, int margin, String topLabel, String bottomLabel) {
   this(columns, rows, columns*rows, cellWidth, cellHeight, gap, margin,
        topLabel, bottomLabel);
} // GridPanel(int, int, int, int, int, int, String, String)


/**
* Creates a grid of the palette's size: 8 columns by 7 rows of 14 x 14 cells, 4 pixels apart, with
* no labels.
*/
public GridPanel() {
   this(8, 7, 14, 14, 4, 4, null, null);
}


/**
* Adds the specified action listener to receive events from this object.
* Actually, no real events are fired. After the click action, all registered
* action listeners are called with the same action event.
* @param listener The listener to add.
* @param cmd The string that is stored in the action event's command.
*/
public final void addActionListener(ActionListener listener,
                                    String cmd) {
   addListenerWithSource(this, listener, cmd);
}


/**
* Adds the specified action listener. The shared action event is created with
* the specified source when the first listener is added.
*/
public final void addListenerWithSource(Object source,
                                        ActionListener listener,
                                        String cmd) {
   if (listeners==null) {
      listeners=new Vector(1);
      // The event is built only once, from the first source and command. Later calls only add
      // listeners, and their source and command are ignored.
      actionEvent=new ActionEvent(source,
                                  ActionEvent.ACTION_PERFORMED,
                                  cmd);
   }
   listeners.addElement(listener);
}


/**
* Removes the specified action listener.
*/
public final void removeActionListener(ActionListener listener) {
   if (listeners!=null)
      listeners.removeElement(listener);
}


/**
* Informs all registered listeners that a cell of this panel was activated.
*/
private void fireActionListeners() {
   if (listeners!=null&&listeners.size()>0) {
      ActionListener listener;
      for (int index=0; index<listeners.size(); index++) {
         listener=(ActionListener)listeners.elementAt(index);
         // Null entries are skipped.
         if (listener!=null)
            listener.actionPerformed(actionEvent);
      } // for-index
   } // if-listeners!=null
} // fireActionListeners()


/**
* Returns the bounds of the grid panel cell with the specified index.
*/
private Rectangle cellRect(int index) {
   int total=getCellCount();
   if (index<0||index>=total)
      return null;

   // Cell 0 is the top label when one is set. The label spans every column: 4 columns of width 10
   // with gap 2 give 4*12-2 = 46.
   if (index==0&&topLabel!=null)rect.setBounds(gap, margin,
                                         columns*stepX-gap, cellHeight);
   else {
      int top=0;
      if (topLabel!=null)
         top+=stepY;
      // The last index is the bottom label only when a bottom label exists.
      if (index<total-1||bottomLabel==null) {
         if (topLabel!=null)
            index--;
         rect.setBounds(gap+(index % columns)*stepX,
                        top+margin+(index/columns)*stepY,
                        cellWidth, cellHeight);
      } // if-else
      else
         rect.setBounds(gap, top+margin+rows*stepY,
                        columns*stepX-gap, cellHeight);
   } // if-else
   return rect;
} // cellRect(int)


/**
* Returns the index of the cell whose area contains the point with the
* specified coordinates.
*/
protected int cellIndexAt(int x, int y) {
   int count = getCellCount();
   for (int index=0; index<count; index++)
      if (cellRect(index).contains(x, y))
         return index;
   return -1;
} // cellIndexAt(int, int)


public final Dimension getMinimumSize() {
   // Same Dimension object as getPreferredSize, so changing one changes the other.
   return preferredSize;
}


/**
* Returns the number of cells including the cells of the labels.
*/
protected final int getCellCount() {
   int format=itemCount;
   if (topLabel!=null)format++;
   if (bottomLabel!=null)format++;
   return format;
}


public final Dimension getPreferredSize() {
   return preferredSize;
}


/**
* Returns the index of the selected cell.
*/
public final int getSelectedCell() {
   // Indexes include label cells, so with a top label the first item is 1.
   return selectedIndex;
} // getSelectedCell()


public final void mouseClicked(MouseEvent event) {}
public final void mouseDragged(MouseEvent event) {}
public final void mouseEntered(MouseEvent event) {}


public final void mouseExited(MouseEvent event) {
   if (isEnabled()) {
      eventSource=event.getComponent();
      // Leaving the panel restores the selection to hoverIndex without firing listeners.
      selectIndex(hoverIndex, false);
   }
} // mouseExited(MouseEvent)


public final void mouseMoved(MouseEvent event) {
   if (isEnabled()) {
      eventSource=event.getComponent();
      int index=cellIndexAt(event.getX(), event.getY());
      // Moving over spacing keeps the current selection.
      if (index!=-1)
         selectIndex(index, false);
   }
} // mouseMoved(MouseEvent)


public final void mousePressed(MouseEvent event) {
   if (isEnabled()) {
      eventSource=event.getComponent();
      // Focus is taken only when the event came from this panel itself.
      if (eventSource==this)
         requestFocus();

      int index=cellIndexAt(event.getX(), event.getY());
      if (index!=-1) {
         if (index!=hoverIndex) {
            int tmp=hoverIndex;
            hoverIndex=index;
            repaintCell(tmp);
         }
         if (index!=selectedIndex) {
            int tmp=selectedIndex;
            selectedIndex=index;
            repaintCell(tmp);
         }
         repaintCell(index);
      } // if-index!=-1
   } // if-isEnabled
} // mousePressed(MouseEvent)


public final void mouseReleased(MouseEvent event) {
   if (isEnabled()) {
      eventSource=event.getComponent();
      int index=cellIndexAt(event.getX(), event.getY());
      // Selection falls back to hoverIndex and no listeners fire.
      if (index==-1) // button released outside of any cell
         selectIndex(hoverIndex, false);
      else {
         if (index!=hoverIndex) {
            int tmp=hoverIndex;
            hoverIndex=index;
            repaintCell(tmp);
         }
         // Listeners fire even when the released cell was already selected.
         selectIndex(index, true);
      }
   } // if-isEnabled
} // mouseReleased(MouseEvent)


/**
* Repaints this grid panel.
*/
public final void paint(Graphics graphics) {
   super.paint(graphics);
   Rectangle clipRect=graphics.getClipBounds();
   int top=0;
   if (topLabel!=null) {
      top+=stepY;
      Rectangle labelRect=cellRect(0);
      if (clipRect.intersects(labelRect))
         drawLabel(graphics, topLabel, labelRect, true);
   }

   int index=0, y=top+margin;
   for (int row=0; row<rows; row++) {
      for (int x=gap, column=0; column<columns; column++) {
         // One pixel wider on each side, so a clip that only touches the cell edge still repaints
         // it.
         cellBounds.setBounds(x-1, y-1, cellWidth+2, cellHeight+2);
         // Slots past itemCount in the last row stay blank, but index still advances.
         if (index<itemCount&&cellBounds.intersects(clipRect))
            paintCell(graphics, index, x, y, cellWidth, cellHeight);
         index++;
         x+=stepX;
      }
      y+=stepY;
   } // for-row

   if (bottomLabel!=null) {
      Rectangle labelRect=cellRect(getCellCount()-1);
      if (clipRect.intersects(labelRect))
         drawLabel(graphics, bottomLabel, labelRect, true);
   }

   if (selectedIndex>=0) {
      Rectangle rect=cellRect(selectedIndex);
      if (rect!=null) {
         // The frame is grown into the surrounding spacing. repaintCell grows its area the same
         // way, so an old frame gets erased.
         rect.x-=halfGap;
         rect.y-=halfMargin;
         rect.width+=gap;
         rect.height+=margin;
         if (clipRect.intersects(rect)) {
            graphics.setColor(getBackground());
            // Raised while this cell differs from hoverIndex, sunken when they match. The width is
            // reduced by 1 because draw3DRect covers width+1 pixels.
            graphics.draw3DRect(rect.x, rect.y,
                                rect.width-1,
                                rect.height-1,
                                hoverIndex!=selectedIndex);
         }
      }
   }

   // Drawn after the selection frame, so it lies on top where the two overlap.
   if (hoverIndex!=selectedIndex&&hoverIndex>=0) {
      Rectangle rect=cellRect(hoverIndex);
      if (rect!=null) {
         rect.x-=halfGap;
         rect.y-=halfMargin;
         rect.width+=gap;
         rect.height+=margin;
         if (clipRect.intersects(rect)) {
            graphics.setColor(getBackground());
            graphics.draw3DRect(rect.x, rect.y, rect.width-1, rect.height-1,
                                false);
         }
      }
   }
} // paint(Graphics)


/**
* Called by method paint() to paint the cell with the specified index from
* scratch.
* @param graphics The graphics context.
* @param index The index of the cell.
* @param x, y The upper left corner of the cell.
* @param width The width of the bounding box.
* @param height The height of the bounding box.
*/
public abstract void paintCell(Graphics graphics, int index, int x, int y,
                               int width, int height);


/**
* Paints the selected cell into the specified box, as a closed combo box shows it. A selected
* label is drawn as its text.
*/
public final void paintBar(Graphics graphics, int x, int y, int width,
                           int height) {
   int index=selectedIndex;
   if (topLabel!=null)
      index--;
   String label=index<0?topLabel:bottomLabel;
   if (index>=0&&index<itemCount)
      paintCell(graphics, index, x, y, width, height);
   else if (selectedIndex>=0&&label!=null) {
      rect.setBounds(x, y, width, height);
      drawLabel(graphics, label, rect, false);
   }
} // paintBar(Graphics, int, int, int, int)


/**
* Draws a label centered in the specified bounding box.
* @param graphics The graphics context.
* @param text The label (one-line string).
* @param rect The bounding box for the label.
* @param small If true, a frame is drawn around the bounding box.
*/
private void drawLabel(Graphics graphics, String text, Rectangle rect,
                       boolean small) {
   if (small) {
      graphics.setColor(SystemColor.controlShadow);
      graphics.drawRect(rect.x, rect.y, rect.width, rect.height);
   }
   graphics.setColor(isEnabled()?SystemColor.controlText:
                                  SystemColor.textInactiveText);
   graphics.setFont(getFont());
   FontMetrics metrics=graphics.getFontMetrics();
   // The text is centered horizontally. The baseline centers the font height vertically: box
   // height 20, font height 14 and descent 3 place it 14 below rect.y.
   int x=rect.x+(rect.width-metrics.stringWidth(text))/2;
   int y=rect.y+(rect.height+metrics.getHeight())/2-metrics.getDescent();
   graphics.drawString(text, x, y);
} // drawLabel(Graphics, String, Rectangle, boolean)


/**
* Repaints the cell with the specified index, if it exists.
*/
private void repaintCell(int index) {
   if (index>=0) {
      Rectangle rect=cellRect(index);
      if (rect!=null)
         eventSource.repaint(0, rect.x-halfGap, rect.y-halfMargin,
                             rect.width+gap, rect.height+margin);
   }
} // repaintCell(int)


/**
* Selects a new cell.
* @param index The index of the newly selected cell.
* @param click If true, then this was a cell activation.
*/
public final void selectIndex(int index, boolean click) {
   if (index!=selectedIndex) {
      int tmp=selectedIndex;
      selectedIndex=index;

      if (tmp>=0)
         repaintCell(tmp);
      repaintCell(index);
   }
   if (click)
      fireActionListeners();
} // selectIndex(int, boolean)


/**
* Selects a cell as a click does, so leaving the panel keeps it, but informs no listeners.
*/
public final void setSelectedCell(int index) {
   if (index!=hoverIndex) {
      int tmp=hoverIndex;
      hoverIndex=index;
      repaintCell(tmp);
   }
   selectIndex(index, false);
} // setSelectedCell(int)


/**
* Enables or disables the panel.
*/
public final void setEnabled(boolean enable) {
   super.setEnabled(enable);
   // Repaint so the labels switch between normal and inactive text color.
   repaint();
} // setEnabled(boolean)

} // class GridPanel
