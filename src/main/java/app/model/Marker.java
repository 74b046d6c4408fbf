/*
 * Pairs a symbol with a text position, plus a length and an index.
 */
package app.model;

public class Marker 
{
	public char symbol;
	
	public int position;
	public int length;
	
	public int index;

}
