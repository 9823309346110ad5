/*
 * Tests timed access keys, HMAC-SHA1 signing and text cleaning. A key is made from a user, a
 * password and a date, and verifies only with the same password while the date is recent enough.
 * The test covers both key forms, concurrent use and malformed input, then checks that both ways
 * of building a signing context give the same signature and that the text cleaners strip what they
 * should.
 */
package almerix.callers;

import static org.junit.jupiter.api.Assertions.*;

import almerix.utility.AccessKeyGenerator;
import almerix.utility.StringUtility;
import almerix.utility.crypto.Crypto;
import almerix.utility.crypto.HamcSHA1Context;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.crypto.Mac;
import org.junit.jupiter.api.Test;

class KeyAndTextTest {

    private static final long MINUTE = 60_000L;

    @Test
    void dateStampedKeyVerifiesForFiveMinutesWithItsOwnPassword() {
        // Without a date argument, the key is stamped with the current time.
        String key = AccessKeyGenerator.hashCredentialsWithDate("user", "secret");

        assertTrue(AccessKeyGenerator.verifyTimedCredentials("user", "secret", key));
        assertFalse(AccessKeyGenerator.verifyTimedCredentials("user", "other", key));
        // A key stamped six minutes ago no longer verifies, consistent with the five-minute window
        // in the test's name.
        String old = AccessKeyGenerator.hashCredentialsWithDate("user", "secret", new Date(System.currentTimeMillis() - 6 * MINUTE));
        assertFalse(AccessKeyGenerator.verifyTimedCredentials("user", "secret", old));
    }

    @Test
    void classicKeyVerifiesWithinThresholdOnly() {
        String key = AccessKeyGenerator.timedCredentials("user", "secret");
        // The classic key is 32 lowercase hex characters.
        assertTrue(key.matches("[0-9a-f]{32}"));
        assertTrue(AccessKeyGenerator.verifyTimedCredentials("user", "secret", key));

        String old = AccessKeyGenerator.timedCredentials("user", "secret", new Date(System.currentTimeMillis() - 5 * MINUTE), "GMT-0:00");
        // The last argument is a threshold. A key five minutes old fails a threshold of 2 but
        // passes one of 10.
        assertFalse(AccessKeyGenerator.verifyTimedCredentials("user", "secret", old, 2));
        assertTrue(AccessKeyGenerator.verifyTimedCredentials("user", "secret", old, 10));
    }

    @Test
    void keysMadeAndVerifiedOnManyThreadsAtOnce() throws Exception {
        List<Date> dates = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        // The 2000 dates step back 97 seconds each from now. Their keys are made on this thread
        // first and serve as reference values.
        for (int i = 0; i < 2000; i++) {
            dates.add(new Date(System.currentTimeMillis() - i * 97_000L));
            keys.add(AccessKeyGenerator.hashCredentialsWithDate("user", "secret", dates.get(i)));
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<Boolean>> results = new ArrayList<>();
            for (int i = 0; i < 2000; i++) {
                int n = i;
                // Each pooled task must rebuild the same key. Its key must also verify exactly
                // when its age, n × 97 seconds, is under 300, which holds for n = 0 to 3 (291 s)
                // but not n = 4 (388 s). Eight threads check that making and verifying keys gives
                // the same answers under concurrency.
                results.add(pool.submit(() -> keys.get(n).equals(AccessKeyGenerator.hashCredentialsWithDate("user", "secret", dates.get(n)))
                        && AccessKeyGenerator.verifyTimedCredentials("user", "secret", keys.get(n)) == (n * 97 < 300)));
            }
            for (Future<Boolean> result : results) {
                assertTrue(result.get());
            }
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    void malformedKeyIsRefused() {
        // A key with non-hex characters and one too short are both refused with false rather than
        // an exception.
        assertFalse(AccessKeyGenerator.verifyTimedCredentials("user", "secret", "zz" + "0".repeat(30)));
        assertFalse(AccessKeyGenerator.verifyTimedCredentials("user", "secret", "short"));
    }

    @Test
    void signsWithHmacSha1ThroughBothContexts() throws Exception {
        String expected = "effcdf6ae5eb2fa2d27416d5f184df9c259a7c79";
        String message = "what do ya want for nothing?";

        // One context is built from a key string, the other from key bytes and a Mac instance.
        // Both must produce the same lowercase hex signature for the message.
        assertEquals(expected, new Crypto().sign(message, new HamcSHA1Context("Jefe")));
        HamcSHA1Context ctx = new HamcSHA1Context("Jefe".getBytes(), Mac.getInstance("HmacSHA1"));
        assertEquals(expected, new Crypto().sign(message, ctx));
    }

    @Test
    void cleansText() {
        // Spaces, tabs, newlines, carriage returns, the &nbsp; entity and the no-break space
        // character are all removed.
        assertEquals("abcd", StringUtility.removeSpecialCharacters(" a\tb\nc\r&nbsp;d\u00A0"));
        // Runs of whitespace collapse to one space and the ends are trimmed. The '!' and ü are
        // dropped, while the parentheses and Ş are kept.
        assertEquals("Real Madrid (B) \u015e", StringUtility.processTeamLeagueName("  Real   Madrid! \t(B) \u00fc\u015e  "));
    }
}
