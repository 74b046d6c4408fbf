package com.mirafen;

/**
 * Told by Workbook.clearDerived to mark the formulas it holds from the book as still in use.
 */
interface WorkbookListener
{
    void dispose();
}
