/*
 * A Point2 with a next reference, so entries can form a singly linked chain.
 */
package com.mirafen;

class LinkedEntry extends app.draw.Point2 {

    LinkedEntry next;
    
    LinkedEntry(int x, int y) {
    	super(x, y);
    }
    
}
