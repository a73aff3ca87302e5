/*
 * Checks the exhibitor side of the app: the list's search highlighting, favourite and visited
 * marks, and sector filter, and the exhibitor card with its four pages and agenda dialog. It also
 * checks products, activities and news opening their exhibitor, and the tablet layout that shows
 * the card beside the list. The helpers row, bold, page and cardName find rows and pages and read
 * the card's name, and other test classes call page and cardName. restoreFlags() resets the
 * product-type flag after each test.
 */
package es.rentador.chemplast;

import static es.rentador.chemplast.FairSteps.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import es.rentador.chemplast.model.ChemplastDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorsTest {

    static View row(ListView list, String name) {
        // Looks only at the list's laid-out children, so a row scrolled off screen is not found; a
        // row matches if any of its visible texts equals name.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Startup.visibleTexts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not in " + rows(list));
    }

    /** The bold parts of a row's text. */
    static List<String> bold(View row, int id) {
        CharSequence text = ((TextView) row.findViewById(id)).getText();
        List<String> parts = new java.util.ArrayList<String>();
        // Text without spans gives an empty list; each StyleSpan adds the text it covers, in the
        // order getSpans returns them.
        if (text instanceof Spanned) {
            Spanned spanned = (Spanned) text;
            for (StyleSpan span : spanned.getSpans(0, spanned.length(), StyleSpan.class)) {
                parts.add(text.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString());
            }
        }
        return parts;
    }

    @Test
    public void listSearchHighlightsAndMarksPersistAndFilter() {
        MainActivity activity = Startup.mainActivity();
        ListView list = ((ExpositorListFragment) open(activity, "Expositores")).getListView();
        assertEquals(Arrays.asList("Polímeros Levante", "Extrusión Técnica", "LabEquip Ibérica", "Química Mediterránea"), names(list));

        search(activity, R.id.expo_action_search, "levante");
        assertEquals(Arrays.asList("Polímeros Levante"), names(list));
        // The match is bold in the name's own case although the query was lower case.
        assertEquals(Arrays.asList("Levante"), bold(list.getChildAt(0), R.id.lblExpositorRowNombre));
        // Search also matches stand codes, and then the bold part is in the stand field.
        search(activity, R.id.expo_action_search, "a12");
        assertEquals(Arrays.asList("Química Mediterránea"), names(list));
        assertEquals(Arrays.asList("A12"), bold(list.getChildAt(0), R.id.lblExpositorRowStand));

        // An empty query brings all four rows back before the marks are set.
        search(activity, R.id.expo_action_search, "");
        row(list, "Química Mediterránea").findViewById(R.id.chkExpositorFavorito).performClick();
        row(list, "LabEquip Ibérica").findViewById(R.id.chkExpositorVisitado).performClick();
        tapMenu(activity, R.id.lisexpo_favoritas);
        assertEquals(Arrays.asList("Química Mediterránea"), names(list));
        // Each menu item toggles its filter, so favoritas is tapped again to turn it off before
        // visitados.
        tapMenu(activity, R.id.lisexpo_favoritas);
        tapMenu(activity, R.id.lisexpo_visitados);
        assertEquals(Arrays.asList("LabEquip Ibérica"), names(list));

        // Started again, the app shows the marks it stored.
        MainActivity again = Startup.mainActivity();
        list = ((ExpositorListFragment) open(again, "Expositores")).getListView();
        // All four rows are laid out, so row() can find any of them.
        assertEquals(4, list.getChildCount());
        assertTrue(((CheckBox) row(list, "Química Mediterránea").findViewById(R.id.chkExpositorFavorito)).isChecked());
        assertTrue(((CheckBox) row(list, "LabEquip Ibérica").findViewById(R.id.chkExpositorVisitado)).isChecked());
        assertFalse(((CheckBox) row(list, "LabEquip Ibérica").findViewById(R.id.chkExpositorFavorito)).isChecked());
    }

    static <T extends Fragment> T page(Fragment card, int position, Class<T> cls) {
        // Turns the card's pager to position and returns the first live child fragment of class
        // cls. It matches by class, not by visibility, so each page class is expected once among
        // the live pages.
        ViewPager pager = (ViewPager) card.getView().findViewById(R.id.pagerExpositor);
        pager.setCurrentItem(position);
        idle();
        for (Fragment f : card.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no page " + cls.getSimpleName());
    }

    @Test
    public void rowOpensTheCardWithItsPagesAndItsAgendaDialogStoresAnEntry() {
        MainActivity activity = Startup.mainActivity();
        tapRow(((ExpositorListFragment) open(activity, "Expositores")).getListView(), 0);
        Fragment card = top(activity);
        assertTrue(card instanceof ExpositorViewPagerFragment);
        ViewPager pager = (ViewPager) card.getView().findViewById(R.id.pagerExpositor);
        // Four pages, and the last is titled CONTACTO.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("CONTACTO", pager.getAdapter().getPageTitle(3));

        assertTrue(Startup.visibleTexts(page(card, 1, ProductosFragment.class).getView()).contains("LevaPro GF30"));
        assertTrue(Startup.visibleTexts(page(card, 2, ActivityListFragment.class).getView()).contains("Demostración de inyección en directo"));
        assertTrue(Startup.visibleTexts(page(card, 3, ExhibitorsFragment.class).getView()).contains("Marta Soler"));

        ExpositorFichaFragment ficha = page(card, 0, ExpositorFichaFragment.class);
        assertTrue(Startup.visibleTexts(ficha.getView()).contains("Polímeros Levante"));
        CheckBox agenda = (CheckBox) ficha.getView().findViewById(R.id.chkExpositorFichaAgendado);
        agenda.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spnDialogoDias)).setSelection(1);
        TimePicker time = (TimePicker) dialog.findViewById(R.id.tpDialogoHora);
        time.setCurrentHour(11);
        time.setCurrentMinute(30);
        ((Button) dialog.findViewById(R.id.btnDialogoAceptar)).performClick();
        idle();

        assertTrue(agenda.isChecked());
        // The entry holds milliseconds, which read back in the default zone must give day 8 at
        // 11:30.
        List<Long> stored = new ChemplastDatabase(activity).queryValues(Long.class, "select fechahora from miagenda where idexpositor=1");
        assertEquals(1, stored.size());
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(stored.get(0));
        assertEquals(8, when.get(Calendar.DAY_OF_MONTH));
        assertEquals(11, when.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, when.get(Calendar.MINUTE));

        // Rebuilt by the system, as on a rotation, the card and the pages it had show the exhibitor again.
        page(card, 3, ExhibitorsFragment.class);
        card = top(Startup.recreate());
        assertTrue(Startup.visibleTexts(page(card, 3, ExhibitorsFragment.class).getView()).contains("Marta Soler"));
        assertTrue(Startup.visibleTexts(page(card, 2, ActivityListFragment.class).getView()).contains("Demostración de inyección en directo"));
        page(card, 0, ExpositorFichaFragment.class);
        card = top(Startup.recreate());
        assertTrue(Startup.visibleTexts(page(card, 0, ExpositorFichaFragment.class).getView()).contains("Polímeros Levante"));
    }

    @After
    public void restoreFlags() {
        // Config's fields are static, so this flag would otherwise stay on for later tests.
        Config.TIENE_FILTRO_TIPO_PRODUCTO = false;
    }

    static String cardName(MainActivity activity) {
        // Reading the name turns the card's pager to page 0, so calling this changes the page
        // shown.
        return cardName(top(activity));
    }

    static String cardName(Fragment card) {
        // Fails the test if the fragment is not an exhibitor card.
        assertTrue(card instanceof ExpositorViewPagerFragment);
        return ((TextView) page(card, 0, ExpositorFichaFragment.class).getView().findViewById(R.id.lblExpositorNombre)).getText().toString();
    }

    @Test
    public void productsSearchFilterByTypeAndOpenTheirExhibitor() {
        // Turns on the product-type menu item used below.
        Config.TIENE_FILTRO_TIPO_PRODUCTO = true;
        MainActivity activity = Startup.mainActivity();
        ListView list = (ListView) open(activity, string(R.string.opcion_productos)).getView().findViewById(R.id.lvProductos);
        // Five products in all; 'poli' matches two of them.
        assertEquals(5, rows(list).size());
        search(activity, R.id.producto_action_search, "poli");
        assertEquals(Arrays.asList("Poliamida reciclada para automoción", "Polipropileno reforzado con fibra de vidrio"), names(list));
        search(activity, R.id.producto_action_search, "");
        // One tap of productos_tipo selects the ecologico type, and the item's title shows it.
        tapMenu(activity, R.id.productos_tipo);
        assertEquals(string(R.string.ecologico), menuItem(activity, R.id.productos_tipo).getTitle());
        assertEquals(Arrays.asList("Masterbatch de color biodegradable", "Poliamida reciclada para automoción"), names(list));
        ((SearchView) menuItem(activity, R.id.producto_action_search).getActionView()).setIconified(true); // its close button
        // Collapsing the search view must leave the type filter in place.
        assertEquals(Arrays.asList("Masterbatch de color biodegradable", "Poliamida reciclada para automoción"), names(list));

        // The first tap on a row expands it to show its description; a second tap on the same row
        // opens its exhibitor.
        tapRow(list, 0);
        View expanded = list.getChildAt(0);
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.lblProductoDescripcion).getVisibility());
        tapRow(list, 0);
        assertEquals("Química Mediterránea", cardName(activity));
        // Scrolled away, the expanded row's view shows another product folded.
        assertEquals(View.GONE, list.getAdapter().getView(1, expanded, list).findViewById(R.id.lblProductoDescripcion).getVisibility());
    }

    @Test
    public void activitiesAndNewsSearchAndOpenTheirExhibitor() {
        MainActivity activity = Startup.mainActivity();
        // Activities and news are also ExpositorListFragment lists and use the same search item,
        // expo_action_search.
        ListView list = ((ExpositorListFragment) open(activity, "Actividades")).getListView();
        assertEquals(Arrays.asList("Demostración de inyección en directo", "Taller de análisis FTIR"), names(list));
        search(activity, R.id.expo_action_search, "ftir");
        assertEquals(Arrays.asList("Taller de análisis FTIR"), names(list));
        tapRow(list, 0);
        assertEquals("LabEquip Ibérica", cardName(activity));

        list = ((ExpositorListFragment) open(activity, "Noticias")).getListView();
        assertEquals(Arrays.asList("Química Mediterránea amplía su planta", "Polímeros Levante presenta su gama reciclada"), names(list));
        search(activity, R.id.expo_action_search, "planta");
        assertEquals(Arrays.asList("Química Mediterránea amplía su planta"), names(list));
        tapRow(list, 0);
        assertEquals("Química Mediterránea", cardName(activity));
    }

    @Test
    public void favouriteAndVisitedFiltersCombine() {
        MainActivity activity = Startup.mainActivity();
        SQLiteDatabase db = new ChemplastDatabase(activity).getWritableDb();
        // Favourites are 1 and 2 and visited are 1 and 3. With both filters on, only exhibitor 1
        // is left.
        for (int id : new int[] {1, 2}) {
            db.execSQL("insert into expositorfavorito (idexpositor) values (?)", new Object[] {id});
        }
        for (int id : new int[] {1, 3}) {
            db.execSQL("insert into expositorvisitado (idexpositor) values (?)", new Object[] {id});
        }
        ListView list = ((ExpositorListFragment) open(activity, "Expositores")).getListView();
        tapMenu(activity, R.id.lisexpo_favoritas);
        assertEquals(Arrays.asList("Polímeros Levante", "Química Mediterránea"), names(list));
        tapMenu(activity, R.id.lisexpo_visitados);
        assertEquals(Arrays.asList("Polímeros Levante"), names(list));
        // Turning favoritas off leaves the visited filter alone, giving exhibitors 1 and 3.
        tapMenu(activity, R.id.lisexpo_favoritas);
        assertEquals(Arrays.asList("Polímeros Levante", "LabEquip Ibérica"), names(list));
    }

    @Test
    public void sectorMatchesWholeIdsOfTheSectorListOrProductCodes() {
        MainActivity activity = Startup.mainActivity();
        // Química Mediterránea names sector 12 only; its product stays in sector 02.
        new ChemplastDatabase(activity).getWritableDb().execSQL("update expositor set sector=? where idexpositor=?", new Object[] {"12", 2});
        ListView list = ((ExpositorListFragment) open(activity, "Expositores")).getListView();
        // Sector 1 must not take exhibitor 2: '12' contains the digit 1 but is a different id.
        activity.onNavigationItemSelected(1, 1); // Plásticos y polímeros, as the action bar's list picks it
        assertEquals(Arrays.asList("Polímeros Levante", "Extrusión Técnica"), names(list));
        // Sector 2 takes exhibitor 2 back through its product's code 02, not through its sector
        // field.
        activity.onNavigationItemSelected(2, 2); // Química industrial
        assertEquals(Arrays.asList("Polímeros Levante", "Química Mediterránea"), names(list));
    }

    /** On a tablet the card of the list's checked row shows in the pane beside it. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletShowsTheTappedRowsExhibitorBesideTheList() {
        MainActivity activity = Startup.mainActivity();
        // The tablet layout holds a card pane, fragmentFicha, beside the container, showing the
        // first exhibitor before any tap.
        Fragment pane = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentFicha);
        ExpositorListFragment expositores = (ExpositorListFragment) open(activity, "Expositores");
        assertEquals("Polímeros Levante", cardName(pane));
        tapRow(expositores.getListView(), 2);
        // Tapping a row fills the pane and pushes no card, so the list stays on top.
        assertSame(expositores, top(activity));
        assertEquals("LabEquip Ibérica", cardName(pane));
        assertTrue(Startup.visibleTexts(page(pane, 1, ProductosFragment.class).getView()).contains("LabSpec 200"));
        // Turning the pane's pager to page 1 and back to page 0 still shows the tapped exhibitor.
        assertEquals("LabEquip Ibérica", cardName(pane));

        // Choosing sector 4 leaves one row, and the pane follows it.
        activity.getSupportActionBar().setSelectedNavigationItem(4); // Maquinaria y automatización
        idle();
        assertEquals(Arrays.asList("Extrusión Técnica"), names(expositores.getListView()));
        assertEquals("Extrusión Técnica", cardName(pane));

        // Activity and news rows also show their exhibitor in the same pane.
        tapRow(((ExpositorListFragment) open(activity, "Actividades")).getListView(), 1);
        assertEquals("LabEquip Ibérica", cardName(pane));
        tapRow(((ExpositorListFragment) open(activity, "Noticias")).getListView(), 0);
        assertEquals("Química Mediterránea", cardName(pane));
    }
}
