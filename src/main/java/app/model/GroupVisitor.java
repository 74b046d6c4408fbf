/*
 * Callback interface whose apply method receives a DateContext.
 */
package app.model;

public abstract interface GroupVisitor
{
  public abstract void apply(DateContext context);
}
