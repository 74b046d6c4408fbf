/*
 * Declares no members, so implementing it adds only the type.
 */
package app.model;

public interface ContextAware {
}
