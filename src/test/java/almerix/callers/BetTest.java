/*
 * Tests bet settlement from full-time, half-time and bet-time scores. It covers over/under lines,
 * including quarter lines that settle half won or half lost, and handicaps counted only from goals
 * after the bet. It also checks home/away targets turned into give/take by pivot bias, 1X2 bets
 * paying the odd less one, lay bets negating the back result, and null for a missing score. The
 * pivot-line parser and the target lookup are tested as well.
 */
package almerix.callers;

import static org.junit.jupiter.api.Assertions.*;

import almerix.utility.bet.BetUtility;
import almerix.utility.bet.datastructure.BetStatus;
import almerix.utility.bet.datastructure.LBType;
import almerix.utility.bet.datastructure.PivotBias;
import almerix.utility.bet.datastructure.ResolvedBetInfo;
import almerix.utility.bet.datastructure.TargetType;
import almerix.utility.bet.datastructure.Utility;
import org.junit.jupiter.api.Test;

class BetTest {

    /** Full time 3-1, half time 1-0, 1-0 when the bet was placed; stake 100 at odd 2. */
    private static ResolvedBetInfo settle(float pivot, TargetType target, PivotBias bias, LBType lbType) {
        return BetUtility.resolveBet(3, 1, 1, 0, 1, 0, pivot, target, bias, 100.0, 2.0, lbType);
    }

    /**
     * returnAmount is read through doubleValue() and compared with a 1e-9 tolerance, so tiny
     * rounding does not fail the checks.
     */
    private static void assertOutcome(BetStatus status, double amount, ResolvedBetInfo info) {
        assertEquals(status, info.betStatus);
        assertEquals(amount, info.returnAmount.doubleValue(), 1e-9);
    }

    @Test
    void settlesOverAtFullTimeAndUnderAtHalfTimeInEachBand() {
        // There are 4 goals at full time. Over 3.5 wins 200, 3.75 wins half at 100, 4 pushes at 0,
        // 4.25 loses half at -50, and 4.5 loses the stake at -100.
        assertOutcome(BetStatus.WIN, 200, settle(3.5f, TargetType.OVER_FT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.WIN, 100, settle(3.75f, TargetType.OVER_FT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.DRAW, 0, settle(4f, TargetType.OVER_FT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.LOSS, -50, settle(4.25f, TargetType.OVER_FT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.LOSS, -100, settle(4.5f, TargetType.OVER_FT, PivotBias.HOST, LBType.BACK));

        // Half time had 1 goal. Under 1.5 wins, 1.25 wins half, 1 pushes, 0.75 loses half and 0.5
        // loses.
        assertOutcome(BetStatus.WIN, 200, settle(1.5f, TargetType.UNDER_HT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.WIN, 100, settle(1.25f, TargetType.UNDER_HT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.DRAW, 0, settle(1f, TargetType.UNDER_HT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.LOSS, -50, settle(0.75f, TargetType.UNDER_HT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.LOSS, -100, settle(0.5f, TargetType.UNDER_HT, PivotBias.HOST, LBType.BACK));
    }

    @Test
    void handicapCountsGoalsFromTheScoreAtBetTime() {
        // the host won 3-1 but only 2-1 after the bet
        assertOutcome(BetStatus.DRAW, 0, settle(1f, TargetType.GIVE_FT, PivotBias.HOST, LBType.BACK));
        // After the bet the host scored 2 and the guest 1, a margin of 1. Giving 1.25 therefore
        // loses half (-50), and taking 1.25 wins half (100).
        assertOutcome(BetStatus.LOSS, -50, settle(1.25f, TargetType.GIVE_FT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.WIN, 100, settle(1.25f, TargetType.TAKE_FT, PivotBias.HOST, LBType.BACK));
        // the guest as favourite lost 1-2 after the bet
        assertOutcome(BetStatus.LOSS, -100, settle(0.5f, TargetType.GIVE_FT, PivotBias.GUEST, LBType.BACK));
        // no goal at half time after the bet
        assertOutcome(BetStatus.WIN, 200, settle(0.5f, TargetType.TAKE_HT, PivotBias.HOST, LBType.BACK));
    }

    @Test
    void homeAndAwayTurnIntoGiveAndTakeByPivotBiasUnlessPivotIsZero() {
        // With HOST bias, HOME_FT settles like GIVE_FT (-50) and AWAY_FT like TAKE_FT (100). With
        // GUEST bias, home takes 1.25 on a margin of 1 and wins fully. With pivot 0, the host's
        // 1-goal lead wins, while half time's 0-0 after the bet pushes.
        assertOutcome(BetStatus.LOSS, -50, settle(1.25f, TargetType.HOME_FT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.WIN, 100, settle(1.25f, TargetType.AWAY_FT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.WIN, 200, settle(1.25f, TargetType.HOME_FT, PivotBias.GUEST, LBType.BACK));
        assertOutcome(BetStatus.WIN, 200, settle(0f, TargetType.HOME_FT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.DRAW, 0, settle(0f, TargetType.AWAY_HT, PivotBias.HOST, LBType.BACK));
    }

    @Test
    void oneTwoDrawSettlesWithTheOddLessOneAndLayInvertsTheOutcome() {
        // Here the bet-time score is 0-0. A host win backed at odd 2.5 returns 100 × (2.5 − 1) =
        // 150, and laying it returns -150.
        ResolvedBetInfo one = BetUtility.resolveBet(3, 1, 1, 0, 0, 0, 0f, TargetType.ONE_FT, PivotBias.HOST, 100.0, 2.5, LBType.BACK);
        assertOutcome(BetStatus.WIN, 150, one);
        ResolvedBetInfo layOne = BetUtility.resolveBet(3, 1, 1, 0, 0, 0, 0f, TargetType.ONE_FT, PivotBias.HOST, 100.0, 2.5, LBType.LAY);
        assertOutcome(BetStatus.LOSS, -150, layOne);
        // Half time was 1-0, so a backed draw loses. A laid guest win at odd 2 gains 100. Laying
        // results that back +100 and -50 gives -100 and +50.
        assertOutcome(BetStatus.LOSS, -100, settle(0f, TargetType.DRAW_HT, PivotBias.HOST, LBType.BACK));
        assertOutcome(BetStatus.WIN, 100, settle(0f, TargetType.TWO_FT, PivotBias.HOST, LBType.LAY));
        assertOutcome(BetStatus.LOSS, -100, settle(3.75f, TargetType.OVER_FT, PivotBias.HOST, LBType.LAY));
        assertOutcome(BetStatus.WIN, 50, settle(1.25f, TargetType.GIVE_FT, PivotBias.HOST, LBType.LAY));
    }

    @Test
    void missingScoreGivesNull() {
        // A missing full-time host score yields null instead of an exception.
        assertNull(BetUtility.resolveBet(null, 1, 1, 0, 0, 0, 0f, TargetType.ONE_FT, PivotBias.HOST, 100.0, 2.0, LBType.BACK));
    }

    @Test
    void readsPivotLines() {
        // A pair written with '-' or '/' averages its two ends, so 0.5 and 1 give 0.75 after
        // trimming spaces. The leading minus in "-1-1.5" still gives the positive 1.25. A blank
        // string gives 0, and an unparsable one gives Float.MIN_VALUE, the smallest positive
        // float.
        assertEquals(2.5f, Utility.computePivotValueFromString("2.5"));
        assertEquals(0.75f, Utility.computePivotValueFromString("0.5-1"));
        assertEquals(0.75f, Utility.computePivotValueFromString(" 0.5/1 "));
        assertEquals(1.25f, Utility.computePivotValueFromString("-1-1.5"));
        assertEquals(0f, Utility.computePivotValueFromString("  "));
        assertEquals(Float.MIN_VALUE, Utility.computePivotValueFromString("a/b"));
    }

    @Test
    void looksUpBetTargets() {
        // Codes map to targets and display texts. An unmapped code gives null rather than
        // throwing, and there are 18 targets in all.
        assertEquals(TargetType.HOME_FT, TargetType.fromInt(0x0E));
        assertEquals("TAKE HT", TargetType.getDispTextFromInt(0x0A));
        assertNull(TargetType.fromInt(0x12));
        assertEquals(18, TargetType.getNumOfValues());
    }
}
