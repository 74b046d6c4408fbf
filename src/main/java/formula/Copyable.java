package formula;

/**
 * A value that takes over the whole state of another of its kind.
 */
interface Copyable {
  void copy(Copyable other);
}
