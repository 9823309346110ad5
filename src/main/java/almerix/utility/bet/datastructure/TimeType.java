package almerix.utility.bet.datastructure;

//time type related enum
public enum TimeType {
    /**
     * Match period a target applies to.
     */
    FULL_TIME, HALF_TIME
}
