/*
 * Each TargetType constant carries one of these three pivot kinds.
 */
package almerix.utility.bet.datastructure;

public enum PivotType {
    HDP, TOTAL, ONE_TWO
}
