/*
 * Asks the user for text through a prompt label and either a one-line field or a scrolling text
 * area, with the inherited OK and Cancel buttons. show adds all four to the grid before displaying
 * the dialog, and getInputText returns whatever the input holds.
 */
package app.print;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.KeyEvent;

public class InputDialog extends ChoiceDialog {

    private TextComponent textInput;
    private Label promptLabel;

    /**
     * The title string doubles as the prompt; a row count of exactly 1 gives a TextField of j
     * columns, any other count a TextArea of i rows and j columns with only a vertical scrollbar.
     */
    public InputDialog(Frame frame, String s, String s1, int i, int j, int k, int l) {
        super(frame);
        setTitle(s);
        promptLabel = new Label(s, 0);
        if (s1 == null) {
            s1 = "";
        }
        if (i == 1) {
            textInput = new TextField(s1, j);
        } else {
            textInput = new TextArea(s1, i, j, TextArea.SCROLLBARS_VERTICAL_ONLY);
        }
        // A start of -1 selects the whole initial text, for example 0 to 5 for "hello"; otherwise
        // k and l are used as given.
        if (k == -1) {
            k = 0;
            l = s1.length();
        }
        textInput.setSelectionStart(k);
        textInput.setSelectionEnd(l);
    }

    final String getInputText() {
        return textInput.getText();
    }

    public final void keyPressed(KeyEvent keyevent) {
        // Enter from the input is withheld from the base handler only when the input is a
        // LinkedTextField; every other key goes through.
        if (keyevent.getSource() != textInput
                || !(textInput instanceof LinkedTextField)
                || keyevent.getKeyCode() != KeyEvent.VK_ENTER) {
            super.keyPressed(keyevent);
        }
    }

    public final void show() {
        addComponent(promptLabel, 0, 0, 1, 1, 0, 0, 0, 0, new Insets(0, 0, 0, 0),
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addComponent(textInput, 0, 1, 1, 1, 1, 1, 0, 0, new Insets(0, 0, 0, 0),
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addComponent(okButton, 1, 0, 1, 1, 0, 0, 20, 0, new Insets(0, 15, 0, 0),
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
        addComponent(cancelButton, 1, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 15, 0, 0),
                GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
        super.show();
    }

}
