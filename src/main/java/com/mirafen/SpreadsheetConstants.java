package com.mirafen;

/**
 * Spreadsheet constants.
 */
public interface SpreadsheetConstants
{
	/**
	 * Clear prompt clear mask value.
	 */
	public final static short eClearDlg = 0;
	
	
	/**
	 * Clear formats (conditional formats and 
	 * cell formatting info which consists of 
	 * fonts, alignment options, borders etc.).
	 */
	public final static short eClearFormats = 1;
	
	/**
	 * Clear values (cell values).
	 */
	public final static short eClearValues = 2;
	
	/**
	 * Clear cell value and formats.
	 */
	public final static short eClearAll = 3;
	
	/**
	 * Row and column width will be based on normal units.
	 */
	public final static short eColWidthUnitsNormal = 0;
	
	/**
	 * Row and column width will be based on twips.
	 */
	public final static short eColWidthUnitsTwips = 1;
	
	/**
	 * Copy formulas only.
	 */
	public final static short eCopyFormulas = 1;
	
	/**
	     * Copy cell values (calculated) only.
	     */
	    public final static short eCopyValues = 2;
	    
	    /**
	     * Copy cell formats only.
	     */
	    public final static short eCopyFormats = 4;
	    
	    
	    /**
	     * Copy cell values and formulas.
	     */
	    public final static short eCopyAll = 7;
	    
	    /**
	     * Don't display sheet tabs.
	     */
	    public final static short eTabsOff = 0;
	    
	    /**
	     * display sheet tabs along bottom edge.
	     */
	    public final static short eTabsBottom = 1;
	    
	    /**
	     * display sheet tabs along top of spreadsheet.
	     */
	    public final static short eTabsTop = 2;
	    
	    /**
	     * Never show drawing layer.
	     */
	    public final static short eShowOff = 0;
	    
	    /**
	     * Always show drawing layer.
	     */
	    public final static short eShowOn = 1;
	    
	    /**
	     * Only show drawing layer when all objects will 
   * fit in sheet extent.
	     */
	    public final static short eShowAutomatic = 2;
	    
	    /**
	     * Read/Write an Excel file.
	     * (.XLS extension)
	     */
	    public final static short eFileExcel = 11;
	    
	    /**
	     * Read/Write text file with the cell values 
   * separated by tabs for each column, and newlines 
   * for each row.
	     */
	    public final static short eFileTabbedText = 3;
	    
	    /**
	     * Same as eFileTabbedText but with cell values only, 
   * without the formulas.
	     */
	    public final static short eFileTabbedTextValuesOnly = 6;
	    
	    /**
	     * Adobe PDF format.
	     */
	    public final static short eFilePdf = 14;

	    /**
	     * Shift whole rows.
	     */
	    public final static short eShiftRows = 3;
	    
	    /**
	     * Move cells down.
	     */
	    public final static short eShiftVertical = 2;
	    
	    /**
	     * Move cells left.
	     */
	    public final static short eShiftHorizontal = 1;
	    
	    /**
	     * Shift whole columns.
	     */
	    public final static short eShiftColumns = 4;
	  	  	    
	    /**
	     * Cell value types.
	     */
	    public final static short eTypeEmpty = 0;
	      
	    /**
	     * The cell value type codes run consecutively from eTypeEmpty = 0 to eTypeError = 4.
	     */
	    public final static short eTypeNumber = 1;
	      
	    /**
	     * Code for a cell that holds text.
	     */
	    public final static short eTypeText = 2;
	    
	    /**
	     * Code for a cell that holds a logical value.
	     */
	    public final static short eTypeLogical = 3;
	    
	    /**
	     * Code for a cell that holds an error value.
	     */
	    public final static short eTypeError = 4;
}
