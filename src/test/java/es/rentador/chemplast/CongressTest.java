/*
 * Checks the congress screens: day and type pages of conferences, and search with highlighting. It
 * also covers the conference card with its agenda checkbox, rating and comment, the speakers list,
 * and how pages and cards come back after the system rebuilds the activity. The static helpers
 * page, titles, conferences and card read the ViewPager and its lists, and AgendaAndPlanTest
 * reuses card. Tests open each congress by its name and compare lists of the texts shown.
 */
package es.rentador.chemplast;

import static es.rentador.chemplast.FairSteps.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import es.rentador.chemplast.model.ChemplastDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CongressTest {

    /**
     * These are the names open() looks for. card() opens the first conference of CONGRESS_1's
     * first day.
     */
    static final String CONGRESS_1 = "Congreso de Química Aplicada e Industria 4.0";
    static final String CONGRESS_2 = "Congreso Europeo de Ingeniería del Plástico";

    /** The conference list of the page on screen, after turning to page i. */
    static ListView page(Fragment pages, int i) {
        ((ViewPager) pages.getView()).setCurrentItem(i);
        // Lets the pager create and attach the page before its fragments are searched.
        idle();
        for (Fragment f : pages.getChildFragmentManager().getFragments()) {
            // Neighbouring pages may be alive too, so the fragment marked visible to the user is
            // the one taken.
            if (f instanceof ConferenciasFragment && f.getUserVisibleHint()) {
                return (ListView) f.getView().findViewById(R.id.lvConferencias);
            }
        }
        throw new AssertionError("no page " + i);
    }

    static List<String> titles(Fragment pages) {
        ViewPager pager = (ViewPager) pages.getView();
        List<String> titles = new ArrayList<String>();
        // Titles come from the adapter in page order.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        return titles;
    }

    static List<String> conferences(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built with getView instead of reading the list's children, so rows not
            // laid out on screen are included.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lblConferenciaNombre)).getText().toString());
        }
        return names;
    }

    @Test
    public void pagesByDayThenByTypeAndSearch() {
        MainActivity activity = Startup.mainActivity();
        Fragment pages = open(activity, CONGRESS_2);
        // Three day pages, and the first day holds nothing for this congress.
        assertEquals(Arrays.asList("07 MAY", "08 MAY", "09 MAY"), titles(pages));
        assertEquals(Arrays.asList(), conferences(page(pages, 0)));
        assertEquals(Arrays.asList("Reciclado químico de poliolefinas"), conferences(page(pages, 1)));
        assertEquals(Arrays.asList("Polímeros de origen biológico"), conferences(page(pages, 2)));

        // Switching to by type regroups the same conferences into one CONFERENCIA page, in the
        // order the day pages gave them.
        tapMenu(activity, R.id.conferencias_vp_tipo);
        assertEquals(Arrays.asList("CONFERENCIA"), titles(pages));
        // The page is fetched once and kept, so the search below must filter this same list's
        // adapter.
        ListView list = page(pages, 0);
        assertEquals(Arrays.asList("Reciclado químico de poliolefinas", "Polímeros de origen biológico"), conferences(list));

        search(activity, R.id.conferencias_action_search, "origen");
        // Searching keeps the congress name as the action bar title.
        assertEquals(CONGRESS_2, activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Polímeros de origen biológico"), conferences(list));
        // Only the matched word is bold in the name.
        assertEquals(Arrays.asList("origen"), ExhibitorsTest.bold(list.getAdapter().getView(0, null, list), R.id.lblConferenciaNombre));

        // Away through the back stack and back: the same pages, still by type.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, new Fragment()).addToBackStack(null).commit();
        idle();
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(Arrays.asList("CONFERENCIA"), titles(pages));
        assertEquals(string(R.string.por_tipo), menuItem(activity, R.id.conferencias_vp_tipo).getTitle().toString());
    }

    /** Opens the first conference of the first day of the first congress. */
    static ConferenciaFragment card(MainActivity activity) {
        // Opens CONGRESS_1, turns to its first day page and taps row 0.
        tapRow(page(open(activity, CONGRESS_1), 0), 0);
        Fragment card = top(activity);
        assertTrue(card instanceof ConferenciaFragment);
        ShadowDialog.getLatestDialog().dismiss(); // the one-time explanation of comments
        idle();
        return (ConferenciaFragment) card;
    }

    @Test
    public void cardShowsSpeakersAndAddsItselfToMiAgenda() {
        MainActivity activity = Startup.mainActivity();
        ConferenciaFragment card = card(activity);
        assertNotNull("the card hides the list beneath", card.getView().getBackground());
        assertTrue(Startup.visibleTexts(card.getView()).containsAll(Arrays.asList(
                "La química en la fábrica conectada", "Elena Martín García", "Ponente", "Pablo Navarro Gil", "Moderador")));

        CheckBox agenda = (CheckBox) card.getView().findViewById(R.id.chkFichaConferenciaAgendado);
        // Ticking the box brings up a dialog, and the box must be checked once Aceptar is clicked.
        agenda.performClick();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogoAceptar)).performClick();
        idle();
        assertTrue(agenda.isChecked());

        ListView agendaList = (ListView) open(activity, "MiAgenda").getView().findViewById(R.id.lvMiAgenda);
        // The new entry must be the first row of MiAgenda.
        assertTrue(rows(agendaList).toString(), rows(agendaList).get(0).startsWith("La química en la fábrica conectada"));
    }

    @Test
    public void cardRecreatedByTheSystemShowsItsConference() {
        card(Startup.mainActivity());
        // top() of the rebuilt activity is the restored card, which must show its conference's
        // title.
        Fragment again = top(Startup.recreate());
        assertTrue(Startup.visibleTexts(again.getView()).contains("La química en la fábrica conectada"));
    }

    @Test
    public void dayPagesRecreatedByTheSystemKeepTheirDayAndSearch() {
        // Leaves CONGRESS_2 on its second day before the rebuild. Page 1 of the rebuilt pager must
        // hold the same conference, and the search item must be back in the menu.
        page(open(Startup.mainActivity(), CONGRESS_2), 1);
        MainActivity again = Startup.recreate();
        assertEquals(Arrays.asList("Reciclado químico de poliolefinas"), conferences(page(top(again), 1)));
        assertNotNull(menuItem(again, R.id.conferencias_action_search));
    }

    @Test
    public void ratingAndCommentReachTheStandIn() {
        MainActivity activity = Startup.mainActivity();
        ConferenciaFragment card = card(activity);
        ((RatingBar) card.getView().findViewById(R.id.rtbConferencia)).setRating(4);
        card.getView().findViewById(R.id.btnEnviaValoracionConferencia).performClick();
        // Polls until the toast reads envio_correcto, then checks the stored rating.
        Startup.idleUntil(() -> string(R.string.envio_correcto).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.envio_correcto), ShadowToast.getTextOfLatestToast());
        // The card opened by card() is event 11, so the rating is stored under that id.
        assertEquals(Arrays.asList(4), new ChemplastDatabase(activity).queryValues(Integer.class, "select valor from valoracionevento where idevent=11"));

        tapMenu(activity, R.id.FichaConferenciaComentario);
        Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.txtEnviaComentario)).setText("Una ponencia muy clara, gracias");
        comment.findViewById(R.id.btnEnviaComentarioAceptar).performClick();
        // Waits for the dialog to close, then checks the toast.
        Startup.idleUntil(() -> !comment.isShowing());
        assertEquals(string(R.string.comentario_enviado), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speakersSearchAndCardListsTheirConferences() {
        MainActivity activity = Startup.mainActivity();
        ListView list = (ListView) open(activity, "Ponentes").getView().findViewById(R.id.lvPonentes);
        assertEquals(4, rows(list).size());
        // The lower-case query still finds Sophie Laurent, so the search ignores case.
        search(activity, R.id.ponentes_action_search, "laurent");
        assertEquals(1, rows(list).size());
        tapRow(list, 0);
        Fragment card = top(activity);
        assertTrue(card instanceof FichaPonenteFragment);
        assertTrue(Startup.visibleTexts(card.getView()).contains("Sophie Laurent"));
        ListView talks = (ListView) card.getView().findViewById(R.id.lvConferencias);
        // The speaker card lists their conferences in this order.
        assertEquals(Arrays.asList("Polímeros de origen biológico", "Espectroscopía rápida de polímeros"), conferences(talks));
    }

    @Test
    public void dayPagesRunFromMidnightToMidnightOfTheWallClockDay() {
        MainActivity activity = Startup.mainActivity();
        // FkParent 1 ties both inserted events to CONGRESS_1, the congress opened below, and both
        // are of type Conferencia.
        String sql = "insert into evento (IdEvent, Nombre, NombreEn, Descripcion, DescripcionEn, FechaInicio, FechaFin, Ubicacion, Tipo,"
                + " TipoAcceso, PatrocinadoPor, UrlLogotipo, FkParent, Eliminado, Orden, Clasificacion1) values (?, ?, '', '', '', ?, ?, 'Auditorio',"
                + " 'Conferencia', 'Libre', '', '', 1, 0, 1, '0')";
        android.database.sqlite.SQLiteDatabase db = new ChemplastDatabase(activity).getWritableDb();
        db.execSQL(sql, new Object[] {901, "Cierre de jornada", 1557359940000L, 1557359999000L}); // 8 May 23:59
        db.execSQL(sql, new Object[] {902, "Apertura de jornada", 1557360000000L, 1557363600000L}); // 9 May 00:00
        Fragment pages = open(activity, CONGRESS_1);
        assertEquals(Arrays.asList("La química en la fábrica conectada"), conferences(page(pages, 0)));
        // The events are one minute apart across midnight: the 23:59 one stays on the second day
        // and the 00:00 one opens the third.
        assertEquals(Arrays.asList("Mesa redonda: digitalización del laboratorio", "Cierre de jornada"), conferences(page(pages, 1)));
        assertEquals(Arrays.asList("Apertura de jornada"), conferences(page(pages, 2)));
    }
}
