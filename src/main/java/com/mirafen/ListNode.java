/*
 * Singly linked node holding one Cell value and its successor.
 */
package com.mirafen;

import app.model.Cell;

class ListNode  
{
	Cell value = new Cell();
	ListNode next;
		
}
