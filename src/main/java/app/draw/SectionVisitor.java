/*
 * Callback that receives a SectionPosition for each position visited.
 */
package app.draw;

public interface SectionVisitor {

	public void visit(SectionPosition p);
}
