/*
 * Drives the fair app under Robolectric to check the personal agenda, the floor plan and
 * appointment requests. Each test starts a MainActivity through Startup and often writes rows
 * straight into the app's SQLite database with ChemplastDatabase. It then works the screens with
 * the FairSteps helpers and checks what the lists, fragments, database and HTTP service hold.
 * Tests change global state: Config flags, the stored login and the default TimeZone. restore()
 * resets the flags after each test and puts the zone back.
 */
package es.rentador.chemplast;

import static es.rentador.chemplast.FairSteps.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import es.rentador.chemplast.model.ChemplastDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AgendaAndPlanTest {

    /**
     * Captured when the class loads, before any test calls TimeZone.setDefault. The default zone
     * is JVM-wide, so without restoring it a Madrid zone set here would carry into every later
     * test.
     */
    static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restore() {
        // Config's fields are static and outlive a test. They are reset to false, empty and zero,
        // not to whatever they held before the test.
        Config.TIENE_BOTON_PLANO_CONFERENCIAS = false;
        Config.AGENDA_EXPOSITORES = false;
        Config.email = "";
        Config.rentadorCode = "";
        Config.ID_CONTACTO_LOGIN = 0;
        TimeZone.setDefault(ZONE);
    }

    /** The saved accreditation of a visitor, as AssociateAccreditationDialog leaves it. */
    static void loggedInAs(int id, String email, String code) {
        // commit() writes synchronously, so the three keys are stored under Config.PACKAGE before
        // the activity that the test starts next is built.
        context().getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE).edit()
                .putInt("IdContacto", id).putString("Email", email).putString("RentadorCode", code).commit();
    }

    static int rowStarting(ListView list, String text) {
        // Returns the index of the first row whose text starts with the prefix, so a later row
        // with the same start is never returned. With no match it fails the test and lists every
        // row in the message.
        List<String> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).startsWith(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not in " + rows);
    }

    @Test
    public void miAgendaListsEntriesAndCitasAndOpensThem() {
        // Set before the activity starts, so the agenda's dates are formatted in this zone
        // whatever the zone of the machine running the test.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
        loggedInAs(201, "visitante@correo.example", "RC-20190001");
        MainActivity activity = Startup.mainActivity();
        android.database.sqlite.SQLiteDatabase db = new ChemplastDatabase(activity).getWritableDb();
        // An entry with idevent 0 is for an exhibitor, and one with idexpositor 0 is for an event.
        // The third entry names event 999, which has no event row, so the list must still build
        // around it.
        db.execSQL("insert into miagenda (idexpositor, idevent, fechahora) values (?, 0, ?)", new Object[] {3, 1557306000000L});
        db.execSQL("insert into miagenda (idexpositor, idevent, fechahora) values (0, ?, ?)", new Object[] {12, 1557316800000L});
        db.execSQL("insert into miagenda (idexpositor, idevent, fechahora) values (0, ?, ?)", new Object[] {999, 1557320400000L}); // no such event

        ListView list = (ListView) open(activity, "MiAgenda").getView().findViewById(R.id.lvMiAgenda);
        // Cita 1, at the time the fair's agenda shows it (its wall-clock time).
        assertEquals("Polímeros Levante | 07 May 11:00 | A10", rows(list).get(rowStarting(list, "Polímeros Levante")));
        // Only checks that the row exists; rowStarting throws if it does not.
        rowStarting(list, "Química Mediterránea"); // cita 2
        // An event entry opens the conference card. The back stack is popped straight after, so
        // the agenda list is on top again for the next tap.
        tapRow(list, rowStarting(list, "Mesa redonda: digitalización del laboratorio"));
        assertTrue(top(activity) instanceof ConferenciaFragment);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // An exhibitor entry opens the exhibitor card instead, which is checked by the name on its
        // first page.
        tapRow(list, rowStarting(list, "LabEquip Ibérica"));
        assertEquals("LabEquip Ibérica", ExhibitorsTest.cardName(activity));
    }

    /**
     * Sends a down and an up at the same view coordinates, 50 ms apart in event time, straight to
     * dispatchTouchEvent. It then idles, so work the tap posts has run before the caller checks.
     */
    static void tap(android.view.View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void planOpenedFromAConferenceMarksStandsAndOpensTheTappedOne() {
        // Shows the plan item in the conference card's menu; restore() turns it off.
        Config.TIENE_BOTON_PLANO_CONFERENCIAS = true;
        MainActivity activity = Startup.mainActivity();
        // Marks exhibitor 1 as a favourite and gives every event stand A12, so whichever
        // conference the card opens points the plan at A12.
        new ChemplastDatabase(activity).getWritableDb().execSQL("insert into expositorfavorito (idexpositor) values (?)", new Object[] {1});
        new ChemplastDatabase(activity).getWritableDb().execSQL("update evento set ubicacion=?", new Object[] {"A12"});
        CongressTest.card(activity);
        tapMenu(activity, R.id.FichaConferenciaPlano);
        Fragment plan = top(activity);
        assertTrue(plan instanceof FloorPlanFragment);
        assertNotNull("the plan hides the card beneath", plan.getView().getBackground());
        FloorPlanView view = ((FloorPlanFragment) plan).planView;
        // The favourite set holds stand codes; favourite exhibitor 1 is expected at A10.
        assertTrue(view.favoriteStands.contains("A10"));

        // Robolectric lays the plan out but draws no frames: the test draws them, on a canvas
        // without a bitmap. The first frame centres the plan; the one after a tap finds the stand.
        view.draw(new Canvas());
        // The view's centre shows the conference's stand, A12 at 35,10, whatever the zoom.
        assertEquals(35, view.toWorldX(view.getWidth() / 2f), 0.5);
        assertEquals(10, view.toWorldY(view.getHeight() / 2f), 0.5);
        // Stand B05 spans 10..30 x 40..55 in plan units.
        float x0 = view.toWorldX(0), y0 = view.toWorldY(0);
        // Turns the plan point 20,47, inside B05, into view pixels by inverting toWorld. x0 is the
        // plan coordinate at pixel 0, and toWorldX(1) - x0 is the plan length of one pixel. For
        // example, with x0 = 5 and 0.5 units per pixel, x = (20 - 5) / 0.5 = 30 px.
        float x = (20 - x0) / (view.toWorldX(1) - x0), y = (47 - y0) / (view.toWorldY(1) - y0);
        tap(view, x, y);
        view.draw(new Canvas());
        // After the tap the plan's button carries the name of the exhibitor at the tapped stand,
        // and clicking it opens that exhibitor's card.
        Button exhibitor = (Button) plan.getView().findViewById(R.id.btnPlanoExpo);
        assertEquals("LabEquip Ibérica", exhibitor.getText().toString());
        exhibitor.performClick();
        assertEquals("LabEquip Ibérica", ExhibitorsTest.cardName(activity));
    }

    @Test
    public void planImageKeepsItsUrlWhenTheScreenIsRecreated() {
        String url = "http://services.eventos.example/img/plano.png";
        ActivityController<FloorPlanImageActivity> plan = Robolectric.buildActivity(FloorPlanImageActivity.class,
                new Intent(context(), FloorPlanImageActivity.class).putExtra("url", url)).setup();
        // recreate() destroys the activity and builds a new one from its saved state, as on a
        // rotation. The new image view's tag must still be the URL passed in the extra.
        plan.recreate();
        assertEquals(url, plan.get().findViewById(R.id.imageView).getTag());
    }

    @Test
    public void appointmentRequestCreatesACitaAtTheStandIn() {
        // Turns on appointment requests on the exhibitor card; restore() turns them off.
        Config.AGENDA_EXPOSITORES = true;
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid")); // where the fair's visitors are
        loggedInAs(202, "compras@correo.example", "RC-20190002");
        MainActivity activity = Startup.mainActivity();
        ListView list = ((ExpositorListFragment) open(activity, "Expositores")).getListView();
        tapRow(list, rowStarting(list, "Extrusión Técnica"));
        // The request checkbox is on page 0 of the card's pager, and ExhibitorsTest.page turns the
        // pager there first.
        CheckBox request = (CheckBox) ExhibitorsTest.page(top(activity), 0, ExpositorFichaFragment.class).getView().findViewById(R.id.chkExpositorFichaAgendado);
        assertEquals(string(R.string.solicitar_cita), request.getText().toString());
        request.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AppointmentDialog);
        ((Spinner) dialog.findViewById(R.id.spnDialogoDias)).setSelection(1);
        TimePicker time = (TimePicker) dialog.findViewById(R.id.tpDialogoHora);
        time.setCurrentHour(16);
        time.setCurrentMinute(45);
        // nanoTime makes the notes unique on each run, so the queries below find only this request
        // even when the server or database already holds earlier ones.
        String notes = "Demo de la linea " + System.nanoTime();
        ((EditText) dialog.findViewById(R.id.txtDialogoCitaNotas)).setText(notes);
        dialog.findViewById(R.id.btnDialogoAceptar).performClick();
        // Polls until the dialog has closed before checking the checkbox and the stored cita.
        Startup.idleUntil(() -> !dialog.isShowing());
        assertTrue(request.isChecked());
        // Exactly one stored cita with these notes must target account 4.
        assertEquals(1, new ChemplastDatabase(activity).queryValues(Integer.class, "select idcita from cita where idcuentadestino=4 and notas='" + notes + "'").size());

        // Reads the visitor's citas back from the server, using the same code and email as the
        // saved login.
        String atStandIn = HttpClient.get(Config.WS_CITA + "?xeriacode=RC-20190002&email=compras@correo.example");
        // at > 0 rather than >= 0, because the notes sit inside a JSON object and cannot start the
        // response.
        int at = atStandIn.indexOf(notes);
        assertTrue(atStandIn, at > 0);
        // Asked for 8 May 16:45, fair time: the stand-in keeps wall-clock times as if UTC.
        assertTrue(atStandIn, atStandIn.substring(atStandIn.lastIndexOf('{', at), at).contains("\"Inicio\": \"/Date(1557333900000)/\""));
    }
}
