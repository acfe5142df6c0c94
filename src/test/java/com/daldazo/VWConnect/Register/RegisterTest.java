package com.daldazo.VWConnect.Register;

import static com.daldazo.VWConnect.AppTestSupport.follow;
import static com.daldazo.VWConnect.AppTestSupport.nextScreen;
import static com.daldazo.VWConnect.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.daldazo.VWConnect.AppTestSupport;
import com.daldazo.VWConnect.Login.LoginActivity;
import com.daldazo.VWConnect.R;
import com.daldazo.VWConnect.Server.StandInServer;
import com.daldazo.VWConnect.Services.UserDataManager;
import com.daldazo.VWConnect.StartActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    StandInServer server;
    RegisterActivity register;

    @Before
    public void setUp() {
        server = AppTestSupport.reset();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.notRegisteredButton).performClick();
        register = follow(login, RegisterActivity.class);
    }

    /**
     * Idling first applies pending fragment and pager changes; the first attached fragment of the
     * type supplies the view, and if none is attached the test fails.
     */
    private View page(Class<? extends Fragment> type, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : register.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView().findViewById(id);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /**
     * The fragment's static spinner and plate field are set directly; the idle then lets the page
     * react and update its error text and button.
     */
    private void car(int model, String plate) {
        RegCarFragment.model.setSelection(model);
        RegCarFragment.plate.setText(plate);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills in the user page, continues to the car page with model 6 and a plate, continues to
     * page 2 and registers, then waits until some activity start is queued, success or error.
     */
    private void fillIn(String mail) throws Exception {
        RegUserFragment.name.setText("Ana");
        RegUserFragment.surname.setText("Ruiz");
        RegUserFragment.mail.setText(mail);
        RegUserFragment.password.setText("secreto");
        page(RegUserFragment.class, R.id.continue_button).performClick();
        car(6, "1234BCD");
        page(RegCarFragment.class, R.id.continue_button).performClick();
        assertEquals(2, RegisterActivity.mPager.getCurrentItem());
        page(RegLastFragment.class, R.id.register_button).performClick();
        waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
    }

    @Test
    public void registeringOpensSuccessThenTheAdvert() throws Exception {
        fillIn("ana@example.com");
        StandInServer.Car car = server.cars.get("ana@example.com");
        // The server receives the plate with a leading E added, and model index 6 stored as Golf.
        assertEquals("E1234BCD", car.matricula);
        assertEquals("Golf", car.dscrModelo);
        RegSuccessActivity success = follow(register, RegSuccessActivity.class);
        success.findViewById(R.id.continue_button).performClick();
        assertEquals(".Login.BtGpsAdvertActivity", nextScreen(success));
        assertTrue(new UserDataManager(register).getLogged());
        // A fresh StartActivity also routes to the advert, so the signed-in state outlives the
        // screens.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(".Login.BtGpsAdvertActivity", nextScreen(start));
    }

    @Test
    public void existingMailOpensTheErrorThenSignIn() throws Exception {
        // A user already stored under the same mail makes the registration fail with the
        // existing-mail error.
        server.users.put("ana@example.com", new StandInServer.User("x", "Ana", "Ruiz", "N"));
        fillIn("ana@example.com");
        RegErrorActivity error = follow(register, RegErrorActivity.class);
        assertEquals(error.getString(R.string.ERROR_CODE_NEW_EMAIL_EXISTS),
                ((TextView) error.findViewById(R.id.btDescription)).getText().toString());
        error.findViewById(R.id.continue_button).performClick();
        assertEquals(".Login.LoginActivity", nextScreen(error));
    }

    @Test
    public void plateRules() {
        // With model 0, even a valid plate leaves continue disabled.
        View next = page(RegCarFragment.class, R.id.continue_button);
        TextView error = (TextView) page(RegCarFragment.class, R.id.errorText);
        String invalid = register.getString(R.string.cars_plate_invalid);
        String province = register.getString(R.string.cars_province_wrong_format);
        car(0, "1234BCD");
        assertFalse(next.isEnabled());
        // Each case pairs a plate with its expected error text, where an empty text means valid; a
        // wrong province gets the province message followed by the letters in brackets, as
        // X-1234-AB gives the message plus " (X)".
        String[][] cases = {
                {"1234BCD", ""}, {"1234BAD", invalid}, {"123ABCD", invalid},
                {"M-1234-AB", ""}, {"X-1234-AB", province + " (X)"}, {"M-12A4-AB", invalid},
                {"MA-1234-AB", ""}, {"XX-1234-AB", province + " (XX)"}, {"MA1234-AB", invalid}, {"12345", invalid}};
        for (String[] c : cases) {
            car(6, c[0]);
            // The plate is the assertion message, so a failure names its case; continue is enabled
            // exactly when the error text is empty.
            assertEquals(c[0], c[1], error.getText().toString());
            assertEquals(c[0], c[1].isEmpty(), next.isEnabled());
        }
    }
}
