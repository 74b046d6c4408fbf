/*
 * Lets the user pick a font family and size, shows the choice in a preview label, and writes it to
 * the owning view as its default font when the dialog closes through onCancel. The constructor
 * fills the family box from the platform's installed font families and the size box from sixteen
 * resource labels, then selects the entries that match the view's current default font.
 * itemStateChanged rebuilds previewFont from both boxes, so previewFont holds what onCancel will
 * commit.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * A dialog that allows the user to choose the default font name and size
 */
public class FontDlg extends BaseDialog
{
    private JComboBox fontFamilyBox;

    private JComboBox sizeBox;

    private JLabel previewLabel;

    private Font previewFont;

    public FontDlg(View owner)
    {
        super(owner, true);

        fontFamilyBox = new JComboBox();
        sizeBox = new JComboBox();

        setTitle(DialogResources.getLabel((short) 227));

        JLabel fontLabel = new JLabel(DialogResources.getLabel((short) 228));
        JLabel sizeLabel = new JLabel(DialogResources.getLabel((short) 229));
        previewLabel = new JLabel(DialogResources.getLabel((short) 230));
        previewLabel.setOpaque(true);

        SectionHeader previewHeader = new SectionHeader(DialogResources
                .getLabel((short) 231));

        // The view keeps its default size at twenty times the point size that Font expects, so a
        // stored 240 becomes a 12-point preview font; onCancel multiplies by 20 again on the way
        // back.
        previewFont = new Font(view.getDefaultFontName(), Font.PLAIN, view.getDefaultFontSize() / 20);
        previewLabel.setFont(previewFont);

        String fontList[] = GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getAvailableFontFamilyNames();

        int len = fontList.length;
        for (int i = 0; i < len; i++)
        {
            fontFamilyBox.addItem(fontList[i]);
        }

        // Adds sixteen size labels, resource numbers 178 to 193; itemStateChanged parses the
        // chosen one with Integer.parseInt, so each label must be a plain integer.
        for (short i = 0; i <= 15; i++)
        {
            sizeBox.addItem(DialogResources.getLabel((short) (178 + i)));
        }

        // Family names are compared exactly; if the view's font name is not among the installed
        // families, nothing matches and the box keeps its default selection.
        for (int i = 0; i < fontFamilyBox.getItemCount(); i++)
        {
            if (((String) fontFamilyBox.getItemAt(i)).equals(previewFont.getName()))
            {
                fontFamilyBox.setSelectedIndex(i);
                break;
            }
        }

        // Sizes are matched as text, so a preview size of 12 selects the label "12"; a size with
        // no matching label leaves the box's default selection.
        for (int i = 0; i < sizeBox.getItemCount(); i++)
        {
            if (((String) sizeBox.getItemAt(i)).equals(Integer.toString(previewFont.getSize())))
            {
                sizeBox.setSelectedIndex(i);
                break;
            }
        }

        addToGrid(this, getContentPane(), fontLabel, 0, 0, 1, 1, 1, 1, 0, 0, margins[0],
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addToGrid(this, getContentPane(), fontFamilyBox, 0, 1, 1, 1, 0, 0, 0, 0, margins[0],
                GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        addToGrid(this, getContentPane(), sizeLabel, 1, 0, 1, 1, 1, 1, 0, 0, margins[2],
                GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addToGrid(this, getContentPane(), sizeBox, 1, 1, 1, 1, 0, 0, 0, 0, margins[2],
                GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        // The preview header spans both columns in row 3 and lays out the preview label in its own
        // grid.
        addToGrid(this, getContentPane(), previewHeader, 0, 3, 2, 1, 0, 0, 0, 0, margins[1],
                GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        addToGrid(this, previewHeader, previewLabel, 0, 0, 1, 1, 0, 0, 0, 0, margins[0],
                GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        addToGrid(this, getContentPane(), okButton, 2, 0, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0,
                0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
        addToGrid(this, getContentPane(), cancelButton, 2, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10,
                0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
    }

    /**
     * Closing through this path stores the family shown in the preview and its size scaled back to
     * the view's units.
     */
    protected final void onCancel()
    {
        view.setDefaultFont(previewFont.getName(), previewFont.getSize() * 20);
        super.onCancel();
    }

    public final void itemStateChanged(ItemEvent e)
    {
        String selectedFontFamily = (String) fontFamilyBox.getSelectedItem();
        String selectedSize = (String) sizeBox.getSelectedItem();

        // Either box can report no selection while its items change; the preview is rebuilt only
        // when both have one, and pack resizes the dialog to fit the new text size.
        if (selectedFontFamily != null && selectedSize != null)
        {
            previewFont = new Font(selectedFontFamily, Font.PLAIN, Integer.parseInt(selectedSize));
            previewLabel.setFont(previewFont);
            pack();
        }
    }
}
