package org.nornevo.incoming;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.SystemJid;
import org.nornevo.TestAccounts;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

    /** Signing in asks the system JID; its prices and the user's balance (0 until credited) reach the app. */
    @Test
    public void balanceAndPricesReachTheAppAtSignIn() throws Exception {
        SystemJid.connect();
        String jid = TestAccounts.register("bal");
        // Cleared so the wait below cannot pass on values an earlier test's sign-in left in these
        // statics.
        IncomingMessageListener.cachedTitle = null;
        IncomingMessageListener.slotEight = null;
        org.nornevo.android.kmal.MelodyService.getInstance().disconnect(); // earlier tests' users stay signed in otherwise
        TestAccounts.signIn(jid);
        // cachedTitle carries the balance, "0" for an account never credited.
        TestAccounts.await(() -> "0".equals(IncomingMessageListener.cachedTitle) && IncomingMessageListener.slotEight != null);
        assertEquals("200", IncomingMessageListener.slotEight);
        assertEquals("100", IncomingMessageListener.slotZero);
    }
}
