/*
 * Checks the visitor's citas in MiAgenda against the server behind Config.WS_CITA. It covers which
 * day page shows each cita, a page rebuilt by the system keeping its day, the calendar intent for
 * an accepted cita, and accepting or rejecting a pending one. Each test saves a login with
 * Networking.savedLogin, starts MainActivity, opens MiAgenda, and reads day pages with
 * Networking.agendaDay and rows with citaRow. agendaOn() turns Config.AGENDA_EXPOSITORES on before
 * each test, and restore() sets it back and forgets the login afterwards.
 */
package es.rentador.chemplast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.chemplast.model.ChemplastDatabase;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AppointmentsAgendaTest {

    // The visitor's citas in stubs/data, one on each event day: accepted, pending for them, rejected.
    static final String ACCEPTED = "Presentación de la gama reciclada";
    static final String PENDING = "Nos gustaría mostrarle nuestros aditivos";
    static final String REJECTED = "Demostración FTIR";

    /**
     * JUnit builds a new instance for each test, so this reads the flag before agendaOn() changes
     * it; restore() writes it back.
     */
    private final boolean agenda = Config.AGENDA_EXPOSITORES;

    @Before
    public void agendaOn() {
        Config.AGENDA_EXPOSITORES = true;
    }

    @After
    public void restore() {
        Config.AGENDA_EXPOSITORES = agenda;
        // Keeps the saved login of one test from reaching the next.
        Networking.forgetLogin();
    }

    @Test
    public void dayPagesRecreatedByTheSystemKeepTheirDay() {
        Networking.savedLogin("RC-20190001", 201, "visitante@correo.example", "");
        Networking.choose(Startup.mainActivity(), "MiAgenda");
        // Startup.recreate() rebuilds the activity from its saved state. The first day page must
        // still be day 1, showing the accepted cita and not day 2's pending one.
        ListView day1 = Networking.agendaDay(Startup.recreate(), 0);
        assertTrue(Networking.citaRow(day1, ACCEPTED) >= 0);
        // citaRow gives -1 when no row holds the text.
        assertEquals(-1, Networking.citaRow(day1, PENDING));
    }

    @Test
    public void citasShowByDayAcceptReachesTheStandInAndCalendarFires() throws Exception {
        Networking.savedLogin("RC-20190001", 201, "visitante@correo.example", "");
        MainActivity main = Startup.mainActivity();
        Networking.choose(main, "MiAgenda");

        ListView day1 = Networking.agendaDay(main, 0);
        assertTrue(Networking.citaRow(day1, ACCEPTED) >= 0);
        assertEquals(-1, Networking.citaRow(day1, PENDING));
        ListView day3 = Networking.agendaDay(main, 2);
        // A rejected cita stays listed on its own day.
        assertTrue(Networking.citaRow(day3, REJECTED) >= 0);
        assertEquals(-1, Networking.citaRow(day3, ACCEPTED));

        day1 = Networking.agendaDay(main, 0);
        // getView builds the row's view with no recycled view, so its button can be clicked even
        // if the row is not laid out on screen.
        View accepted = day1.getAdapter().getView(Networking.citaRow(day1, ACCEPTED), null, day1);
        accepted.findViewById(R.id.btnCitaAddGoogleCalendar).performClick();
        Intent calendar = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Cita con Polímeros Levante", calendar.getStringExtra(CalendarContract.Events.TITLE));
        long start = 1557226800000L; // 11:00 on the first day, wall-clock time sent as UTC
        // The expected begin is the sent wall-clock value shifted by the zone's offset at that
        // instant. At UTC+2 the offset is 7,200,000 ms, so the begin is 1557226800000 - 7200000 =
        // 1557219600000, which reads 11:00 on the device clock.
        assertEquals(start - TimeZone.getDefault().getOffset(start), calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        ListView day2 = Networking.agendaDay(main, 1);
        View pending = day2.getAdapter().getView(Networking.citaRow(day2, PENDING), null, day2);
        // Cita 2 is the only one pending for a test login, so this passes once per start of the stand-in.
        assertEquals("cita 2 still pending", View.VISIBLE, pending.findViewById(R.id.btnCitaAceptarRechazar).getVisibility());
        pending.findViewById(R.id.btnCitaAceptarRechazar).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        // Cleared before the click, so the wait below sees only the toast this change shows.
        ShadowToast.reset();
        String notes = "Alli estaremos " + System.nanoTime();
        ((EditText) change.findViewById(R.id.txtDialogoCambiaCitaNotas)).setText(notes);
        change.findViewById(R.id.btnDialogoCambiaCitaAgendaAceptar).performClick();
        // Polls until a toast appears, then checks that it is the success message.
        Startup.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.ok_cambio_cita), ShadowToast.getTextOfLatestToast());
        // The same row view updates its state label in place, without a new getView.
        assertEquals(main.getString(R.string.aceptada),
                ((TextView) pending.findViewById(R.id.lblAgendaExpositoresEstado)).getText().toString());
        JSONArray citas = new JSONArray(HttpClient.get(Config.WS_CITA + "?xeriacode=RC-20190001&email=visitante@correo.example"));
        // Only the cita with IdCita 2 is checked; if the server lists none, no assertion inside
        // the loop runs.
        for (int i = 0; i < citas.length(); i++) {
            if (citas.getJSONObject(i).getInt("IdCita") == 2) {
                // Estado 1 on the server matches the local estado checked below.
                assertEquals(1, citas.getJSONObject(i).getInt("Estado"));
                assertEquals(notes, citas.getJSONObject(i).getString("NotasComunicacion"));
            }
        }
        assertEquals(1, (int) new ChemplastDatabase(main).queryValues(Integer.class, "select estado from cita where idcita=2").get(0));
    }

    @Test
    public void aRejectionReachesTheStandInForAnEmailThatNeedsEncoding() {
        // The plus sign and @ in this email must be encoded in the request's URL, so this login
        // checks that a change still reaches the server.
        Networking.savedLogin("RC-20190003", 203, "marta.soler+expo@polimeros-levante.example", "");
        MainActivity main = Startup.mainActivity();
        Networking.choose(main, "MiAgenda");
        ListView day2 = Networking.agendaDay(main, 1);
        int row = Networking.citaRow(day2, "Ensayos de reciclado mecánico");
        day2.getAdapter().getView(row, null, day2).findViewById(R.id.btnCitaAceptarRechazar).performClick();
        ShadowToast.reset();
        // Rejecting needs no notes. After the toast, local cita 5 must hold estado 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogoCambiaCitaAgendaRechazar).performClick();
        Startup.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(main.getString(R.string.ok_cambio_cita), ShadowToast.getTextOfLatestToast());
        assertEquals(2, (int) new ChemplastDatabase(main).queryValues(Integer.class, "select estado from cita where idcita=5").get(0));
    }
}
