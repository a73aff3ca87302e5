/*
 * Drives the meeting check feature of the appointments agenda end to end. A saved login is
 * written, MainActivity starts on Mi agenda, a cita row is selected, and the check is started from
 * the toolbar menu either by scanning a code or by typing one. The dialog that follows takes
 * notes, and the tests then read the agenda row and poll the local database for the stored
 * MatchMakingCheck. Two Config switches are forced on before each test and put back afterwards,
 * together with the login statics, so the tests can run in any order.
 */
package es.rentador.chemplast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.networking.MatchMakingCheck;
import es.rentador.chemplast.networking.CheckCitaDialog;
import es.rentador.chemplast.stubs.ScannerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeetingCheckTest {

    /**
     * Read when JUnit builds the instance, which happens before checksOn runs, so these hold the
     * values that restore puts back.
     */
    private final boolean agenda = Config.AGENDA_EXPOSITORES;
    private final boolean checks = Config.TIENE_NETWORKING_CHECK_CITAS;

    @Before
    public void checksOn() {
        Config.AGENDA_EXPOSITORES = true;
        Config.TIENE_NETWORKING_CHECK_CITAS = true;
    }

    @After
    public void restore() {
        Config.AGENDA_EXPOSITORES = agenda;
        Config.TIENE_NETWORKING_CHECK_CITAS = checks;
        Networking.forgetLogin();
    }

    /**
     * The login is written to the shared preferences before Startup.mainActivity, so it is already
     * stored when the activity is created.
     */
    private static MainActivity agenda(String code, int idContacto, String email, String password) {
        Networking.savedLogin(code, idContacto, email, password);
        MainActivity main = Startup.mainActivity();
        Networking.choose(main, "MiAgenda");
        return main;
    }

    /**
     * The toolbar's menu, through which the tests fire menu actions by id with
     * performIdentifierAction instead of tapping a drawn item.
     */
    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    @Test
    public void aScannedCheckOnAnAcceptedCitaIsStoredListedUnderItAndUploaded() {
        MainActivity main = agenda("RC-20190001", 201, "visitante@correo.example", "visita2019");
        ListView day1 = Networking.agendaDay(main, 0);
        // Picks the accepted cita by its notes text. Selecting it first is what lets the check
        // actions go ahead, as onlyAnAcceptedCitaCanBeChecked shows by skipping it.
        int row = Networking.citaRow(day1, AppointmentsAgendaTest.ACCEPTED);
        shadowOf(day1).performItemClick(row);

        menu(main).performIdentifierAction(R.id.chek_citas_scan_qr, 0);
        // Robolectric does not deliver activity results by itself. So the scanner is built from
        // the started intent, and its result intent is passed back to main with receiveResult.
        Intent scan = shadowOf(main).getNextStartedActivity();
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        // The scanner's form is the first view in its content frame. Index 0 is the EditText for
        // the code, and index 1 is the button that returns it.
        ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("RC-20190003");
        form.getChildAt(1).performClick();
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());

        Dialog check = ShadowDialog.getLatestDialog();
        assertEquals("RC-20190003", ((TextView) check.findViewById(R.id.txtDialogoCheckCitaCodigo)).getText().toString());
        // nanoTime makes the notes unique, so the database queries below match only the check made
        // in this run, even when other rows exist.
        String notes = "Reunion con Marta " + System.nanoTime();
        ((EditText) check.findViewById(R.id.txtDialogoCheckCitaNotas)).setText(notes);
        check.findViewById(R.id.btnDialogoCheckCitaAceptar).performClick();

        // ListView children cover only the visible rows, so the row position is shifted by the
        // first visible position to reach its view.
        TextView listed = (TextView) day1.getChildAt(row - day1.getFirstVisiblePosition())
                .findViewById(R.id.lblAgendaExpositoresConfirmacion);
        assertTrue(listed.getText().toString(), listed.getText().toString().endsWith("->" + notes + "\n"));
        ChemplastDatabase db = new ChemplastDatabase(main);
        String mine = " where notas='" + notes + "'";
        // Waits until a row with these notes has a nonzero idcita. Exactly one row must then
        // exist, linking contact 201 (the saved login) to contact 203 (the login that owns
        // RC-20190003 in the next test) under cita 1.
        Startup.idleUntil(() -> db.findWhere(MatchMakingCheck.class, mine + " and idcita<>0", "").size() > 0);
        List<MatchMakingCheck> stored = db.findWhere(MatchMakingCheck.class, mine, "");
        assertEquals(1, stored.size());
        assertEquals(1, stored.get(0).IdCita);
        assertEquals(201, stored.get(0).IdContacto);
        assertEquals(203, stored.get(0).IdContactoCita);
        assertEquals("RC-20190003", stored.get(0).Codigo);
    }

    @Test
    public void aTypedCodeCheckIsUploadedForAnEmailAndPasswordThatNeedEncoding() {
        // The plus sign in the email and the ampersand in the password are characters that must be
        // escaped when sent as URL or form values.
        MainActivity main = agenda("RC-20190003", 203, "marta.soler+expo@polimeros-levante.example", "expo&2019");
        ListView day1 = Networking.agendaDay(main, 0);
        shadowOf(day1).performItemClick(Networking.citaRow(day1, AppointmentsAgendaTest.ACCEPTED));
        menu(main).performIdentifierAction(R.id.check_citas_introduce_codigo, 0);
        Dialog check = ShadowDialog.getLatestDialog();
        ((EditText) check.findViewById(R.id.txtDialogoCheckCitaCodigo)).setText("RC-20190001");
        String notes = "Reunion con Lucia " + System.nanoTime();
        ((EditText) check.findViewById(R.id.txtDialogoCheckCitaNotas)).setText(notes);
        check.findViewById(R.id.btnDialogoCheckCitaAceptar).performClick();

        ChemplastDatabase db = new ChemplastDatabase(main);
        // idcita=1 ties the uploaded row to the accepted cita, as in the scanned case above.
        String uploaded = " where notas='" + notes + "' and idcita=1";
        Startup.idleUntil(() -> db.findWhere(MatchMakingCheck.class, uploaded, "").size() > 0);
        assertEquals(1, db.findWhere(MatchMakingCheck.class, uploaded, "").size());
    }

    @Test
    public void aCheckWithNoDateIsSerialisedAsNull() {
        // A new MatchMakingCheck has no Fecha. It must become a JSON null, not a string, and read
        // back as null.
        JSONObject json = new ChemplastDatabase(RuntimeEnvironment.getApplication()).toJsonObject(new MatchMakingCheck());
        assertTrue(json.isNull("Fecha"));
        assertNull(ChemplastDatabase.jsonToObject(MatchMakingCheck.class, json).Fecha);
    }

    @Test
    public void onlyAnAcceptedCitaCanBeChecked() {
        MainActivity main = agenda("RC-20190001", 201, "visitante@correo.example", "visita2019");
        Networking.agendaDay(main, 0);
        // Toasts are reset before each attempt, so the latest toast can only come from that
        // attempt.
        ShadowToast.reset();
        // No cita has been selected yet, so typing a code is refused with a toast and no
        // CheckCitaDialog opens.
        menu(main).performIdentifierAction(R.id.check_citas_introduce_codigo, 0);
        assertEquals(main.getString(R.string.seleccione_una_cita_aceptada), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof CheckCitaDialog);

        ListView day3 = Networking.agendaDay(main, 2);
        // Day index 2 holds the rejected cita. Selecting it must neither open anything nor lock
        // the drawer.
        shadowOf(day3).performItemClick(Networking.citaRow(day3, AppointmentsAgendaTest.REJECTED));
        assertEquals("selecting a row opens nothing, so the drawer stays free", DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
        ShadowToast.reset();
        // Clearing earlier started activities lets the null check below prove that the refused
        // scan started nothing.
        shadowOf(main).clearNextStartedActivities();
        menu(main).performIdentifierAction(R.id.chek_citas_scan_qr, 0);
        assertEquals(main.getString(R.string.seleccione_una_cita_aceptada), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
