package com.mirafen;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import app.model.CellBase;

/**
 * Helper class for UI components that are using GridBagConstraints
 */
public class GridLayoutHelper extends CellBase {
    /**
     * Predefined insets
     */
    public Insets[] insetPresets = new Insets[] {
    /** 0: no inset */
    new Insets(0, 0, 0, 0),
    /** 1: top, 10 */
    new Insets(10, 0, 0, 0),
    /** 2: left, 10 */
    new Insets(0, 10, 0, 0),
    /** 3: bottom, 10 */
    new Insets(0, 0, 10, 0),
    /** 4: right, 10 */
    new Insets(0, 0, 0, 10),
    /** 5: top, left, 10 */
    new Insets(10, 10, 0, 0),
    /** 6: top 5, left 10 */
    new Insets(5, 10, 0, 0),
    /** 7: left, 5 */
    new Insets(0, 5, 0, 0),
    /** 8: left, bottom, 10 */
    new Insets(0, 10, 10, 0),
    /** 9: left 5, bottom 10 */
    new Insets(0, 5, 10, 0),
    /** 10: top, 5 */
    new Insets(5, 0, 0, 0),
    /** 11: top, left, bottom, right, 5 */
    new Insets(5, 5, 5, 5), /** 12: top 10, left 5 */
    new Insets(10, 5, 0, 0), };

    /** Layout */
    private GridBagLayout layout;

    /** GridBagConstraints */
    private GridBagConstraints constraints;

    /**
     * Constructs a layout helper
     */
    public GridLayoutHelper() {
        // One layout and one constraints object are reused for every component.
        // GridBagLayout.setConstraints stores a copy, so overwriting the fields for the next call
        // does not change earlier components.
        layout = new GridBagLayout();
        constraints = new GridBagConstraints();
    } // ctor

    /**
     * Binds a listener and component
     */
    protected boolean bindListener(EventListener listener, Component component) {
        // The listener must be an ActionListener for buttons, or both a FocusListener and a
        // DocumentListener for text fields, or the cast fails. Other component kinds get no
        // listener, and false is returned.
        if (component instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) component;
            button.addActionListener((ActionListener) listener);
        } else if (component instanceof JTextField) {
            JTextField field = (JTextField) component;
            field.addFocusListener(((FocusListener) listener));
            Document document = field.getDocument();
            document.addDocumentListener(((DocumentListener) listener));
        } else
            return false;

        return true;
    } // bindListener

    /**
     * Walks up the parent hierarchy to find the proper listener host
     */
    protected EventListener findListenerHolder(Component component) {
        // Returns the component itself or its nearest CellDialog ancestor, or null when there is
        // none. The cast requires CellDialog instances to be EventListeners.
        while ((component != null) && (!(component instanceof CellDialog))) {
            component = component.getParent();
        }
        return (EventListener) component;
    } // findListenerHolder

    /**
     * Adds a component to the container & binds listeners
     */
    public final void addComponent(EventListener listener, Container pane, Component component, int gridx, int gridy,
            int width, int height, int weightx, int weighty, int paddingX, int paddingY, Insets insets, int fill,
            int anchor) {
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = width;
        constraints.gridheight = height;
        constraints.weightx = weightx;
        constraints.weighty = weighty;
        constraints.ipadx = paddingX;
        constraints.ipady = paddingY;
        constraints.insets = insets;
        constraints.fill = fill;
        constraints.anchor = anchor;
        layout.setConstraints(component, constraints);

        // Every pane filled by one helper gets the same GridBagLayout instance.
        pane.setLayout(layout);
        pane.add(component);

        // register listeners
        boolean isBound = bindListener(listener, component);
        // A key listener is added only when the listener was bound, matching removeComponents,
        // which removes it only when unbinding succeeds.
        if (isBound) {
            if (listener instanceof KeyListener)
                component.addKeyListener(((KeyListener) listener));
        }
    } // addComponent

    /**
     * Adds a component to the container & binds listeners
     */
    public final void addLeftAligned(EventListener listener, Container pane, Component component, int gridx, int gridy) {
        // Integer weights widen to the double fields of GridBagConstraints. 0 means the column
        // takes no extra space.
        addComponent(listener, pane, component, gridx, gridy, 1, 1, 0, 0, 0, 0 /* padx, pady */,
                insetPresets[6], GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
    } // addLeftAligned

    /**
     * Adds a component to the container & binds listeners
     */
    public final void addFilled(EventListener listener, Container pane, Component component, int gridx, int gridy) {
        addComponent(listener, pane, component, gridx, gridy, 1, 1, 1, 1, 0 /* padx, pady */, 0, insetPresets[0],
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
    } // addFilled

    /**
     * Adds a component to the container & binds listeners
     */
    public final void addSpanning(EventListener listener, Container pane, Component component, int gridx, int gridy,
            int width, int height) {
        addComponent(listener, pane, component, gridx, gridy, width, height, 0, 0, 0 /* padx, pady */, 0,
                insetPresets[0], GridBagConstraints.BOTH, GridBagConstraints.CENTER);
    } // addSpanning

    /**
     * Adds a component to the container & binds listeners
     */
    public final void addFixed(EventListener listener, Container pane, Component component, int gridx, int gridy) {
        // Same as addFilled except fill is NONE, so the component keeps its preferred size.
        addComponent(listener, pane, component, gridx, gridy, 1, 1, 1, 1, 0 /* padx, pady */, 0, insetPresets[0],
                GridBagConstraints.NONE, GridBagConstraints.WEST);
    } // addFixed

    /**
     * Adds a component to the container & binds listeners
     */
    public final void addWithInsets(EventListener listener, Container pane, Component component, int gridx, int gridy,
            int width, int height, Insets insets) {
        addComponent(listener, pane, component, gridx, gridy, width, height, 1, 1, 0 /* padx, pady */, 0, insets,
                GridBagConstraints.NONE, GridBagConstraints.WEST);
    } // addWithInsets

    /**
     * Retrieves an inset for the spacing in the dialog
     */
    public final Insets getInsets(int index) {
        // index must be 0 to 12, or ArrayIndexOutOfBoundsException is thrown.
        return insetPresets[index];
    } // getInsets

    /**
     * Removes all components from tree
     */
    protected final void removeComponents(Container root) {
        Component component;
        int index = root.getComponentCount();

        // Walks from the last child down, so removing a child never shifts the indices still to
        // visit.
        while (index-- > 0) {
            // Children are emptied first. The listener lookup runs before root.remove because it
            // climbs getParent, which no longer reaches the dialog once the component is removed.
            component = root.getComponent(index);
            if (component == null)
                continue;

            // recurse
            if (component instanceof Container)
                removeComponents((Container) component);

            // unregister listeners
            EventListener listener = findListenerHolder(component);
            if (unbindListener(listener, component)) {
                if (listener instanceof KeyListener)
                    component.removeKeyListener(((KeyListener) listener));
            }

            // remove component
            root.remove(index);
        }
    } // removeComponents

    /**
     * Unbinds the components
     */
    protected boolean unbindListener(EventListener listener, Component component) {
        // Mirror of bindListener: the same type rules and the same false result for other
        // components.
        if (component instanceof AbstractButton) {
            AbstractButton button = (AbstractButton) component;
            button.removeActionListener(((ActionListener) listener));
        } else if (component instanceof JTextField) {
            JTextField field = (JTextField) component;
            field.removeFocusListener(((FocusListener) listener));
            Document document = field.getDocument();
            document.removeDocumentListener(((DocumentListener) listener));
        } else
            return false;

        return true;
    } // unbindListener
} // GridLayoutHelper
