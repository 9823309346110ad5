/*
 * Mutable holder pairing a bet's resolved status with its return amount, both public fields set
 * through setters.
 */
package almerix.utility.bet.datastructure;

import java.math.BigDecimal;

public class ResolvedBetInfo{
    public BetStatus betStatus;
    public BigDecimal returnAmount;

    public void ResolvedBetInfo(){

    }

    public void setStatus(BetStatus status) {
        this.betStatus = status;
    }

    public void  setReturnAmount(BigDecimal amount) {
        this.returnAmount = amount;
    }
}
