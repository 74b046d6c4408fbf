package formula;

/**
 * Scratch space an evaluator keeps for its functions.
 */
final class Workspace {
}
