/*
 * Robolectric tests of the networking login. Most tests open the login screen from a freshly
 * started main activity, submit credentials, reopen MainActivity, and then check what the login
 * left in the database, the shared preferences, the drawer or the list of sync tasks. The three
 * Config flags are global statics. Each test instance copies them into fields when it is built,
 * the @Before turns networking on, and the @After writes all three back and forgets the login, so
 * the next test starts logged out. Tests that need password login or cita checks set those flags
 * inside the test body, after the copy has been taken.
 */
package es.rentador.chemplast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.networking.Perfil;
import es.rentador.chemplast.networking.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkingLoginTest {

    private final boolean networking = Config.TIENE_NETWORKING;
    private final boolean withPassword = Config.TIENE_LOGIN_CON_PASSWORD;
    private final boolean checks = Config.TIENE_NETWORKING_CHECK_CITAS;

    @Before
    public void networkingOn() {
        // Only networking is forced on here; the other two flags keep whatever the previous
        // restore left unless a test sets them.
        Config.TIENE_NETWORKING = true;
    }

    @After
    public void restore() {
        Config.TIENE_NETWORKING = networking;
        Config.TIENE_LOGIN_CON_PASSWORD = withPassword;
        Config.TIENE_NETWORKING_CHECK_CITAS = checks;
        // Without this step, the login stored by one test would carry into the next test's startup
        // sync.
        Networking.forgetLogin();
    }

    @Test
    public void profileLoginStoresTheProfileAndReopensWithoutLocks() {
        LoginActivity login = Networking.openLogin(Startup.mainActivity());
        Networking.submit(login, "visitante@correo.example", "visita2019");
        MainActivity main = Networking.reopen(login);

        // An empty where clause and empty arguments fetch every Perfil row, so a size of 1 means
        // the login stored exactly one profile.
        List<Perfil> perfiles = new ChemplastDatabase(main).findWhere(Perfil.class, "", "");
        assertEquals(1, perfiles.size());
        assertEquals(1, perfiles.get(0).IdPerfil);
        SharedPreferences prefs = main.getSharedPreferences(Config.PACKAGE, 0);
        // The defaults of 0 and "" make a missing key fail the assertion instead of throwing.
        assertEquals(201, prefs.getInt("IdContacto", 0));
        assertEquals("RC-20190001", prefs.getString("RentadorCode", ""));

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        ListAdapter rows = drawer.getAdapter();
        // The networking rows are counted so that the final assertion fails if the drawer has
        // none, instead of the loop passing with nothing checked.
        int networkingRows = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            if (((MenuOption) rows.getItem(i)).networking) {
                // Passing a null convertView builds each row afresh, so the lock visibility
                // reflects the state after login.
                View lock = rows.getView(i, null, drawer).findViewById(R.id.imgMenuCandado);
                assertEquals(View.GONE, lock.getVisibility());
                networkingRows++;
            }
        }
        assertTrue(networkingRows > 0);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndBadEmailsAreRefusedBeforeAnyRequest() {
        LoginActivity login = Networking.openLogin(Startup.mainActivity());
        EditText email = (EditText) login.findViewById(R.id.login_email);
        EditText password = (EditText) login.findViewById(R.id.login_password);
        View progress = login.findViewById(R.id.login_progress);

        Networking.submit(login, "visitante@correo.example", "equivocada");
        // A wrong password is only rejected after a request, so the looper runs until the error
        // appears; the two later submits are refused locally and are checked at once.
        Startup.idleUntil(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), String.valueOf(password.getError()));
        // A failed login must leave the login screen open.
        assertFalse(login.isFinishing());

        Networking.submit(login, "", "visita2019");
        assertEquals(login.getString(R.string.error_field_required), String.valueOf(email.getError()));
        // The progress view staying GONE shows that no request was started for the empty e-mail.
        assertEquals(View.GONE, progress.getVisibility());

        // An address without '@' is refused as invalid before any request.
        Networking.submit(login, "visitante.correo.example", "visita2019");
        assertEquals(login.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void contactLoginSyncsTheUsersCitas() {
        // The flag is set after the field copy was taken, so restore() puts it back.
        Config.TIENE_LOGIN_CON_PASSWORD = true;
        LoginActivity login = Networking.openLogin(Startup.mainActivity());
        Networking.submit(login, "visitante@correo.example", "visita2019");
        MainActivity main = Networking.reopen(login);

        List<Integer> citas = new ChemplastDatabase(main).queryValues(Integer.class, "select idcita from cita");
        // The list is passed as the failure message. Citas 1 to 3 must arrive for this user, and
        // cita 4 must not.
        assertTrue(citas.toString(), citas.containsAll(Arrays.asList(1, 2, 3)));
        assertFalse(citas.contains(4));
    }

    @Test
    public void aLoginThatIsNotRememberedStillSyncsThisSessionsParticipants() {
        // The fields are filled and the button is clicked directly rather than through
        // Networking.submit; the empty stored Password below shows that this login was not
        // remembered.
        LoginActivity login = Networking.openLogin(Startup.mainActivity());
        ((EditText) login.findViewById(R.id.login_email)).setText("visitante@correo.example");
        ((EditText) login.findViewById(R.id.login_password)).setText("visita2019");
        login.findViewById(R.id.login_button).performClick();
        MainActivity main = Networking.reopen(login);

        // With "" as the default, the assertion accepts both a missing key and an empty one.
        assertEquals("", main.getSharedPreferences(Config.PACKAGE, 0).getString("Password", ""));
        List<String> participants = new ChemplastDatabase(main).queryValues(String.class, "select nombre from participante");
        assertTrue(participants.toString(), participants.contains("Marta Soler"));
    }

    @Test
    public void anEmailAndPasswordThatNeedEncodingLogInAndSyncOverHttps() {
        Config.TIENE_LOGIN_CON_PASSWORD = true;
        Config.TIENE_NETWORKING_CHECK_CITAS = true;
        // The '+' and '&' must be percent-encoded in the query, or a server would read them as a
        // space and as a parameter separator.
        MainActivity main = Networking.login("marta.soler+expo@polimeros-levante.example", "expo&2019");

        ChemplastDatabase db = new ChemplastDatabase(main);
        // The "order by" makes the comparison with the list [1, 5] exact.
        assertEquals(Arrays.asList(1, 5), db.queryValues(Integer.class, "select idcita from cita order by idcita"));
        List<String> participants = db.queryValues(String.class, "select nombre from participante");
        assertTrue(participants.toString(), participants.contains("Lucía Fernández Vidal"));
        int withPassword = 0;
        // syncTasks is a static list; every task whose URL carries the password must use https.
        for (ChemplastDatabase.SyncConfig sync : ChemplastDatabase.syncTasks) {
            if (sync.url.contains("pass")) {
                assertTrue(sync.url, sync.url.startsWith("https://"));
                withPassword++;
            }
        }
        // Requiring exactly three such tasks catches a task that is added or lost, and keeps the
        // loop from passing with nothing checked.
        assertEquals(3, withPassword);
    }
}
