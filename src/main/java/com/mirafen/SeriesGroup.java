package com.mirafen;

class SeriesGroup extends Constants {
    int count;
    EntryList primaryEntries;
    EntryList secondaryEntries;

    SeriesGroup() {
        this.primaryEntries = new EntryList();
        this.secondaryEntries = new EntryList();
    }
}
