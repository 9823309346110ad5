/*
 * Enumerates targets, each tagged with a numeric code, display text, pivot kind and time period. A
 * static TreeMap built once during class initialisation indexes every constant by its code, so
 * fromInt and getDispTextFromInt look targets up by number and getNumOfValues counts them. Codes
 * run from 0x00 to 0x11 with no gaps, eighteen constants in all.
 */
package almerix.utility.bet.datastructure;

import java.util.TreeMap;

public enum TargetType {
    OVER_FT(0x00, "OVER FT", PivotType.TOTAL, TimeType.FULL_TIME),
    UNDER_FT(0x01, "UNDER FT", PivotType.TOTAL, TimeType.FULL_TIME),
    GIVE_FT(0x02, "GIVE FT", PivotType.HDP, TimeType.FULL_TIME),
    TAKE_FT(0x03, "TAKE FT", PivotType.HDP, TimeType.FULL_TIME),

    ONE_FT(0x04, "ONE FT", PivotType.ONE_TWO, TimeType.FULL_TIME),
    TWO_FT(0x05, "TWO FT", PivotType.ONE_TWO, TimeType.FULL_TIME),
    DRAW_FT(0x06, "DRAW FT", PivotType.ONE_TWO, TimeType.FULL_TIME),

    OVER_HT(0x07, "OVER HT", PivotType.TOTAL, TimeType.HALF_TIME),
    UNDER_HT(0x08, "UNDER HT", PivotType.TOTAL, TimeType.HALF_TIME),

    GIVE_HT(0x09, "GIVE HT", PivotType.HDP, TimeType.HALF_TIME),
    TAKE_HT(0x0A, "TAKE HT", PivotType.HDP, TimeType.HALF_TIME),

    ONE_HT(0x0B, "ONE HT", PivotType.ONE_TWO, TimeType.HALF_TIME),
    TWO_HT(0x0C, "TWO HT", PivotType.ONE_TWO, TimeType.HALF_TIME),
    DRAW_HT(0x0D, "DRAW HT", PivotType.ONE_TWO, TimeType.HALF_TIME),

    HOME_FT(0x0E, "HOME FT", PivotType.HDP, TimeType.FULL_TIME),
    AWAY_FT(0x0F, "AWAY FT", PivotType.HDP, TimeType.FULL_TIME),

    HOME_HT(0x10, "HOME HT", PivotType.HDP, TimeType.HALF_TIME),
    AWAY_HT(0x11, "AWAY HT", PivotType.HDP, TimeType.HALF_TIME),
    ;
    public static int getNumOfValues()
    {
        // Counts the map's keys, which equals the number of constants only while every code is
        // unique, since a repeated code overwrites the earlier entry.
        return _map.size();
    }

    private int _value;

    public int value()
    {
        return _value;
    }

    private String _display;

    public String display(){
        return _display;
    }

    public String dispText(){
        return _display;
    }

    private PivotType _pivotType;

    public PivotType pivotType(){
        return _pivotType;
    }

    private TimeType _timeType;

    /**
     * Returns the TimeType given at construction, FULL_TIME or HALF_TIME.
     */
    public TimeType eventMinorCategory(){
        return _timeType;
    }

    private static final TreeMap<Integer,TargetType> _map;
    static {
        // Runs after every constant has been constructed, so values() is complete here and no
        // constructor can rely on the map.
        _map = new TreeMap<Integer,TargetType>();
        for(TargetType type: values()){
            _map.put(type.value(), type);

        }

    }

    public static String getDispTextFromInt( int typeInt )
    {
        // An unknown code makes fromInt return null, so this call then throws
        // NullPointerException.
        return fromInt( typeInt ).dispText();
    }

    public static TargetType fromInt(int seqNo) {
        // Returns null for a code with no constant, for example 0x12.
        return _map.get(seqNo);
    }

    private TargetType(int no,  String display, PivotType pivotType, TimeType timeType){
        _value = no;

        _display = display;
        _pivotType = pivotType;
        _timeType = timeType;
    }
}
