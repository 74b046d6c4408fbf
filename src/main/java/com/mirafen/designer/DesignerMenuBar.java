/*
 * Builds the designer's menu bar of seven top-level menus of plain items, check items and
 * submenus, all wired to one shared listener. Each component is labelled by a call to
 * resources.getLabel. Each shortcut key code comes from resources.getKeyCode. Neither call takes a
 * key, so the order and number of the create and createShortcut calls decide which text and key
 * each component receives. The fullFileMenu flag only chooses which File items are shown and given
 * shortcuts.
 */
package com.mirafen.designer;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

class DesignerMenuBar
	extends JMenuBar
{
	/**
	 * Source of every label and shortcut key code, read one value per create or createShortcut
	 * call, in call order.
	 */
	MenuLabels resources;
	
	// File menu
	JMenu fileMenu;
	JMenuItem newItem, openItem, saveItem, saveAsItem, printItem;
	JMenuItem closeItem, exitItem;
	JMenuItem pageSetupItem;
	JMenu undoMenu;
	JMenuItem undoItem, redoItem;
	JMenuItem cutItem;
	JMenuItem copyItem;
	
	// Format menu
	JMenu formatMenu;
	JMenuItem boldItem, italicItem, underlineItem, strikeItem;
	JCheckBoxMenuItem wrapTextItem;
	JCheckBoxMenuItem mergeCellsItem;
	
	JMenuItem alignItem;
	JMenuItem clearFormatItem;
	
	JMenu borderMenu;
	JMenuItem borderTopItem, borderBottomItem;

	JMenu fontMenu;
	JMenuItem fontNameItem, fontSizeItem, fontColorItem;
	
	JMenuItem sheetMenuItem;
	JMenuItem insertRowItem, insertColumnItem;
	JMenuItem deleteRowItem, deleteColumnItem;

	// View menu
	JMenu viewMenu;
	JMenu zoomMenu;
	JCheckBoxMenuItem zoomInItem, zoomOutItem, zoomResetItem;
	JCheckBoxMenuItem gridlinesItem, headingsItem;
	
	// Tools menu
	JMenu toolsMenu;
	JMenuItem spellCheckItem;
	JMenuItem optionsItem;
	JMenuItem protectItem, unprotectItem;
	JMenuItem macroItem;
	JMenuItem customizeItem;

	// Help menu
	JMenu helpMenu;
	JMenuItem aboutItem;
	JMenu helpTopicsMenu;
	JMenuItem helpIndexItem, helpSearchItem, helpOnlineItem, helpUpdateItem;
	
	// Data menu
	JMenu dataMenu;
	JMenuItem sortAscItem, sortDescItem;
	JMenuItem filterItem, validationItem, groupItem;
	
	// Chart menu
	JMenu chartMenu;
	JMenuItem barChartItem;
	JCheckBoxMenuItem lineChartItem;

	JCheckBoxMenuItem showGridItem;
	JMenuItem pivotItem;
	
	JMenuItem rowHeightItem, columnWidthItem, hideItem;

	// Window menu
	JMenu windowMenu;
	JMenuItem newWindowItem, arrangeItem;

	// Language menu
	JMenu languageMenu;
	JMenuItem englishItem, otherLanguageItem;

	ActionListener actionListener;
	ItemListener itemListener;

	DesignerMenuBar(MenuLabels resources, Component listener, boolean fullFileMenu)
	{		
		this.resources = resources;
		// The same object is cast to both listener types, so the Component passed in must
		// implement ActionListener and ItemListener, or the constructor throws ClassCastException.
		this.actionListener = (ActionListener) listener;
		this.itemListener = (ItemListener) listener;
		
		// Loaded and refreshed before the first create call, since every component below reads its
		// text from resources while it is built.
		resources.load();
		resources.refresh();		
		
		// file menu
		fileMenu = createMenu();
		fileMenu.add(newItem = createItem());

		// All six File items are created before the flag is checked, so both layouts read the same
		// number of labels and every later menu gets the same text whatever fullFileMenu is.
		openItem = createItem();
		saveItem = createItem();
		saveAsItem = createItem();
		printItem = createItem();
		closeItem = createItem();
		exitItem = createItem();
				
		// A full menu shows openItem, saveItem, saveAsItem and printItem; otherwise only closeItem
		// and exitItem are added, and the rest exist but stay outside the menu.
		if (fullFileMenu)
		{
			fileMenu.add(openItem);
			fileMenu.add(saveItem);
			fileMenu.add(saveAsItem);
			fileMenu.add(printItem);
		}
		else
		{
			fileMenu.add(closeItem);
			fileMenu.add(exitItem);
		}
		
		fileMenu.addSeparator();
		fileMenu.add(pageSetupItem = createItem());
		
		// The undo submenu takes its label before its two items do, matching the call order.
		fileMenu.add(undoMenu = createMenu());
		undoMenu.add(undoItem = createItem());
		undoMenu.add(redoItem = createItem());
		
		fileMenu.add(cutItem = createItem());
		fileMenu.addSeparator();
		
		fileMenu.add(copyItem = createItem());
	
		add(fileMenu);
		
		// format menu
		formatMenu = createMenu();
		formatMenu.add(boldItem = createItem());
		formatMenu.add(italicItem = createItem());
		formatMenu.add(underlineItem = createItem());
		formatMenu.add(strikeItem = createItem());
		formatMenu.add(wrapTextItem = createCheckItem());
		formatMenu.addSeparator();

		formatMenu.add(mergeCellsItem = createCheckItem());
		formatMenu.add(alignItem = createItem());
		formatMenu.addSeparator();
		formatMenu.add(clearFormatItem = createItem());
		
		formatMenu.add(borderMenu = createMenu());
		borderMenu.add(borderTopItem = createItem());
		borderMenu.add(borderBottomItem = createItem());

		formatMenu.add(fontMenu = createMenu());
		fontMenu.add(fontNameItem = createItem());
		fontMenu.add(fontSizeItem = createItem());
		fontMenu.add(fontColorItem = createItem());
		
		formatMenu.add(sheetMenuItem = createItem());
		formatMenu.add(insertRowItem = createItem());
		formatMenu.addSeparator();
		formatMenu.add(insertColumnItem = createItem());
		formatMenu.add(deleteRowItem = createItem());
		formatMenu.add(deleteColumnItem = createItem());

		add(formatMenu);

		// view menu
		viewMenu = createMenu();
		viewMenu.add(zoomMenu = createMenu());
		zoomMenu.add(zoomInItem = createCheckItem());
		zoomMenu.add(zoomOutItem = createCheckItem());
		zoomMenu.add(zoomResetItem = createCheckItem());
		viewMenu.add(gridlinesItem = createCheckItem());
		viewMenu.add(headingsItem = createCheckItem());
		
		add(viewMenu);		
		
		// tools menu
		toolsMenu = createMenu();
		toolsMenu.add(spellCheckItem = createItem());
		toolsMenu.add(optionsItem = createItem());
		toolsMenu.add(protectItem = createItem());
		toolsMenu.add(unprotectItem = createItem());
		toolsMenu.addSeparator();
		toolsMenu.add(macroItem = createItem());
		toolsMenu.add(customizeItem = createItem());
		
		// entries that are created but not placed in any menu
		createMenu();
		createItem();
		createItem();
		createItem();
		createItem();
		createItem();
		createMenu();
		createMenu();
		createMenu();
		createMenu();
		createItem();
		createItem();
		
		add(toolsMenu);

		// help menu
		helpMenu = createMenu();
		
		helpMenu.add(aboutItem = createItem());
		
		helpMenu.add(helpTopicsMenu = createMenu());
		helpTopicsMenu.add(helpIndexItem = createItem());
		helpTopicsMenu.add(helpSearchItem = createItem());
		helpTopicsMenu.add(helpOnlineItem = createItem());
		helpTopicsMenu.add(helpUpdateItem = createItem());
	
		// The data and chart submenus and the items after them are nested inside helpMenu rather
		// than added to the bar.
		helpMenu.add(dataMenu = createMenu());
		dataMenu.add(sortAscItem = createItem());
		dataMenu.add(sortDescItem = createItem());
		dataMenu.add(filterItem = createItem());
		dataMenu.add(validationItem = createItem());
		dataMenu.add(groupItem = createItem());
		
		helpMenu.add(chartMenu = createMenu());
		chartMenu.add(barChartItem = createItem());
		chartMenu.add(lineChartItem = createCheckItem());

		helpMenu.addSeparator();
		helpMenu.add(showGridItem = createCheckItem());
		helpMenu.add(pivotItem = createItem());

		helpMenu.addSeparator();
		helpMenu.add(rowHeightItem = createItem());
		helpMenu.add(columnWidthItem = createItem());
		helpMenu.add(hideItem = createItem());
				
		add(helpMenu);

		// window menu
		windowMenu = createMenu();
		windowMenu.add(newWindowItem = createItem());
		windowMenu.add(arrangeItem = createItem());
		add(windowMenu);
		
		// language menu
		languageMenu = createMenu();
		// Created but left out of the language menu; it still reads the label that comes before
		// otherLanguageItem's.
		createItem();
		languageMenu.add(otherLanguageItem = createItem());

		add(languageMenu);
		
		// Accelerators are set only after every menu is built, and each createShortcut call reads
		// the next key code in the same way that labels are read.
		newItem.setAccelerator(createShortcut());
		
		// Each branch reads exactly two key codes, so cutItem and the items after it get the same
		// keys in either layout; saveItem and printItem get no accelerator.
		if (fullFileMenu)
		{
			openItem.setAccelerator(createShortcut());
			saveAsItem.setAccelerator(createShortcut());
		}
		else
		{
			closeItem.setAccelerator(createShortcut());
			exitItem.setAccelerator(createShortcut());
		}
		
		cutItem.setAccelerator(createShortcut());

		boldItem.setAccelerator(createShortcut());
		italicItem.setAccelerator(createShortcut());
		underlineItem.setAccelerator(createShortcut());
		
		borderTopItem.setAccelerator(createShortcut());
		borderBottomItem.setAccelerator(createShortcut());

		insertColumnItem.setAccelerator(createShortcut());
		deleteRowItem.setAccelerator(createShortcut());
		deleteColumnItem.setAccelerator(createShortcut());

		aboutItem.setAccelerator(createShortcut());
	}

	/**
	 * Each of these factories reads one label, so every call moves the label sequence on; a menu
	 * also gets actionListener.
	 */
	private final JMenu createMenu()
	{
		JMenu menu = new JMenu(resources.getLabel());
		menu.addActionListener(actionListener);
		return menu;
	}

	private final JMenuItem createItem()
	{
		// shared for menu items
		JMenuItem item = new JMenuItem(resources.getLabel());
		item.addActionListener(actionListener);
		return item;
	}
	
	/**
	 * Check items register actionListener too, not itemListener, so their toggles arrive as action
	 * events.
	 */
	private final JCheckBoxMenuItem createCheckItem()
	{
		// shared for menu items
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(resources.getLabel());
		item.addActionListener(actionListener);
		return item;
	}

	/**
	 * Pairs the next key code from resources with the Ctrl modifier, so calls must stay in step
	 * with the order the key codes are kept in.
	 */
	private final KeyStroke createShortcut()
	{
		// shared for shortcuts
		return KeyStroke.getKeyStroke(resources.getKeyCode(), InputEvent.CTRL_MASK);
	}
}
