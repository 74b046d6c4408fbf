package com.mirafen;

/**
 * Base of the xlsx importer: the View it fills and the package it reads.
 */
abstract class CellStyleSource {
    protected final View Book;

    protected final XlsxSource FileSource;

    CellStyleSource(XlsxSource source, View view) {
        this.FileSource = source;
        this.Book = view;
    }
}
