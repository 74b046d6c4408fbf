/*
 * Swing chart component that wraps a Chart, or a fresh default one when none is given, in a
 * ChartContext that serves as both the inherited view and the controller. It adds a ChartUiHandler
 * for painting and activation and a MoveResizeTracker that is attached to the inherited sheet
 * adapter. An optional UI factory class is loaded by reflection, and its popup and selection
 * methods are kept as Method handles. F2, F3, the popup trigger and a double click call those
 * handles only while the chart data is unlocked and the controller's visible flag is set. destroy
 * drops the handles, so later calls do nothing.
 */
package com.mirafen;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import app.control.ContainerControl;
import app.control.Widget;
import app.grid.GridGroup;
import app.grid.LicenseManager;
import app.model.CellBase;
import chart.Chart;
import chart.ChartContext;
import chart.MoveResizeTracker;

/**
 * A Swing component that displays a chart and opens the chart dialogs on
 * keyboard and mouse commands.
 */
public class JChart extends SheetPanel implements ContainerControl, KeyListener, Paintable {
    ///////////////////////////////////////////////
    public static final long serialVersionUID = 1L;

    private transient ChartContext controller;

    private transient MoveResizeTracker painter;

    private transient CellBase uiFactory;

    /**
     * One-element argument array, reused for every single-argument reflective call.
     */
    private transient Object[] argBuffer;

    private transient Method popupMethod;

    private transient Method selectionMethod;

    private transient ChartUiHandler uiHandler;

    /**
     * Cached Class for java.awt.Point, resolved the first time the constructor runs and shared by
     * all instances.
     */
    static Class pointClass;

    /***************************************************************************
     * Constructor
     */
    public JChart() {
        this(null); // ctor
    } // ctor

    /***************************************************************************
     * Constructor
     */
    public JChart(Chart data) {
        if (data == null) { // create default
            data = new Chart();
            data.resetDefaults();
        }
        view = controller = new ChartContext(data, this);
        uiHandler = new ChartUiHandler(this);
        painter = new MoveResizeTracker(controller);

        view.evaluate(painter);
        sheet.attach(controller, painter);

        this.addKeyListener(this);
        setOpaque(false);
        // the dialog package is optional, so it is loaded by reflection
        try {
            // If the class or either method is missing, the catch leaves uiFactory and the Method
            // fields null, and invokeUiMethod then does nothing.
            Class clazz = Class.forName("com.mirafen.dialog.chart.UIFactory");
            // The lookup uses the runtime class of this object as the exact constructor parameter
            // type.
            Constructor con = clazz.getConstructor(new Class[] { this.getClass() });
            uiFactory = (CellBase) con
                    .newInstance(new Object[] { this });

            popupMethod = clazz.getMethod("showPopupMenu",
                    new Class[] { (pointClass != null) ? pointClass : (pointClass = classForName("java.awt.Point")) });

            selectionMethod = clazz.getMethod("showSelectionDialog", new Class[0]);
            argBuffer = new Object[1];
        } catch (Throwable t) {
        }
    } // ctor

    /**
     * Constructs a Chart control to display a chart
     */
    public JChart(LicenseManager chart, GridGroup border) {
        // The LicenseManager is cast to Chart, so an argument that is not a Chart throws
        // ClassCastException.
        this((Chart) chart);

        // Shares the given group's children with this chart's root group, which belongs to the
        // inherited adapter.
        getSheetConfig().children = border.children;
    } // JChart

    private void invokeUiMethod(Method method, Object arg) {
        try {
            if (method != null) {
                // A null argument passes null as the argument array, which calls the no-argument
                // method; otherwise the value goes into the shared buffer. Any failure, including
                // an exception thrown by the invoked method, is swallowed.
                if (arg != null)
                    argBuffer[0] = arg;
                method.invoke(uiFactory, arg != null ? argBuffer : null);
            }
        } catch (Throwable t) {
        }
    } // invokeUiMethod

    /**
     * Base destructor
     */
    public final void destroy() {
        removeKeyListener(this);
        // Clearing the Method handles turns later key and mouse commands into no-ops.
        if (uiFactory != null) {
            uiFactory.reset();
            uiFactory = null;
            selectionMethod = null;
            popupMethod = null;
            argBuffer = null;
        }
        super.destroy();
    } // destroy

    /**
     * Returns this component
     */
    public final Widget getRenderer() {
        return this;
    } // getRenderer

    /**
     * F2 opens the popup menu, F3 the selection dialog
     */
    public final void keyPressed(KeyEvent event) {
        switch (event.getKeyCode()) {
        case KeyEvent.VK_F2: {
            if (!controller.getChartData().isLocked()) {
                if (controller.isVisibleFlag()) {
                    Dimension size = getSize();
                    // The popup opens a quarter of the way into the component: a 400 by 200 chart
                    // gets the point (100, 50).
                    invokeUiMethod(popupMethod, new Point(size.width*25/100, size.height*25/100));
                    // The key is consumed only when the command was issued, so presses on a locked
                    // or hidden chart pass on to other handlers.
                    event.consume();
                }
            }
            break;
        }
        case KeyEvent.VK_F3: {
            if (!controller.getChartData().isLocked()) {
                if (controller.isVisibleFlag()) {
                    invokeUiMethod(selectionMethod, null);
                    event.consume();
                }
            }
            break;
        }
        default:
            break; // no selection
        }
    } // keyPressed

    public final void keyReleased(KeyEvent event) {
    } // keyReleased

    public final void keyTyped(KeyEvent event) {
    } // keyTyped

    /**
     * Paints through the UI handler
     */
    public final void paint(Graphics g) {
        // Painting goes through the UI handler; paint2 and handleMouse give direct access to the
        // superclass painting and mouse processing.
        uiHandler.paint(g);
    } // paint

    /**
     * Fires popup shortcut menu
     */
    protected final void processMouseEvent(MouseEvent event) {
        // Listeners see the event first. A popup trigger then marks the draw state dirty and opens
        // the popup at the mouse point.
        super.processMouseEvent(event);
        if (event.isPopupTrigger()) {
            if (!controller.getChartData().isLocked()) {
                if (controller.isVisibleFlag()) {
                    controller.getDrawState().markDirty();
                    invokeUiMethod(popupMethod, event.getPoint());
                }
            }
        } else if (event.getID() == MouseEvent.MOUSE_CLICKED) {
            // Only a click count of exactly 2 opens the selection dialog; a triple click does not.
            if (event.getClickCount() == 2) {
                if (!controller.getChartData().isLocked()) {
                    if (controller.isVisibleFlag()) {
                        controller.getDrawState().markDirty();
                        invokeUiMethod(selectionMethod, null);
                    }
                }
            }
        }
    } // processMouseEvent

    /**
     * Refreshes the UI handler
     */
    public final void activate() {
        uiHandler.activate();
    } // activate

    /**
     * Changes bounds with update clip
     */
    public final void setBoundsWithClip(int x, int y, int width, int height, int updateX, int updateY,
            int updateWidth, int updateHeight) {
        uiHandler.setBoundsWithClip(x, y, width, height, updateX, updateY, updateWidth,
                updateHeight);
    } // setBoundsWithClip

    public final void setIndex(int index) {
        controller.setSeriesType(index);
    } // setIndex

    public final void paint2(Graphics g) {
        super.paint(g);
    }

    public final void handleMouse(MouseEvent event) {
        super.processMouseEvent(event);
    }

    static final Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // A missing class is rethrown as NoClassDefFoundError, an Error that the constructor's
            // Throwable catch still absorbs.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    } // classForName

} // JChart
