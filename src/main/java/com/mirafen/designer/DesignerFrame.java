/*
 * Builds a spreadsheet designer window around a View. The constructor assembles the tool bar, View
 * and status bar, and registers this panel for the View's selection changes and its controller's
 * change sets. Menu items, tool bar buttons and combo boxes all lead into perform, which matches
 * the source object by identity and then calls the View, opens a dialog or hands a format toggle
 * to setFormat. Each path through perform ends in showFormat, which copies the current cell format
 * and view settings back onto the buttons and check items. Undo and redo move change sets between
 * two stacks that render, New and open reset. Opening picks a reader by file ending, while saving
 * always goes through one writer call.
 */
package com.mirafen.designer;

import app.colorchooser.ItemListener2;
import app.colorchooser.LabelPanel;
import app.colorchooser.Messages;
import app.colorchooser.ToolBar;
import app.colorchooser.ToolBarEvent;
import app.grid.ChangeSet;
import app.grid.Renderable;

import com.mirafen.CellFormat;
import com.mirafen.CellSnapshot;
import com.mirafen.GRChart;
import com.mirafen.SelectionChangedEvent;
import com.mirafen.SelectionChangedListener;
import com.mirafen.View;
import com.mirafen.dialog.ColWidthDlg;
import com.mirafen.dialog.FormatCellsDlg;
import com.mirafen.dialog.FormatSheetDlg;
import com.mirafen.dialog.OptionsDlg;
import com.mirafen.dialog.PageSetupDlg;
import com.mirafen.dialog.RowHeightDlg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The designer program: a window with the menu bar, the tool bar, a View and a status bar. This
 * panel holds the View directly (the tool bar finds its status bar through the View's parent); the
 * window around it takes the menu bar. Menu items and tool bar buttons act on the View's selection.
 */
public class DesignerFrame extends JPanel
	implements ActionListener, ItemListener, ItemListener2, SelectionChangedListener, Renderable
{
	/**
	 * Sits at the bottom of the panel; showMessage puts the last opened or saved path on it.
	 */
	public LabelPanel statusBar;
	/**
	 * The text last passed to showMessage, kept alongside the status bar display.
	 */
	public String currentMessage;

	View view;
	DesignerMenuBar menuBar;
	ToolBar toolBar;
	/**
	 * Path that Save writes to without asking; null after New, after reading an .xlsx or .xml
	 * file, or when read returns 3.
	 */
	String fileName;
	/**
	 * True only while showFormat selects the combo items, so notifyRemoved ignores those
	 * selections.
	 */
	private boolean showingFormat;
	/**
	 * Undo and redo stacks with the newest change last; render pushes onto changes and empties
	 * undone, and New and open empty both.
	 */
	private Vector changes = new Vector(), undone = new Vector();

	/**
	 * Runs on the event thread; the first window gets a fresh View, and a first command-line
	 * argument is opened in it as a file.
	 */
	public static void main(final String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				DesignerFrame frame = openWindow(null);
				if (args.length > 0)
					frame.open(args[0]);
			}
		});
	}

	/**
	 * Shows a new designer window. The first has Open, Save, Save As and Print in its File menu; a
	 * window on the book of another View has Close and Exit.
	 */
	static DesignerFrame openWindow(View book)
	{
		JFrame window = new JFrame("Mirafen Designer");
		DesignerFrame frame = new DesignerFrame(book);
		window.setJMenuBar(frame.menuBar);
		window.setContentPane(frame);
		// Disposing instead of exiting lets other designer windows stay open; close() ends the
		// program once none is displayable.
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		window.setSize(1024, 700);
		window.setVisible(true);
		return frame;
	}

	DesignerFrame(View book)
	{
		super(new BorderLayout());
		// A null book gives a new empty View; otherwise the new View is built on the given one, as
		// New Window does through openWindow(view).
		view = book == null ? new View() : new View(book);
		menuBar = new DesignerMenuBar(new MenuLabels(), this, book == null);
		// The button loop below adds 29 buttons and two combo boxes follow, matching the counts
		// passed here.
		toolBar = new ToolBar(view, (short) 29, (short) 2);
		String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		String[] sizes = {"8", "9", "10", "11", "12", "14", "16", "18", "20", "24", "28", "36", "48", "72"};
		// Button index i is also the Messages index of its hint (see icon) and the position in
		// notifyAdded's item array, so the order here must stay in step with that array.
		for (short i = 0; i < 29; i++)
		{
			// The spacers part New..Print, Cut..Redo, the font styles, alignment and cell formats,
			// insert and delete, sort and zoom.
			if (i == 4 || i == 9 || i == 13 || i == 21 || i == 25)
				toolBar.addSpacers(1);
			// Buttons 19 and 20, fill and font color in notifyAdded's array, get a color argument,
			// yellow and red.
			if (i == 19 || i == 20)
				toolBar.addButton(icon(i), i, i == 19 ? Color.yellow : Color.red);
			else
				toolBar.addButton(icon(i), i);
		}
		toolBar.addSpacers(1);
		JComboBox fontBox = new JComboBox(fonts);
		// The prototype fixes the box width rather than sizing it to the longest installed font
		// name.
		fontBox.setPrototypeDisplayValue("Sans Serif Bold");
		// Combo 0 lists the installed font families and combo 1 the point sizes; notifyRemoved
		// tells them apart by this index.
		toolBar.addComponent(fontBox, (short) 0);
		toolBar.addComponent(new JComboBox(sizes), (short) 1);
		toolBar.addToolBarListener(this);
		statusBar = new LabelPanel();
		add(toolBar, BorderLayout.NORTH);
		add(view, BorderLayout.CENTER);
		add(statusBar, BorderLayout.SOUTH);
		// Selection changes refresh the tool bar, and joining the controller's children is how
		// render receives the View's change sets for Undo.
		view.addSelectionChangedListener(this);
		view.getSSController().children.addElement(this);
		// Brings buttons and combos in line with the active cell before any event arrives.
		showFormat();
	}

	/**
	 * A button's picture: the initials of its hint, or the first two letters of a one-word hint.
	 */
	private static BufferedImage icon(int button)
	{
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.black);
		g.setFont(new Font("SansSerif", Font.BOLD, 9));
		String[] words = Messages.getMessage(button).split(" ");
		// Two or more words give the first letter of each of the first two, e.g. "Font Color"
		// gives "FC"; one word gives its first two letters, e.g. "Paste" gives "Pa". The text is
		// drawn at x 1 on baseline 11 of the 16-pixel square.
		g.drawString(words.length > 1 ? words[0].substring(0, 1) + words[1].charAt(0) : words[0].substring(0, 2), 1, 11);
		g.dispose();
		return image;
	}

	/**
	 * Menu items arrive here by action and check items by item state; both go to perform with the
	 * item itself as the key.
	 */
	public void actionPerformed(ActionEvent e)
	{
		perform(e.getSource());
	}

	public void itemStateChanged(ItemEvent e)
	{
		perform(e.getSource());
	}

	public void selectionChanged(SelectionChangedEvent e)
	{
		showFormat();
	}

	/**
	 * Keeps the View's undo records (cell entries, drags) for Undo; a new one ends what Redo can take.
	 */
	public void render(ChangeSet change)
	{
		changes.addElement(change);
		undone.removeAllElements();
	}

	public boolean isActive()
	{
		return true;
	}

	/**
	 * A tool bar button does what the menu item of the same name does.
	 */
	public void notifyAdded(ToolBarEvent e)
	{
		DesignerMenuBar m = menuBar;
		Object[] items = {m.newItem, m.openItem, m.saveItem, m.printItem, m.cutItem, m.copyItem, "paste",
			m.undoItem, m.redoItem, m.boldItem, m.italicItem, m.underlineItem, m.strikeItem, "left", "center",
			"right", m.mergeCellsItem, m.wrapTextItem, "borders", "fill", m.fontColorItem, m.insertRowItem,
			m.insertColumnItem, m.deleteRowItem, m.deleteColumnItem, m.sortAscItem, m.sortDescItem,
			m.zoomInItem, m.zoomOutItem};
		// The button index picks the item at the same position, e.g. button 9 gives boldItem.
		// Buttons without a menu item map to the strings "paste", "left", "center", "right",
		// "borders" and "fill", which perform and setFormat compare by identity with the same
		// interned literals.
		perform(items[e.getButtonIndex()]);
	}

	/**
	 * The font name and font size boxes set the selection's font.
	 */
	public void notifyRemoved(ToolBarEvent e)
	{
		// Without this guard, the combo selections that showFormat makes would be written back to
		// the cells.
		if (showingFormat)
			return;
		try
		{
			// The format is read, one attribute is changed and it is written back; "10" parses to
			// 10.0 points, and text that is not a number throws NumberFormatException, which
			// showError reports.
			CellFormat f = view.getCellFormat();
			if (e.getComboIndex() == 0)
				f.setFontName(e.getComboText());
			else
				f.setFontSizeInPoints(Double.parseDouble(e.getComboText()));
			view.setCellFormat(f);
		}
		catch (Exception ex)
		{
			view.showError(ex);
		}
	}

	/**
	 * Branches are tested in order and exactly one runs; items no branch names go to setFormat,
	 * which ignores those it does not know. Any exception is shown by the View, and showFormat
	 * runs afterwards in every case.
	 */
	void perform(Object item)
	{
		DesignerMenuBar m = menuBar;
		try
		{
			if (item == m.newItem)
			{
				// New clears the file name and both stacks, so Undo cannot reach changes made
				// before it.
				view.initWorkbook();
				fileName = null;
				changes.removeAllElements();
				undone.removeAllElements();
			}
			else if (item == m.openItem)
			{
				// chooseFile gives null unless the chooser was approved.
				String name = chooseFile(true);
				if (name != null)
					open(name);
			}
			else if (item == m.saveItem && fileName != null)
				save(fileName);
			else if (item == m.saveItem || item == m.saveAsItem)
			{
				// Reached by Save As, and by Save while no file name is kept.
				String name = chooseFile(false);
				if (name != null)
					save(name);
			}
			else if (item == m.printItem)
				view.filePrint(true);
			else if (item == m.closeItem)
				close();
			else if (item == m.exitItem)
				System.exit(0);
			else if (item == m.pageSetupItem)
				new PageSetupDlg(view).show();
			else if (item == m.undoItem && !changes.isEmpty())
			{
				// Undo pops the newest change, reverts it and pushes it onto the redo stack; with
				// an empty stack this branch is skipped, and the item falls through to setFormat,
				// which ignores it.
				ChangeSet change = (ChangeSet) changes.remove(changes.size() - 1);
				change.undo();
				undone.addElement(change);
			}
			else if (item == m.redoItem && !undone.isEmpty())
			{
				// Redo moves the change back onto the undo stack without emptying the redo stack.
				CellSnapshot change = (CellSnapshot) undone.remove(undone.size() - 1);
				change.redo();
				changes.addElement(change);
			}
			else if (item == m.cutItem)
				view.editCut();
			else if (item == m.copyItem)
				view.editCopy();
			else if (item == "paste")
				view.editPaste();
			else if (item == m.mergeCellsItem)
			{
				// The same item merges or splits, depending on whether the selection is merged
				// now.
				if (view.isCellMerge())
					view.unMergeCell();
				else
					view.mergeCell();
			}
			else if (item == m.alignItem)
				new FormatCellsDlg(view, 0x02).show();
			else if (item == m.clearFormatItem)
				view.editClear((short) 1);
			else if (item == "borders")
				new FormatCellsDlg(view, 0x08).show();
			else if (item == "fill")
				new FormatCellsDlg(view, 0x10).show();
			else if (item == m.fontNameItem || item == m.fontSizeItem || item == m.fontColorItem)
				new FormatCellsDlg(view, 0x04).show();
			else if (item == m.validationItem)
				new FormatCellsDlg(view, 0x40).show();
			else if (item == m.sheetMenuItem)
				new FormatSheetDlg(view, 0x1F).show();
			else if (item == m.insertRowItem || item == m.insertColumnItem)
				view.editInsert((short) (item == m.insertRowItem ? 3 : 4));
			else if (item == m.deleteRowItem || item == m.deleteColumnItem)
				view.editDelete((short) (item == m.deleteRowItem ? 3 : 4));
			else if (item == m.zoomInItem || item == m.zoomOutItem)
				view.setViewScale(Math.max(10, Math.min(400, view.getViewScale() + (item == m.zoomInItem ? 25 : -25))));
			else if (item == m.zoomResetItem)
				view.setViewScale(100);
			else if (item == m.gridlinesItem || item == m.showGridItem)
				view.setShowGridLines(!view.isShowGridLines());
			else if (item == m.headingsItem)
			{
				// Row headings are toggled and column headings copy the new row setting, so both
				// end up equal even if they differed before.
				view.setShowRowHeading(!view.isShowRowHeading());
				view.setShowColHeading(view.isShowRowHeading());
			}
			else if (item == m.optionsItem)
				new OptionsDlg(view, 15).show();
			else if (item == m.protectItem || item == m.unprotectItem)
				view.setEnableProtection(item == m.protectItem);
			else if (item == m.sortAscItem || item == m.sortDescItem)
			{
				// The key is the active cell's column within the selection, negative to sort
				// descending.
				int key = view.getActiveCol() - view.getSelStartCol() + 1;
				// E.g. a selection from column 2 to 6 with the active cell in column 4 gives key
				// 3, and Sort Descending passes -3.
				view.sort(view.getSelStartRow(), view.getSelStartCol(), view.getSelEndRow(),
					view.getSelEndCol(), true, new int[] {item == m.sortAscItem ? key : -key});
			}
			else if (item == m.barChartItem || item == m.lineChartItem)
			{
				// Type 5 is placed right of the selection: with the selection ending in column 3
				// and starting in row 2 it spans columns 4 to 10 and rows 2 to 14. It is then
				// linked to the selection and given the bar or line type.
				GRChart chart = (GRChart) view.addObject((short) 5, view.getSelEndCol() + 1,
					view.getSelStartRow(), view.getSelEndCol() + 7, view.getSelStartRow() + 12);
				chart.setLinkRange(view.getSelection(), false);
				chart.setChartType(item == m.barChartItem ? GRChart.eChartBar : GRChart.eChartLine);
			}
			else if (item == m.rowHeightItem)
				new RowHeightDlg(view).show();
			else if (item == m.columnWidthItem)
				new ColWidthDlg(view).show();
			else if (item == m.hideItem)
				view.setColHidden(view.getSelStartCol(), view.getSelEndCol(), true);
			else if (item == m.newWindowItem)
				openWindow(view);
			else if (item == m.aboutItem)
				view.messageBox(View.getVersionString(), m.aboutItem.getText(), (short) 1);
			else
				setFormat(item);
		}
		catch (Exception e)
		{
			// Any branch that throws ends here, and the window stays usable after the error.
			view.showError(e);
		}
		showFormat();
	}

	/**
	 * The items and buttons that change one attribute of the selection's format.
	 */
	private void setFormat(Object item) throws Exception
	{
		DesignerMenuBar m = menuBar;
		CellFormat f = view.getCellFormat();
		// Each toggle flips the selection's current value; a border item switches between thin and
		// none, so a thick top border becomes thin, not none.
		if (item == m.boldItem)
			f.setFontBold(!f.isFontBold());
		else if (item == m.italicItem)
			f.setFontItalic(!f.isFontItalic());
		else if (item == m.underlineItem)
			f.setFontUnderline(!f.isFontUnderline());
		else if (item == m.strikeItem)
			f.setFontStrikeout(!f.isFontStrikeout());
		else if (item == m.wrapTextItem)
			f.setWordWrap(!f.isWordWrap());
		else if (item == m.borderTopItem)
			f.setTopBorder(f.getTopBorder() == CellFormat.eBorderThin ? CellFormat.eBorderNone : CellFormat.eBorderThin);
		else if (item == m.borderBottomItem)
			f.setBottomBorder(f.getBottomBorder() == CellFormat.eBorderThin ? CellFormat.eBorderNone : CellFormat.eBorderThin);
		else if (item == "left" || item == "center" || item == "right")
			f.setHorizontalAlignment(item == "left" ? CellFormat.eHorizontalAlignmentLeft
				: item == "center" ? CellFormat.eHorizontalAlignmentCenter : CellFormat.eHorizontalAlignmentRight);
		else
			return;
		// Reached only when a branch matched, because unmatched items return before anything is
		// written.
		view.setCellFormat(f);
	}

	/**
	 * Shows the current cell's format on the tool bar and the view's settings on the menus.
	 */
	void showFormat()
	{
		CellFormat f = view.getCellFormat();
		short align = f.getHorizontalAlignment();
		boolean[] pressed = {f.isFontBold(), f.isFontItalic(), f.isFontUnderline(), f.isFontStrikeout(),
			align == CellFormat.eHorizontalAlignmentLeft, align == CellFormat.eHorizontalAlignmentCenter,
			align == CellFormat.eHorizontalAlignmentRight, view.isCellMerge(), f.isWordWrap()};
		// pressed[i] drives button 9 + i, from bold at 9 to wrap text at 17, matching the order in
		// notifyAdded.
		for (int i = 0; i < pressed.length; i++)
			toolBar.setButtonState(9 + i, pressed[i], false);
		showingFormat = true;
		toolBar.selectComboItem((short) 0, f.getFontName());
		// The size is cut to whole points, so 10.5 shows as "10".
		toolBar.selectComboItem((short) 1, String.valueOf((int) f.getFontSizeInPoints()));
		showingFormat = false;
		menuBar.mergeCellsItem.setSelected(pressed[7]);
		menuBar.wrapTextItem.setSelected(pressed[8]);
		menuBar.gridlinesItem.setSelected(view.isShowGridLines());
		// Both items toggle the same grid line setting in perform, so they are kept checked alike.
		menuBar.showGridItem.setSelected(menuBar.gridlinesItem.isSelected());
		menuBar.headingsItem.setSelected(view.isShowRowHeading());
		// Exactly one zoom item is checked: In above 100 percent, Out below it, Reset at 100.
		// perform moves the scale in steps of 25 within 10 to 400, e.g. 100 to 125, or 25 down to
		// 10.
		int scale = view.getViewScale();
		menuBar.zoomInItem.setSelected(scale > 100);
		menuBar.zoomOutItem.setSelected(scale < 100);
		menuBar.zoomResetItem.setSelected(scale == 100);
	}

	private String chooseFile(boolean open)
	{
		// A null file name starts the chooser in its default directory; otherwise it starts at the
		// last path.
		JFileChooser chooser = new JFileChooser(fileName);
		int answer = open ? chooser.showOpenDialog(this) : chooser.showSaveDialog(this);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : null;
	}

	/**
	 * Reads an .xlsx or XML Spreadsheet file by its ending, any other by its content.
	 */
	void open(String name)
	{
		// Undo history is dropped before reading, so it is empty even when the read fails.
		changes.removeAllElements();
		undone.removeAllElements();
		// Save writes Excel 97, so it asks for a name unless a workbook was just read here
		fileName = null;
		try
		{
			// The ending is compared in lower case, so ".XLSX" matches too.
			String lower = name.toLowerCase();
			if (lower.endsWith(".xlsx"))
				view.readXLSX(name);
			else if (lower.endsWith(".xml"))
				view.readXML(name);
			else if (view.read(name) != 3)
				fileName = name;
			// The path reaches the status bar only when reading did not throw.
			showMessage(name);
		}
		catch (Exception e)
		{
			view.showError(e);
		}
		showFormat();
	}

	/**
	 * Saves the book as an Excel 97 (BIFF8) file.
	 */
	void save(String name) throws Exception
	{
		// The name is kept only after write returns, so a failed save leaves the previous name in
		// place.
		view.write(name, (short) 11);
		fileName = name;
		showMessage(name);
	}

	private void showMessage(String message)
	{
		currentMessage = message;
		statusBar.showMessage(message);
	}

	/**
	 * Closes this window; the program ends with its last window.
	 */
	void close()
	{
		SwingUtilities.getWindowAncestor(this).dispose();
		// getFrames also returns frames that were already disposed, hence the isDisplayable test
		// before exiting.
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			if (frames[i].isDisplayable())
				return;
		System.exit(0);
	}
}
