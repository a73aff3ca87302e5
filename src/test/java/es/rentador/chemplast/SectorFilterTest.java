/*
 * Tests of the sector list in the action bar. In list navigation mode, choosing an item narrows
 * the exhibitor list or the news list, or marks stands on the drawn floor plan. Tests change
 * Config.PLANO_IMAGEN or NOTICIAS_OFICIAL, and the @After sets them to fixed values rather than to
 * values copied beforehand. The exhibitors helper reads the rows of whatever list is showing under
 * android.R.id.list, keeps each name and sorts the names, so the assertions do not depend on list
 * order.
 */
package es.rentador.chemplast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import es.rentador.chemplast.model.ChemplastDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The action bar's sector list and MainActivity.onNavigationItemSelected. */
@RunWith(RobolectricTestRunner.class)
public class SectorFilterTest {

    @After
    public void restorePlan() {
        // These fixed values are what the other tests expect to find.
        Config.PLANO_IMAGEN = true;
        Config.NOTICIAS_OFICIAL = false;
    }

    private static List<String> exhibitors(MainActivity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<String>();
        for (String row : FairSteps.rows(list)) {
            // split() takes a regex, so the '|' is escaped; the text before the first " | " is the
            // name.
            names.add(row.split(" \\| ")[0]);
        }
        // Passing null to sort uses natural String order.
        names.sort(null);
        return names;
    }

    @Test
    public void choosingASectorNarrowsTheExhibitorList() {
        MainActivity activity = Startup.mainActivity();
        FairSteps.open(activity, "Expositores");
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(5, bar.getNavigationItemCount());

        bar.setSelectedNavigationItem(3); // Equipamiento de laboratorio
        FairSteps.idle();
        assertEquals(Arrays.asList("LabEquip Ibérica"), exhibitors(activity));

        bar.setSelectedNavigationItem(0); // Todos
        FairSteps.idle();
        assertEquals(Arrays.asList("Extrusión Técnica", "LabEquip Ibérica", "Polímeros Levante", "Química Mediterránea"),
                exhibitors(activity));
    }

    @Test
    public void officialNewsAndListsOpenedForSectorTextsTakeTheChosenSector() {
        Config.NOTICIAS_OFICIAL = true;
        MainActivity activity = Startup.mainActivity();
        FairSteps.open(activity, "Noticias");
        ActionBar bar = activity.getSupportActionBar();
        bar.setSelectedNavigationItem(1); // Plásticos y polímeros: the organiser's news name no sector
        FairSteps.idle();
        // The helper reads android.R.id.list, so here it returns the news titles; the one news
        // item that names no sector is kept for sector 1.
        assertEquals(Arrays.asList("Abierta la inscripción a los congresos"), exhibitors(activity));

        // With the sector-text argument the list matches the sector's name in the exhibitor's sector text.
        new ChemplastDatabase(activity).getWritableDb().execSQL("update expositor set sector=? where idexpositor=?", new Object[] {"Química industrial", 2});
        // The "filtro_sector_texto" flag makes the list match the sector's name against the
        // free-text sector column that was just set for exhibitor 2.
        Bundle params = new Bundle();
        params.putBoolean("filtro_sector_texto", true);
        // The option is built and selected directly, so that it carries the bundle; the drawer's
        // own option would not.
        activity.selectOption(new MenuOption("Expositores", "Expositores", 0, ExpositorListFragment.class, 0, false, "", "", params));
        FairSteps.idle();
        bar.setSelectedNavigationItem(2); // Química industrial
        FairSteps.idle();
        assertEquals(Arrays.asList("Química Mediterránea"), exhibitors(activity));
    }

    @Test
    public void sectorChosenOnTheDrawnPlanMarksItsStands() {
        Config.PLANO_IMAGEN = false;
        MainActivity activity = Startup.mainActivity();
        FairSteps.open(activity, "Plano");
        FloorPlanFragment plan = (FloorPlanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

        // The callback is called directly with the position and the id, bypassing the action bar.
        activity.onNavigationItemSelected(4, 4); // Maquinaria y automatización
        // Only the stands of exhibitors in the chosen sector are marked.
        assertEquals(Arrays.asList("B07"), plan.planView.exhibitorStands);
        activity.onNavigationItemSelected(0, 0); // Todos
        assertNull(plan.planView.exhibitorStands);
    }
}
