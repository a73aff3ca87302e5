package es.rentador.chemplast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.chemplast.model.ChemplastDatabase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Does the host's part: starts MainActivity and runs the main looper until the startup sync has built the drawer. */
class Startup {

    static ActivityController<MainActivity> controller;

    static MainActivity mainActivity() {
        // Statics outlive each test's fresh app data: forget the last test's database handle.
        ChemplastDatabase.database = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idleUntilDrawerBuilt(activity);
        return activity;
    }

    /**
     * Runs the main looper until the startup sync has filled this activity's own drawer. The static
     * Config.opcionesMenu tells nothing: a sync task left over from an earlier test may fill it first.
     */
    static void idleUntilDrawerBuilt(MainActivity activity) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        idleUntil(() -> drawer.getAdapter().getCount() > 0);
    }

    /** Recreates the last started MainActivity as the system does on rotation, and returns the new one. */
    static MainActivity recreate() {
        controller.recreate();
        FairSteps.idle();
        return controller.get();
    }

    interface Condition {
        boolean holds();
    }

    /** Runs the main looper, letting background tasks post their results, until the condition holds (at most 60 s). */
    static void idleUntil(Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            FairSteps.idle();
            if (condition.holds() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The texts of the visible TextViews under a view, in layout order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(visibleTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
