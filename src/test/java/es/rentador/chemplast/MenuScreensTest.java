/*
 * Walks the navigation drawer of MainActivity and checks the screen each option leads to. Fragment
 * options must replace the container and be resumed. Activity options must start the named
 * activity, which is then built from the started intent. Content checks compare the texts drawn on
 * screen, or the rows of the screen's list, with the expected data, including their order where it
 * matters. Tests that change Config statics rely on restore to reset the language and the Como
 * llegar switch after each test.
 */
package es.rentador.chemplast;

import static es.rentador.chemplast.FairSteps.open;
import static es.rentador.chemplast.FairSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The drawer's options and the screens they open, with the stand-in's data. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    /**
     * Resets fixed values rather than saved ones: Spanish, and the Como llegar option off.
     */
    @After
    public void restore() {
        Config.idioma = "es";
        Config.TIENE_COMO_LLEGAR_MENU = false;
    }

    /** Starts the activity that the last option started, as the system would. */
    static Activity opened(MainActivity activity, Class<? extends Activity> cls) {
        // Consumes the next recorded started intent, so earlier starts must be drained first. The
        // class name check fails at once when the option opened a different activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static ListView contentList(Activity screen) {
        // Assumes the screen's content view is a ListView placed directly as the first child of
        // android.R.id.content.
        return (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> onScreen(MainActivity activity) {
        return Startup.visibleTexts(activity.findViewById(R.id.container));
    }

    @Test
    public void everyOptionOpensItsScreen() {
        MainActivity activity = Startup.mainActivity();
        // Drops the activity that MainActivity started at launch, so opened below reads only
        // intents caused by drawer taps.
        shadowOf(activity).getNextStartedActivity();
        // Iterates over a copy of the option list. Options with no class are not screens and are
        // skipped.
        for (MenuOption option : new ArrayList<MenuOption>(Config.opcionesMenu)) {
            if (option.cls == null) {
                continue;
            }
            open(activity, option.key);
            if (Fragment.class.isAssignableFrom(option.cls)) {
                Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
                assertEquals(option.cls, shown.getClass());
                // The fragment is found by container id, but it must also carry the option key as
                // its tag.
                assertEquals(option.key, shown.getTag());
                assertTrue(option.key, shown.isResumed());
                if (shown instanceof WebFragment) {
                    assertEquals(option.url, shadowOf((WebView) shown.getView()).getLastLoadedUrl());
                }
            } else {
                Activity screen = opened(activity, option.cls.asSubclass(Activity.class));
                // Activity options pass their URL in the url extra, and the screen must not finish
                // itself on start.
                assertEquals(option.url, screen.getIntent().getStringExtra("url"));
                assertFalse(option.key, screen.isFinishing());
            }
        }
    }

    @Test
    public void expositoresListsTheExhibitors() {
        MainActivity activity = Startup.mainActivity();
        open(activity, "Expositores");
        List<String> rows = rows((ListView) activity.findViewById(android.R.id.list));
        // Exactly four rows are expected. The names are searched in the joined rows, so neither
        // their order nor the row layout is checked.
        assertEquals(4, rows.size());
        for (String name : Arrays.asList("Polímeros Levante", "Química Mediterránea", "LabEquip Ibérica", "Extrusión Técnica")) {
            assertTrue(name + " in " + rows, String.join("\n", rows).contains(name));
        }
    }

    @Test
    public void contactoHorariosAndComoLlegarShowTheirAppStrings() {
        MainActivity activity = Startup.mainActivity();
        open(activity, "Contacto");
        // onScreen returns texts in layout order, so the headings and bodies must alternate
        // exactly like this.
        assertEquals(Arrays.asList("Secretaría de la feria", "Teléfono +34 963 000 100\ninfo@feria.example",
                "Prensa", "Consultas de prensa: prensa@feria.example"), onScreen(activity));
        open(activity, "Horarios");
        assertEquals(Arrays.asList("Exposición", "7 y 8 de mayo: 9:30 a 18:30\n9 de mayo: 9:30 a 15:00",
                "Congresos", "Del 7 al 9 de mayo: 10:00 a 18:00"), onScreen(activity));
        open(activity, "Como_llegar");
        assertEquals(Arrays.asList("Dirección", "Avenida de las Ferias s/n, 46035 Valencia", "Metro", "Línea 4, parada Feria"),
                onScreen(activity));
    }

    @Test
    public void comoLlegarMenuOptionOpensTheMapOfTheVenue() {
        // Set before MainActivity is built, so the activity starts with the ComoLlegar option
        // switched on.
        Config.TIENE_COMO_LLEGAR_MENU = true;
        MainActivity activity = Startup.mainActivity();
        open(activity, "ComoLlegar");
        Activity directions = opened(activity, DirectionsActivity.class);
        // DirectionsActivity hands off a geo URI with an encoded venue query and then finishes at
        // once.
        assertEquals("geo:0,0?q=Chemplast%20Expo%2C%20Barcelona", shadowOf(directions).getNextStartedActivity().getDataString());
        assertTrue(directions.isFinishing());
    }

    @Test
    public void mensajesListsTheNotificationsNewestFirst() {
        MainActivity activity = Startup.mainActivity();
        open(activity, "Mensajes");
        List<String> rows = rows(contentList(opened(activity, MessagesActivity.class)));
        // endsWith is used because rows joins each row's texts with " | ". Newest first puts the
        // 10:00 conference message above the welcome message.
        assertTrue(rows.get(0), rows.get(0).endsWith("La conferencia inaugural empieza en el auditorio a las 10:00."));
        assertTrue(rows.get(1), rows.get(1).endsWith("Bienvenidos a Chemplast Expo: el registro abre a las 9:00."));
    }

    @Test
    public void redesListsTheEnabledNetworks() {
        MainActivity activity = Startup.mainActivity();
        open(activity, "Redes");
        Activity redes = opened(activity, SocialNetworksActivity.class);
        ListView list = contentList(redes);
        assertEquals(Arrays.asList("Instagram", "Twitter", "YouTube", "LinkedIn"), rows(list));
        // Position 1 is Twitter in the row order asserted above, so tapping it must start a view
        // of URL_TWITTER.
        shadowOf(list).performItemClick(1);
        assertEquals(Config.URL_TWITTER, shadowOf(redes).getNextStartedActivity().getDataString());
    }

    @Test
    public void englishChosenInConfiguracionShowsEnglishConferencesAndActivitiesAfterARestart() {
        MainActivity activity = Startup.mainActivity();
        open(activity, "Configuracion");
        opened(activity, SettingsActivity.class).findViewById(R.id.rbIdiomaEn).performClick();

        // Resetting the static makes the English screens below depend on what the settings screen
        // saved, not on the value of Config.idioma kept in memory.
        Config.idioma = "es"; // a restarted process starts from the defaults
        activity = Startup.mainActivity();
        // The conference option's key is its full title.
        open(activity, "Congreso de Química Aplicada e Industria 4.0");
        assertTrue(onScreen(activity).toString(), onScreen(activity).contains("Chemistry in the connected factory"));
        open(activity, "Actividades");
        assertTrue(onScreen(activity).toString(), onScreen(activity).contains("Live injection moulding demo"));
    }
}
