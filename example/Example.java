/*
 * Builds the library's shared scheduler through Guice, runs three words through a worker group to
 * print their lengths, then settles an over-2.5 bet and prints its status and return. Every result
 * is awaited before the scheduler is shut down.
 */
import almerix.utility.UtilityModule;
import almerix.utility.bet.BetUtility;
import almerix.utility.bet.datastructure.LBType;
import almerix.utility.bet.datastructure.PivotBias;
import almerix.utility.bet.datastructure.ResolvedBetInfo;
import almerix.utility.bet.datastructure.TargetType;
import almerix.utility.concurrent.worker.single.SharedExecutorWorkerGroup;
import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.name.Names;
import java.util.concurrent.ScheduledExecutorService;

/** Calls the library as a caller would: the shared scheduler, a worker group and a bet. */
public class Example {
    public static void main(String[] args) throws Exception {
        // The module's scheduler is bound under the COMMON_SES name. The argument 2 becomes its
        // core pool size, as ModuleAndEventTest checks with 3.
        ScheduledExecutorService ses = Guice.createInjector(new UtilityModule(2))
                .getInstance(Key.get(ScheduledExecutorService.class, Names.named(UtilityModule.COMMON_SES)));

        SharedExecutorWorkerGroup<String, Integer> group = new SharedExecutorWorkerGroup<>(ses);
        for (String message : new String[] {"alpha", "beta", "gamma"}) {
            // All three words share the stream "words", so one worker handles them one at a time.
            // Blocking on get() also keeps the output in order: alpha 5, beta 4, gamma 5.
            System.out.println(message + " -> " + group.submit("words", message, String::length).get());
        }

        // The scores are 3-1 at full time, 1-0 at half time and 0-0 at bet time. The 4 goals clear
        // the 2.5 line for a backed stake of 100 at odd 1.9.
        ResolvedBetInfo bet = BetUtility.resolveBet(3, 1, 1, 0, 0, 0, 2.5f, TargetType.OVER_FT,
                PivotBias.NEUTRAL, 100.0, 1.9, LBType.BACK);
        System.out.println("OVER 2.5 at 3-1: " + bet.betStatus + " " + bet.returnAmount.doubleValue());
        // This runs only after every future and the bet have been awaited, so no submitted work is
        // cut off.
        ses.shutdown();
    }
}
