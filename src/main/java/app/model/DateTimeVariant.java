/*
 * Declares a CellBase subtype that adds no members of its own.
 */
package app.model;

public class DateTimeVariant extends CellBase
{
}
