/*
 * Settles one bet against a match score and returns its status and a signed return amount, or null
 * when any score, pivot, stake or odd is missing. resolveBet sums the goals and works out the
 * favoured and non-favoured goals scored since the bet, using the current score as a baseline.
 * When the pivot is nonzero, it rewrites home and away targets into give and take targets. It then
 * reduces each target to a signed difference from the line and maps that onto a win, half win,
 * draw, half loss or loss band. The private setters fill the ResolvedBetInfo, and LAY bets swap
 * the outcomes and amounts of a back bet.
 */
package almerix.utility.bet;

import java.math.BigDecimal;

import almerix.utility.bet.datastructure.BetStatus;
import almerix.utility.bet.datastructure.LBType;
import almerix.utility.bet.datastructure.PivotBias;
import almerix.utility.bet.datastructure.ResolvedBetInfo;
import almerix.utility.bet.datastructure.TargetType;
import almerix.utility.bet.datastructure.Utility;

public class BetUtility {

	/**
	 * Stateless entry point: each call builds and returns its own ResolvedBetInfo. Full-time and
	 * half-time scores are totals for the match, and the current scores are what had been scored
	 * when the bet was placed. Only LAY is treated as a lay bet; a null or any other lbType takes
	 * the back outcomes, because LBType.LAY.equals(null) is false.
	 */
	public static ResolvedBetInfo resolveBet(Integer ftHostGoals, Integer ftGuestGoals, Integer htHostGoals,
			Integer htGuestGoals, Integer currentHostGoals, Integer currentGuestGoals, Float serverPivot,
			TargetType targetType, PivotBias pivotBias, Double betStake, Double betOdd, LBType lbType) {
		
		ResolvedBetInfo resolvedBetInfo = new ResolvedBetInfo();

		if (ftHostGoals == null || ftGuestGoals == null || htHostGoals == null || htGuestGoals == null || currentHostGoals == null
				|| currentGuestGoals == null || serverPivot == null || betStake == null || betOdd == null) {
			return null;
		}
		
		// Only the size of the line is kept, so which side gives the handicap comes from
		// pivotBias, not from the pivot's sign.
		float pivotValue = Math.abs(Utility.computePivotValueFromString(String.valueOf(serverPivot)));

		// These totals are not net of the current score, so over/under and 1X2 targets settle on
		// the whole half or match.
		int totalFTGoals = ftHostGoals + ftGuestGoals;
		int totalHTGoals = htHostGoals + htGuestGoals;

		int ftFavGoals;
		int ftNonFavGoals;
		int htFavGoals;
		int htNonFavGoals;

		// Goals since the bet, per side. Example: full time 3-1, current 1-0, host favoured gives
		// ftFavGoals 2 and ftNonFavGoals 1.
		if (pivotBias == PivotBias.GUEST) {
			// guest is favored
			ftFavGoals = ftGuestGoals - currentGuestGoals;
			ftNonFavGoals = ftHostGoals - currentHostGoals;

			htFavGoals = htGuestGoals - currentGuestGoals;
			htNonFavGoals = htHostGoals - currentHostGoals;
		} else {
			// host is favored
			ftFavGoals = ftHostGoals - currentHostGoals;
			ftNonFavGoals = ftGuestGoals - currentGuestGoals;

			htFavGoals = htHostGoals - currentHostGoals;
			htNonFavGoals = htGuestGoals - currentGuestGoals;
		}

		// With a nonzero line, a home or away pick becomes give when the picked side is favoured
		// and take otherwise. For example, AWAY_FT with HOST bias becomes TAKE_FT. With a zero
		// line the targets stay and are settled by the HOME/AWAY cases below.
		if (!serverPivot.equals(0F)) {
			switch (targetType) {
			case HOME_HT:
				targetType = pivotBias.equals(PivotBias.HOST) ? TargetType.GIVE_HT : TargetType.TAKE_HT;
				break;
			case HOME_FT:
				targetType = pivotBias.equals(PivotBias.HOST) ? TargetType.GIVE_FT : TargetType.TAKE_FT;
				break;
			case AWAY_HT:
				targetType = pivotBias.equals(PivotBias.HOST) ? TargetType.TAKE_HT : TargetType.GIVE_HT;
				break;
			case AWAY_FT:
				targetType = pivotBias.equals(PivotBias.HOST) ? TargetType.TAKE_FT : TargetType.GIVE_FT;
				break;
			}
		}

		switch (targetType) {
		case OVER_FT:
			// Over bets win as the total passes the line. Example: 3 goals with pivot 2.5 gives
			// 0.5, a full win; pivot 2.75 gives 0.25, a half win; pivot 3 gives 0, a draw. The
			// exact float comparisons hold for quarter-step lines, which floats represent exactly.
			float ftOverPivotValueDiff = totalFTGoals - pivotValue;
			if (ftOverPivotValueDiff >= 0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayLossBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else if (ftOverPivotValueDiff > 0 && ftOverPivotValueDiff < 0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayLossHalfBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinHalfBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else if (ftOverPivotValueDiff == 0) {
				setDrawBetInfo(resolvedBetInfo);
			} else if (ftOverPivotValueDiff < 0 && ftOverPivotValueDiff > -0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayWinHalfBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossHalfBetInfo(resolvedBetInfo, betStake);
				}
			} else if (ftOverPivotValueDiff <= -0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayWinBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossBetInfo(resolvedBetInfo, betStake);
				}
			}
			break;
		case UNDER_FT:
			// Same difference as the over case, with the bands flipped: a total above the line
			// loses. For example, 3 goals against pivot 2.25 gives 0.75, a full loss for a back
			// bet.
			float ftUnderPivotValueDiff = totalFTGoals - pivotValue;
			if (ftUnderPivotValueDiff >= 0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayWinBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossBetInfo(resolvedBetInfo, betStake);
				}
			} else if (ftUnderPivotValueDiff > 0 && ftUnderPivotValueDiff < 0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayWinHalfBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossHalfBetInfo(resolvedBetInfo, betStake);
				}
			} else if (ftUnderPivotValueDiff == 0) {
				setDrawBetInfo(resolvedBetInfo);
			} else if (ftUnderPivotValueDiff < 0 && ftUnderPivotValueDiff > -0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayLossHalfBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinHalfBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else if (ftUnderPivotValueDiff <= -0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayLossBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			}
			break;
		case OVER_HT:
			// Mirrors OVER_FT, but uses half-time totals.
			float htOverPivotValueDiff = totalHTGoals - pivotValue;
			if (htOverPivotValueDiff >= 0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayLossBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else if (htOverPivotValueDiff > 0 && htOverPivotValueDiff < 0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayLossHalfBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinHalfBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else if (htOverPivotValueDiff == 0) {
				setDrawBetInfo(resolvedBetInfo);
			} else if (htOverPivotValueDiff < 0 && htOverPivotValueDiff > -0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayWinHalfBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossHalfBetInfo(resolvedBetInfo, betStake);
				}
			} else if (htOverPivotValueDiff <= -0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayWinBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossBetInfo(resolvedBetInfo, betStake);
				}
			}
			break;
		case UNDER_HT:
			// Mirrors UNDER_FT, but uses half-time totals.
			float htUnderPivotValueDiff = totalHTGoals - pivotValue;
			if (htUnderPivotValueDiff >= 0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayWinBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossBetInfo(resolvedBetInfo, betStake);
				}
			} else if (htUnderPivotValueDiff > 0 && htUnderPivotValueDiff < 0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayWinHalfBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossHalfBetInfo(resolvedBetInfo, betStake);
				}
			} else if (htUnderPivotValueDiff == 0) {
				setDrawBetInfo(resolvedBetInfo);
			} else if (htUnderPivotValueDiff < 0 && htUnderPivotValueDiff > -0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayLossHalfBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinHalfBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else if (htUnderPivotValueDiff <= -0.5) {
				if (LBType.LAY.equals(lbType)) {
					setLayLossBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			}
			break;
		case HOME_FT:
			if (!serverPivot.equals(0F)) {
				break;
			}
			// Zero-line pick: host goals since the bet minus guest goals since the bet. Example:
			// full time 2-1 from a 1-1 start gives 1-0 = 1, a win; an equal net score gives 0, a
			// draw with a zero return. Integer goals never fall into the half bands.
			float ftHomePivotValueDiff = ftHostGoals - currentHostGoals - (ftGuestGoals - currentGuestGoals);
			mapPivotValueDiffToResult(ftHomePivotValueDiff, resolvedBetInfo, betStake, betOdd, lbType);
			break;
		case AWAY_FT:
			if (!serverPivot.equals(0F)) {
				break;
			}
			float ftAwayPivotValueDiff = ftGuestGoals - currentGuestGoals - (ftHostGoals - currentHostGoals);
			mapPivotValueDiffToResult(ftAwayPivotValueDiff, resolvedBetInfo, betStake, betOdd, lbType);
			break;
		case HOME_HT:
			if (!serverPivot.equals(0F)) {
				break;
			}
			float htHomePivotValueDiff = htHostGoals - currentHostGoals - (htGuestGoals - currentGuestGoals);
			mapPivotValueDiffToResult(htHomePivotValueDiff, resolvedBetInfo, betStake, betOdd, lbType);
			break;
		case AWAY_HT:
			if (!serverPivot.equals(0F)) {
				break;
			}
			float htAwayPivotValueDiff = htGuestGoals - currentGuestGoals - (htHostGoals - currentHostGoals);
			mapPivotValueDiffToResult(htAwayPivotValueDiff, resolvedBetInfo, betStake, betOdd, lbType);
			break;
		case ONE_FT:
			// The 1X2 cases take the odd minus one, so the setters produce net profit. Example:
			// stake 10 at odd 2.5 pays 10 * 1.5 = 15 on a back win, and -15 on a lay loss. The
			// result uses the full-time score, not goals since the bet.
			if (ftHostGoals > ftGuestGoals) {
				betOdd -= 1;
				if (LBType.LAY.equals(lbType)) {
					setLayLossBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else {
				if (LBType.LAY.equals(lbType)) {
					setLayWinBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossBetInfo(resolvedBetInfo, betStake);
				}
			}
			break;
		case TWO_FT:
			if (ftHostGoals < ftGuestGoals) {
				betOdd -= 1;
				if (LBType.LAY.equals(lbType)) {
					setLayLossBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else {
				if (LBType.LAY.equals(lbType)) {
					setLayWinBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossBetInfo(resolvedBetInfo, betStake);
				}
			}
			break;
		case DRAW_FT:
			// equals compares the Integer values; == would compare boxed references and can fail
			// for larger counts.
			if (ftHostGoals.equals(ftGuestGoals)) {
				betOdd -= 1;
				if (LBType.LAY.equals(lbType)) {
					setLayLossBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else {
				if (LBType.LAY.equals(lbType)) {
					setLayWinBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossBetInfo(resolvedBetInfo, betStake);
				}
			}
			break;
		case ONE_HT:
			// Mirrors ONE_FT, but uses the half-time score.
			if (htHostGoals > htGuestGoals) {
				betOdd -= 1;
				if (LBType.LAY.equals(lbType)) {
					setLayLossBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else {
				if (LBType.LAY.equals(lbType)) {
					setLayWinBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossBetInfo(resolvedBetInfo, betStake);
				}
			}
			break;
		case TWO_HT:
			if (htHostGoals < htGuestGoals) {
				betOdd -= 1;
				if (LBType.LAY.equals(lbType)) {
					setLayLossBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else {
				if (LBType.LAY.equals(lbType)) {
					setLayWinBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossBetInfo(resolvedBetInfo, betStake);
				}
			}
			break;
		case DRAW_HT:
			// Mirrors DRAW_FT with half-time goals, and again needs value equality on the boxed
			// Integers.
			if (htHostGoals.equals(htGuestGoals)) {
				betOdd -= 1;
				if (LBType.LAY.equals(lbType)) {
					setLayLossBetInfo(resolvedBetInfo, betStake, betOdd);
				} else {
					setWinBetInfo(resolvedBetInfo, betStake, betOdd);
				}
			} else {
				if (LBType.LAY.equals(lbType)) {
					setLayWinBetInfo(resolvedBetInfo, betStake);
				} else {
					setLossBetInfo(resolvedBetInfo, betStake);
				}
			}
			break;
		case GIVE_FT:
			// Favoured margin since the bet minus the line. Example: favoured side scores 2 and
			// the other 0, so pivot 1.5 gives 0.5, a win, and pivot 1.75 gives 0.25, a half win.
			float fullGiveGoalDiff = ftFavGoals - ftNonFavGoals;
			float fullGivePivotValueDiff = fullGiveGoalDiff - pivotValue;
			mapPivotValueDiffToResult(fullGivePivotValueDiff, resolvedBetInfo, betStake, betOdd, lbType);
			break;
		case TAKE_FT:
			// Equals the negative of the give difference, so take is the other side of the same
			// handicap. With the same 2-0 and pivot 1.5, this gives 0 - (2 - 1.5) = -0.5, a full
			// loss.
			float fullTakePivotValueDiff = ftNonFavGoals - (ftFavGoals - pivotValue);
			mapPivotValueDiffToResult(fullTakePivotValueDiff, resolvedBetInfo, betStake, betOdd, lbType);
			break;
		case GIVE_HT:
			// Mirrors GIVE_FT, but uses half-time goals since the bet.
			float halfGiveGoalDiff = htFavGoals - htNonFavGoals;
			float halfGivePivotValueDiff = halfGiveGoalDiff - pivotValue;
			mapPivotValueDiffToResult(halfGivePivotValueDiff, resolvedBetInfo, betStake, betOdd, lbType);
			break;
		case TAKE_HT:
			// Mirrors TAKE_FT, but uses half-time goals since the bet.
			float halfTakePivotValueDiff = htNonFavGoals - (htFavGoals - pivotValue);
			mapPivotValueDiffToResult(halfTakePivotValueDiff, resolvedBetInfo, betStake, betOdd, lbType);
			break;
		}

		return resolvedBetInfo;
	}

	/**
	 * Shared banding for handicap and zero-line targets: 0.5 or more is a full win, between 0 and
	 * 0.5 a half win, exactly 0 a draw, and the negatives mirror these as losses. For LAY, each
	 * win band becomes the matching loss band and each loss band the matching win band.
	 */
	private static void mapPivotValueDiffToResult(float pivotValueDiff, ResolvedBetInfo resolvedBetInfo, Double betStake, Double betOdd,
			LBType lbType) {
		if (pivotValueDiff >= 0.5) {
			if (LBType.LAY.equals(lbType)) {
				setLayLossBetInfo(resolvedBetInfo, betStake, betOdd);
			} else {
				setWinBetInfo(resolvedBetInfo, betStake, betOdd);
			}
		} else if (pivotValueDiff > 0 && pivotValueDiff < 0.5) {
			if (LBType.LAY.equals(lbType)) {
				setLayLossHalfBetInfo(resolvedBetInfo, betStake, betOdd);
			} else {
				setWinHalfBetInfo(resolvedBetInfo, betStake, betOdd);
			}
		} else if (pivotValueDiff == 0) {
			setDrawBetInfo(resolvedBetInfo);
		} else if (pivotValueDiff < 0 && pivotValueDiff > -0.5) {
			if (LBType.LAY.equals(lbType)) {
				setLayWinHalfBetInfo(resolvedBetInfo, betStake);
			} else {
				setLossHalfBetInfo(resolvedBetInfo, betStake);
			}
		} else if (pivotValueDiff <= -0.5) {
			if (LBType.LAY.equals(lbType)) {
				setLayWinBetInfo(resolvedBetInfo, betStake);
			} else {
				setLossBetInfo(resolvedBetInfo, betStake);
			}
		}
	}

	/**
	 * Back win returns stake times the odd as passed in: reduced by one for 1X2, unchanged for
	 * handicap and over/under. new BigDecimal(double) keeps the exact binary value of the product,
	 * so a result such as 0.1 carries a long expansion.
	 */
	private static void setWinBetInfo(ResolvedBetInfo resolvedBetInfo, Double betStake, Double betOdd) {
		resolvedBetInfo.setStatus(BetStatus.WIN);
		resolvedBetInfo.setReturnAmount(new BigDecimal(betStake * betOdd));
	}

	private static void setLossBetInfo(ResolvedBetInfo resolvedBetInfo, Double betStake) {
		resolvedBetInfo.setStatus(BetStatus.LOSS);
		// Back loss forfeits the whole stake as a negative amount.
		resolvedBetInfo.setReturnAmount(new BigDecimal(-betStake));
	}

	private static void setDrawBetInfo(ResolvedBetInfo resolvedBetInfo) {
		resolvedBetInfo.setStatus(BetStatus.DRAW);
		// Draw returns nothing either way, so the amount is zero.
		resolvedBetInfo.setReturnAmount(new BigDecimal(0));
	}

	private static void setWinHalfBetInfo(ResolvedBetInfo resolvedBetInfo, Double betStake, Double betOdd) {
		resolvedBetInfo.setStatus(BetStatus.WIN);
		// Half win pays half of stake times odd. For example, 10 at 1.9 gives 9.5.
		resolvedBetInfo.setReturnAmount(new BigDecimal((betStake * betOdd) / 2));
	}

	private static void setLossHalfBetInfo(ResolvedBetInfo resolvedBetInfo, Double betStake) {
		resolvedBetInfo.setStatus(BetStatus.LOSS);
		// Half loss forfeits half the stake. For example, stake 10 gives -5.
		resolvedBetInfo.setReturnAmount(new BigDecimal(-betStake / 2));
	}

	private static void setLayWinBetInfo(ResolvedBetInfo resolvedBetInfo, Double betStake) {
		resolvedBetInfo.setStatus(BetStatus.WIN);
		// Lay win keeps the backer's stake.
		resolvedBetInfo.setReturnAmount(new BigDecimal(betStake));
	}

	private static void setLayLossBetInfo(ResolvedBetInfo resolvedBetInfo, Double betStake, Double betOdd) {
		resolvedBetInfo.setStatus(BetStatus.LOSS);
		// Lay loss pays out stake times odd. For example, 10 at 1.9 gives -19.
		resolvedBetInfo.setReturnAmount(new BigDecimal(-betStake * betOdd));
	}

	private static void setLayWinHalfBetInfo(ResolvedBetInfo resolvedBetInfo, Double betStake) {
		resolvedBetInfo.setStatus(BetStatus.WIN);
		// Lay half win keeps half the stake.
		resolvedBetInfo.setReturnAmount(new BigDecimal(betStake / 2));
	}

	private static void setLayLossHalfBetInfo(ResolvedBetInfo resolvedBetInfo, Double betStake, Double betOdd) {
		resolvedBetInfo.setStatus(BetStatus.LOSS);
		// Lay half loss pays half of stake times odd. For example, 10 at 1.9 gives -9.5.
		resolvedBetInfo.setReturnAmount(new BigDecimal(-betStake * betOdd / 2));
	}

}
