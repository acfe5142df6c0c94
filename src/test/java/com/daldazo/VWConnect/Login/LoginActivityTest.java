/*
 * Tests the login screen against the StandInServer returned by AppTestSupport.reset(), seeded with
 * one user and that user's car. signIn fills both fields, clicks the button and waits until either
 * the error text shows or UserDataManager reports a login, so success and failure share one wait
 * and each test then asserts which one happened. The tests cover the stored profile and events,
 * the next screen chosen by the linked flag, how the field contents enable the button, and two
 * error texts: a wrong password and a server that closes the connection without answering.
 */
package com.daldazo.VWConnect.Login;

import static com.daldazo.VWConnect.AppTestSupport.nextScreen;
import static com.daldazo.VWConnect.AppTestSupport.sentEvent;
import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Server.StandInServer;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    StandInServer server;
    UserDataManager user;
    LoginActivity login;
    View button;
    TextView error;

    @Before
    public void setUp() {
        server = AppTestSupport.reset();
        server.users.put("ana@example.com", new StandInServer.User("secreto", "Ana", "Ruiz", "N"));
        server.cars.put("ana@example.com", new StandInServer.Car("1234BCD", "Golf", "1", "k"));
        // Reads the same stored user data the activity writes, so its getters show the result of
        // the login.
        user = new UserDataManager(RuntimeEnvironment.getApplication());
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        button = login.findViewById(R.id.login_button);
        error = (TextView) login.findViewById(R.id.errorText);
    }

    private void type(String mail, String password) {
        ((TextView) login.findViewById(R.id.mailEditText)).setText(mail);
        ((TextView) login.findViewById(R.id.pwdEditText)).setText(password);
    }

    private void signIn(String mail, String password) throws Exception {
        type(mail, password);
        button.performClick();
        // Waiting on either outcome keeps a failed login from running into the timeout.
        waitFor(() -> error.getVisibility() == View.VISIBLE || user.getLogged());
    }

    @Test
    public void signInStoresTheUserAndOpensTheAdvert() throws Exception {
        signIn("ana@example.com", "secreto");
        // The USER_LOGIN_OK event reaches the server separately from the login result, so it is
        // awaited rather than checked at once.
        waitFor(() -> sentEvent("USER_LOGIN_OK"));
        assertTrue(user.getLogged());
        assertEquals("Ana", user.getUserName());
        assertEquals("1234BCD", user.getCarPlate());
        assertEquals("Golf", user.getUserCarModel());
        // With no linked keyfob the login leads to BtGpsAdvertActivity; linkedKeyfobGoesToMain
        // covers the other branch.
        assertEquals(".Login.BtGpsAdvertActivity", nextScreen(login));
    }

    @Test
    public void linkedKeyfobGoesToMain() throws Exception {
        // The linked flag is stored before sign-in because it decides where the login goes.
        user.setLinked(true);
        signIn("ana@example.com", "secreto");
        assertEquals(".Main.MainActivity", nextScreen(login));
    }

    @Test
    public void buttonNeedsAValidMailAndAPassword() {
        assertFalse(button.isEnabled());
        type("ana@example.com", "");
        assertFalse(button.isEnabled());
        type("ana@example.com", "x");
        assertTrue(button.isEnabled());
        type("ana@example", "x");
        assertFalse(button.isEnabled());
    }

    @Test
    public void wrongPasswordAndSilentServerShowTheirText() throws Exception {
        signIn("ana@example.com", "mala");
        assertEquals(login.getString(R.string.ERROR_CODE_USER_OR_PASS_NC), error.getText().toString());
        assertFalse(user.getLogged());
        waitFor(() -> sentEvent("USER_LOGIN_ERROR"));

        // the server hangs up without answering: Volley's error reaches ProximityManager's error listener
        HttpServer http = (HttpServer) System.getProperties().get("standInServer.httpServer");
        http.removeContext("/");
        http.createContext("/", HttpExchange::close);
        try {
            signIn("ana@example.com", "secreto");
        } finally {
            http.removeContext("/");
            http.createContext("/", server);
        }
        // A request with no answer must show the no-response text and leave the user logged out.
        assertEquals(login.getString(R.string.ws_server_no_response), error.getText().toString());
        assertFalse(user.getLogged());
    }
}
