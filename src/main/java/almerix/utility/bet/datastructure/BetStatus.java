/*
 * Lists the four outcomes a resolved bet can be given, including rejection.
 */
package almerix.utility.bet.datastructure;

public enum BetStatus {
    WIN, DRAW, LOSS, REJECTED
}
