package app.print;

import app.draw.FontStyle;
import app.grid.GridView;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.WindowEvent;

/**
 * a simple message box: a text label above a row of buttons
 */
public class MessageBox extends ChoiceDialog
{
    GridView sheet;

    String message;

    LabelComponent label;

    Panel panel;

    FontStyle layoutFont;

    /**
     * Constructs a message box with the specified title and message style.
     *
     * @param owner parent
     * @param title window title, "Mirafen" when null
     * @param style button style
     * @param message text
     * @param sheet owning view
     */
    public MessageBox(Frame owner, String title, short style, String message,
        GridView sheet)
    {
        super(owner);

        this.sheet = sheet;

        // A null title falls back to a fixed default, so the window always has a title.
        setTitle(title != null ? title : "Mirafen");

        label = new LabelComponent(this, this, message);
        panel = new Panel();

        // The label takes the first grid row and the button panel the second, matching the class
        // comment's text above the buttons.
        addComponent(label, 0, 0, 1, 1, 0, 0, 0, 0, new Insets(5, 5, 0, 5), 0, 10);
        addComponent(panel, 0, 1, 1, 1, 0, 0, 0, 0, new Insets(10, 0, 5, 0), 0, 10);

        // This must run after the panel exists because the buttons go into it; an unknown style
        // throws here, so construction fails.
        addButtons(style);
    }

    /**
     * Built once from the dialog font and cached; later font changes do not reach it.
     */
    final FontStyle getLayoutInfo()
    {
        if (layoutFont == null) {
            Font font = getFont();

            // The size is scaled by 20, so a 12-point font gives 240.
            layoutFont = new FontStyle(font.getName(), font.getSize() * 20, false, false);
        }
        return layoutFont;
    }

    protected final void positionDialog()
    {
        // pack() runs first so the preferred size reflects the laid-out children.
        pack();
        Dimension p = getPreferredSize();
        setSize(p);
        // center on the screen
        Dimension size = getToolkit().getScreenSize();
        // A 400-pixel-wide box on a 1920-pixel screen lands at x = 760.
        setLocation((size.width - p.width) / 2, (size.height - p.height) / 2);
    }

    // styles: 1 = OK, 2 = Cancel, 3 = OK/Cancel, 12 = Yes/No, 14 = Yes/No/Cancel
    private final void addButtons(int style)
    {
        boolean any = false;

        if (style == 1 || style == 3) {
            addComponent(panel, okButton, 0, 0, 1, 1, 0, 0,
                42, 0, new Insets(0, 5, 0, 5),
                0, 10);

            any = true;
        }
        if (style == 2 || style == 3) {
            addComponent(panel, cancelButton, 1, 0, 1, 1, 0, 0,
                20, 0, new Insets(0, 5, 0, 5), 0, 10);

            any = true;
        }
        if (style == 12 || style == 14) {
            addComponent(panel, yesButton, 0, 0, 1, 1, 0, 0,
                35, 0, new Insets(0, 5, 0, 5), 0, 10);

            addComponent(panel, noButton, 1, 0, 1, 1, 0, 0,
                42, 0, new Insets(0, 5, 0, 5), 0, 10);

            any = true;

            // Yes and No fill columns 0 and 1, so Cancel goes into column 2.
            if (style == 14) {
                addComponent(panel, cancelButton, 2, 0, 1, 1, 0, 0,
                    20, 0, new Insets(0, 5, 0, 5), 0, 10);
            }
        }
        // A style matching no branch, such as 0, adds no button and is rejected.
        if (!any) {
            throw new IllegalArgumentException("Invalid Message Box Style: " + style);
        }
    }

    /**
     * the message part of the dialog
     * @param text - new text
     */
    public final void setMessage(String text)
    {
        // The field starts null, so the first call always updates the label. Text that differs
        // only in letter case counts as changed.
        if (message == null || !message.equals(text)) {
            message = text;

            label.setText(text);
            // Marks the layout stale so the next validation resizes for the new text.
            invalidate();
        }
    }

    public final void windowOpened(WindowEvent event)
    {
        // The button panel takes the dialog background once the window opens.
        panel.setBackground(getBackground());
    }
}
