package com.renvivex.swstclient.action;

import com.renvivex.framework.event.EventBus;
import com.renvivex.framework.event.EventMessage;
import com.renvivex.swstclient.account.AccountManager;
import com.renvivex.swstclient.http.SignedInAccount;
import com.renvivex.swstclient.session.UserSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import static com.renvivex.swstclient.http.SignedInAccount.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountActionsTest {
    private SignedInAccount account;

    @After
    public void tearDown() {
        account.server.stop();
    }

    /** What settings' logout posts: the server session ends, the stored login goes, the main screen is told. */
    @Test
    public void logoutEndsTheSessionEverywhere() throws Exception {
        account = new SignedInAccount("13800003333", "Carol");
        assertTrue(AccountManager.getInstance().isLoggedIn());
        EventBus bus = EventBus.getInstance();
        bus.register(AccountActions.class);
        bus.register(ClientActions.class);
        final AtomicBoolean mainTold = new AtomicBoolean();
        bus.addListener(this, (message, args) -> mainTold.set(true), ClientActions.ACTION_LOGOUT);

        bus.post(new EventMessage(AccountActions.ACTION_LOGOUT), AccountManager.getInstance().getCurrentUser());

        await(mainTold::get);
        await(() -> !account.server.hasSession(account.token));
        assertFalse(AccountManager.getInstance().isLoggedIn());
        assertNull(UserSession.getInstance().getToken());
    }
}
