/*
 * Plain two-constant enum with no fields or behaviour.
 */
package almerix.utility.bet.datastructure;

public enum LBType {
    LAY,BACK
}
