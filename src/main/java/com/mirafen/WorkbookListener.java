package com.mirafen;

/**
 * Told by Workbook.clearDerived to drop what it derived from the book.
 */
interface WorkbookListener
{
    void dispose();
}
