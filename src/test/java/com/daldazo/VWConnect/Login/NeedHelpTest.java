/*
 * Tests the help screens reached from the login screen's need-help button. setUp registers one
 * user on the StandInServer, opens the login screen, clicks need-help and follows the started
 * NeedHelpActivity. One test checks the recover button's enabling and the answers for a known and
 * an unknown mail; the other opens SupportAttentionActivity and checks that the help screen's back
 * button finishes it.
 */
package com.daldazo.VWConnect.Login;

import static com.daldazo.VWConnect.AppTestSupport.follow;
import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.BeaconBind.SupportAttentionActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeedHelpTest {

    NeedHelpActivity help;

    @Before
    public void setUp() {
        AppTestSupport.reset().users.put("ana@example.com", new StandInServer.User("secreto", "Ana", "Ruiz", "N"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.needHelpButton).performClick();
        // follow returns the activity of the given class that the click started, so later clicks
        // act on that screen.
        help = follow(login, NeedHelpActivity.class);
    }

    /**
     * Types the mail, clicks recover, waits for the result view to be visible and returns its
     * text; the same screen is used for two calls, so each call reads the text of its own answer.
     */
    private String recover(RecoverPasswordActivity screen, String mail) throws Exception {
        TextView result = (TextView) screen.findViewById(R.id.recoverResult);
        ((TextView) screen.findViewById(R.id.mailEditText)).setText(mail);
        screen.findViewById(R.id.recover_button).performClick();
        waitFor(() -> result.getVisibility() == View.VISIBLE);
        return result.getText().toString();
    }

    @Test
    public void recoverPasswordShowsTheAnswerOrTheError() throws Exception {
        help.findViewById(R.id.recover_button).performClick();
        RecoverPasswordActivity screen = follow(help, RecoverPasswordActivity.class);
        View button = screen.findViewById(R.id.recover_button);
        // With an empty mail the button is off, and "ana@" still does not enable it.
        assertFalse(button.isEnabled());
        ((TextView) screen.findViewById(R.id.mailEditText)).setText("ana@");
        assertFalse(button.isEnabled());
        assertEquals("Te hemos enviado tu contraseña a ana@example.com.", recover(screen, "ana@example.com"));
        assertEquals(screen.getString(R.string.ERROR_EMAIL_NOT_FOUND), recover(screen, "otro@example.com"));
    }

    @Test
    public void supportOpensAndCloseReturns() {
        help.findViewById(R.id.supp_button).performClick();
        follow(help, SupportAttentionActivity.class);
        // After support is opened the help screen is still driven directly, and its back button
        // closes it.
        help.findViewById(R.id.backBtn).performClick();
        assertTrue(help.isFinishing());
    }
}
