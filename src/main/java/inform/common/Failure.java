/*
 * Two-valued enum with constants FALSE and THROW.
 */
package inform.common;

public enum Failure {
  FALSE, THROW
}
