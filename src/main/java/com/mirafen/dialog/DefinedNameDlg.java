/*
 * Lists the view's defined names and lets the user add a name with the reference it refers to, or
 * delete the selected one. The constructor creates the fields, fills them through populate and
 * lays them out beside the OK, Cancel, Add and Delete buttons. Add and Delete run from
 * actionPerformed or from ENTER in keyPressed. Selecting a list entry loads its name and reference
 * into the fields and enables Delete, while text edits decide whether Add is enabled. The list
 * model follows the view: it gains or loses an entry only after the view call has succeeded.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;

/**
 * Display a Defined Name dialog with the ability to add a new name and its reference,
 * or to delete an existing one. The existing names will be listed by this dialog.
 */
public class DefinedNameDlg extends BaseDialog {
    private JTextField nameField;
    private JList definedNameList;
    private JTextArea refersToArea;
    private JButton addButton;
    private JButton deleteButton;
    /**
     * Backs definedNameList and holds the names in the order the view returned them, followed by
     * names added while this dialog is open.
     */
    DefaultListModel nameListModel;

    /**
     * Create an instance of the DefinedNameDlg.  Initialize the dialog with its fields and buttons.
     * @param view the <code>View</code> component to initialize this dialog.
     */
    public DefinedNameDlg(View view) throws CellException {
        super(view, true);
        setTitle(DialogResources.getLabel((short) 21));
        JLabel label = new JLabel(DialogResources.getLabel((short) 22));
        JLabel refersTo = new JLabel(DialogResources.getLabel((short) 23));
        nameField = new JTextField(10);
        nameListModel = new DefaultListModel();
        definedNameList = new JList(nameListModel);
        refersToArea = new JTextArea("", 2, 25);
        addButton = new JButton(DialogResources.getLabel((short) 24));
        deleteButton = new JButton(DialogResources.getLabel((short) 25));

        // Must run after every field and button is created, since it writes to refersToArea, the
        // list model and both buttons.
        populate();
        addToGrid(this, getContentPane(), label,          0,0,1,1,1,1,0,0,margins[0],GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addToGrid(this, getContentPane(), nameField,      0,1,1,1,1,1,0,0,margins[0],GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST);
        addToGrid(this, getContentPane(), definedNameList,0,2,1,4,0,0,0,0,margins[0],GridBagConstraints.BOTH,GridBagConstraints.CENTER);
        addToGrid(this, getContentPane(), refersTo,       1,4,1,1,1,1,0,0,margins[2],GridBagConstraints.HORIZONTAL,GridBagConstraints.WEST);
        addToGrid(this, getContentPane(), refersToArea,   1,5,2,1,0,0,0,0,margins[2],GridBagConstraints.BOTH,GridBagConstraints.CENTER);
        // buttons
        addToGrid(this, getContentPane(), okButton,       2,0,1,1,0,0,20,0,new Insets(5, 10, 0, 0),GridBagConstraints.HORIZONTAL,GridBagConstraints.NORTH);
        addToGrid(this, getContentPane(), cancelButton,   2,1,1,1,0,0,20,0,new Insets(5, 10, 0, 0),GridBagConstraints.HORIZONTAL,GridBagConstraints.NORTH);
        addToGrid(this, getContentPane(), addButton,      2,2,1,1,0,0,20,0,new Insets(5, 10, 0, 0),GridBagConstraints.HORIZONTAL,GridBagConstraints.NORTH);
        addToGrid(this, getContentPane(), deleteButton,   2,3,1,1,0,0,20,0,new Insets(5, 10, 0, 0),GridBagConstraints.HORIZONTAL,GridBagConstraints.NORTH);
    }

    private void populate() throws CellException {
        // With exactly one selection, the reference is prefilled with the sheet name, "!" and the
        // top-left cell. A ":" and the bottom-right cell are added only when the range spans more
        // than one row or column, so rows 2..2 with columns 3..3 give a single-cell reference
        // while rows 2..5 give a range.
        if(view.getSelectionCount()==1) { //set range
            int top = view.getSelStartRow(); //can use get since select is only 1
            int left = view.getSelStartCol();
            int bottom = view.getSelEndRow();
            int right = view.getSelEndCol();
            String sheet = view.getSheetName(view.getSheet());
            sheet+="!";
            String refRange=sheet+ view.formatRCNr(top,left,true);
            if (bottom>top || right>left) {
                refRange+=":";
                refRange += view.formatRCNr(bottom,right,true);
            }
            refersToArea.setText(refRange);
        }

        // The loop runs from 1 to the count inclusive, so names are fetched with indexes starting
        // at 1, and a count of 0 leaves the list empty.
        for(int i = 1; i<=view.getDefinedNameCount(); i++) { //set existing names to list
            nameListModel.addElement(view.getDefinedName(i));
        }
        //add stays disabled until name and reference are entered, delete until a name is selected
        addButton.setEnabled(false);
        deleteButton.setEnabled(false);
    }

    /**
     * Stores any name and reference still typed in the fields before the base onCancel runs; with
     * either field empty, nothing is stored.
     */
    protected final void onCancel() {
        addName();
        super.onCancel();
    }

    private void addName() {
        try{
            String labelName = nameField.getText();
            String refRange  = refersToArea.getText();
            // An empty name or reference returns without any message.
            if(labelName.length()==0 || refRange.length()==0) //must have both for entry to be ok
               return;
            // The count is read before setDefinedName so the list is appended only when the view's
            // count grew. When the count stays the same the list is left alone, so a name the view
            // did not add as a new entry is never shown twice.
            int count = view.getDefinedNameCount();
            view.setDefinedName(labelName,refRange);
            if(count==view.getDefinedNameCount())
              return;
            nameListModel.addElement(labelName);
        }
        catch (CellException e) {
            showError(e);
        }
    }

    private void deleteName() {
        try {
            String removeName = (String)definedNameList.getSelectedValue();
            if(removeName!=null) {
                // The view deletes first, so if it throws, the fields and the list keep their
                // contents and only the error is shown.
                view.deleteDefinedName(removeName);
                nameField.setText(null);
                refersToArea.setText(null);
                nameListModel.removeElement(removeName);
                deleteButton.setEnabled(false);     //disabled until a name is selected again
            }
            else {
                showMessage(DialogResources.getWarning((short) 1), JOptionPane.INFORMATION_MESSAGE); //nothing selected
            }
        }
        catch (CellException e) {
            showError(e);
        }
    }

    public final void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if(source == addButton) {
            addName();
        } else if(source == deleteButton) {
            deleteName();
        } else
            super.actionPerformed(e);
    }

    public final void keyPressed(KeyEvent keyEvent) {
        // ENTER on Add or Delete runs that action here, and ENTER in the reference area is
        // consumed with no action. Every other key or source goes to BaseDialog.
        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) { //ENTER on a button triggers it
            Object source = keyEvent.getSource();
            if (source == addButton)
                addName();
            else if(source == deleteButton)
                deleteName();
            else if(source == refersToArea) {
                // no action for the reference area
            }
            else
                super.keyPressed(keyEvent);
        } else
            super.keyPressed(keyEvent);
    }

    /**
     * Same steps as valueChanged: a null selection is ignored, otherwise the name and its
     * reference fill the fields, focus moves to the name field and Delete is enabled.
     */
    public final void itemStateChanged(ItemEvent e) {
        try {
            String item = (String) definedNameList.getSelectedValue();
            if(item == null)
                return;
            refersToArea.setText(view.getDefinedName(item));
            nameField.setText(item);
            nameField.requestFocus();
            deleteButton.setEnabled(true);  //enables delete when a name is selected
        } catch (CellException ce) {
            showError(ce);
        }
    }

    public final void textValueChanged(TextEvent e) {
        addButton.setEnabled(nameField.getText().length() > 0 && refersToArea.getText().length() > 0);//enables add when text exists in name/refers fields
    }

    public final void changedUpdate(DocumentEvent doc) {
        modified = false;
    }

    /**
     * Only insertions recompute the Add state. modified is set for the length of that update and
     * cleared afterwards, while changedUpdate and removeUpdate only clear it.
     */
    public final void insertUpdate(DocumentEvent doc) {
        modified = true;
        addButton.setEnabled(nameField.getText().length() > 0 && refersToArea.getText().length() > 0);//enables add when text exists in name/refers fields
        modified = false;
    }

    public final void removeUpdate(DocumentEvent doc) {
        modified = false;
    }

    public final void valueChanged(ListSelectionEvent e) {
        try {
            String item = (String) definedNameList.getSelectedValue();
            if(item == null)
                    return;
            refersToArea.setText(view.getDefinedName(item));
            nameField.setText(item);
            nameField.requestFocus();
            deleteButton.setEnabled(true);  //enables delete when a name is selected
        }  catch (CellException ce) {
            showError(ce);
        }
    }
}
