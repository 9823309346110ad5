/*
 * Plain three-constant enum whose ordinal order is NEUTRAL, HOST, GUEST.
 */
package almerix.utility.bet.datastructure;

public enum PivotBias {
    NEUTRAL, HOST, GUEST
}
