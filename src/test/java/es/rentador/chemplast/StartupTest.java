/*
 * Tests of the app's start. One test checks the drawer built by the startup sync and the home page
 * that the first option opens. The other restores a saved visitor login from shared preferences,
 * checks that the startup sync fills every main table, including the visitor's citas, and checks
 * that pausing and resuming syncs again. The @After clears the login statics in Config directly.
 * value runs a query on the app database and returns the first value as a string, failing if there
 * are no rows.
 */
package es.rentador.chemplast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.chemplast.model.ChemplastDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The start, and the startup sync through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Config's statics outlive each test, unlike the app data, so the login restored by the second
     * test is cleared here.
     */
    @After
    public void forgetLogin() {
        Config.rentadorCode = "";
        Config.email = "";
        Config.password = "";
        Config.ID_CONTACTO_LOGIN = 0;
    }

    @Test
    public void startShowsTheDrawerAndOpensTheHomePage() {
        MainActivity activity = Startup.mainActivity();

        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row is built afresh and its title view is read.
            titles.add(((TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.lblMenuTitulo)).getText().toString());
        }
        assertEquals(Arrays.asList("Inicio", "Mi agenda", "Congreso", "Congreso de Química Aplicada e Industria 4.0",
                "Congreso Europeo de Ingeniería del Plástico", "Labtech Innovation Theatre", "Ponentes", "Agenda",
                "Nuestros partners", "Expositores", "Productos", "Actividades", "Noticias", "Plano", "Supporting Partners",
                "Media partners", "Redes sociales", "Contacto", "Horarios", "Cómo llegar", "Mensajes", "Configuración"), titles);

        // The first option, Inicio, opens the home page that the synced App row names.
        Intent home = shadowOf(activity).getNextStartedActivity();
        // The start opens the first option, Inicio, as a HomeActivity.
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The activity is built from the recorded intent so that it receives that intent's extras.
        HomeActivity page = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        assertEquals("http://services.eventos.example/pages/inicio.html",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void startupSyncFillsTheDatabaseWithTheSavedLoginAndSyncsAgainOnResume() {
        // A visitor saved by an earlier session: the startup restores the login and syncs the visitor's citas too.
        RuntimeEnvironment.getApplication().getSharedPreferences(Config.PACKAGE, 0).edit()
                .putString("RentadorCode", "RC-20190001").putString("Email", "visitante@correo.example")
                .putInt("IdContacto", 201).commit();
        // Clearing the static handle makes the activity open this test's fresh database.
        ChemplastDatabase.database = null;
        // The controller is kept locally to drive the pause and resume below.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Startup.idleUntilDrawerBuilt(controller.get());

        // The contact id comes from the saved IdContacto of 201.
        assertEquals(201, Config.ID_CONTACTO_LOGIN);
        assertEquals(100, Config.app.IdAgendaOficial);
        assertEquals("Polímeros Levante", value("select NombreComercial from Expositor where IdExpositor=1"));
        assertEquals("Reciclado químico de poliolefinas", value("select Nombre from Evento where IdEvent=21"));
        assertEquals("Sophie Laurent", value("select NombreCompleto from Contacto where IdContacto=13"));
        assertEquals("LevaPro GF30", value("select Marca from Producto where IdProducto=1"));
        assertEquals("Taller de análisis FTIR", value("select Titulo from Actividad where IdActividad=2"));
        assertEquals("Química industrial", value("select DescripcionEs from Sector where IdSector=2"));
        assertEquals("Secretaría de la feria", value("select Texto from AppString where Grupo='contacto' and Idioma='es' and Orden=1"));
        // Cita 1 is present only because the restored login made the sync fetch the visitor's
        // citas.
        assertEquals("Presentación de la gama reciclada", value("select Notas from Cita where IdCita=1"));

        // Back to the app: Config.ACTUALIZA_ON_RESUME syncs again and brings back the whole Sector table.
        ChemplastDatabase.database.execSQL("delete from Sector");
        // The menu is emptied so that its refill marks the end of the resume sync.
        Config.opcionesMenu.clear();
        controller.pause().resume();
        Startup.idleUntil(() -> !Config.opcionesMenu.isEmpty()); // the resume sync has ended and rebuilt the menu
        // The count comes back as the string "4", so all four sectors are back.
        assertEquals("4", value("select count(*) from Sector"));
    }

    static String value(String sql) {
        List<String> values = new ChemplastDatabase(RuntimeEnvironment.getApplication()).queryValues(String.class, sql);
        // The failure message names the query that found no row.
        assertTrue("no row for " + sql, values.size() > 0);
        return values.get(0);
    }
}
