/*
 * Reports whether something is editable, visible and selectable.
 */
package com.mirafen;

interface StateQuery
{
   boolean isEditable();
   boolean isVisible();
   boolean isSelectable();
}
