package es.rentador.chemplast;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** A user's steps on the drawer screens: open an option, use the action bar menu, read list rows. */
class FairSteps {

    /** Runs the main looper's due tasks, as idle() does, but fails rather than hangs when they never end. */
    static void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 3000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        if (!looper.isIdle()) {
            throw new AssertionError("the main looper is still busy after 3000 tasks");
        }
    }

    /** Clicks the drawer row of the option with this key and returns the fragment it shows. */
    static Fragment open(MainActivity activity, String key) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((MenuOption) drawer.getAdapter().getItem(i)).key.equals(key)) {
                shadowOf(drawer).performItemClick(i);
                return top(activity);
            }
        }
        throw new AssertionError("no drawer option " + key);
    }

    /** The fragment on top in R.id.container. */
    static Fragment top(MainActivity activity) {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The action bar's menu item, as the menu stands now (null when it isn't there). */
    static MenuItem menuItem(Activity activity, int id) {
        idle();
        ActionMenuView bar = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        return bar == null ? null : bar.getMenu().findItem(id);
    }

    /** Taps the action bar's menu item. */
    static void tapMenu(Activity activity, int id) {
        MenuItem item = menuItem(activity, id);
        if (item == null || !item.isVisible()) {
            throw new AssertionError("menu item not shown: " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id));
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle();
    }

    /** Types text into the action bar's search view. */
    static void search(Activity activity, int searchItemId, String text) {
        MenuItem item = menuItem(activity, searchItemId);
        if (item == null || !item.isVisible()) {
            throw new AssertionError("no search in the action bar");
        }
        ((SearchView) item.getActionView()).setQuery(text, false);
        idle();
    }

    /** The visible texts of each row of a list (as its adapter draws them), one string a row. */
    static List<String> rows(ListView list) {
        idle();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" | ", Startup.visibleTexts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /** The first visible text of each row. */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (String row : rows(list)) {
            names.add(row.split(" \\| ")[0].trim());
        }
        return names;
    }

    /** Taps row i of a list. */
    static void tapRow(ListView list, int i) {
        idle();
        shadowOf(list).performItemClick(i);
        idle();
    }

    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }
}
