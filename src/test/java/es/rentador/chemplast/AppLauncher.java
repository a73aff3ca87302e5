package es.rentador.chemplast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import dalvik.system.CloseGuard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a user would, with Robolectric as its host, and prints the first screen.
 * The README's start command runs it; `mvn test` leaves it out by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        // Keeps the cursor-leak warnings of the database class off the printed screen.
        CloseGuard.setEnabled(false);
        MainActivity activity = Startup.mainActivity();
        FairSteps.idle();
        System.out.println("== Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("== Drawer:");
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("   " + ((MenuOption) drawer.getAdapter().getItem(i)).title);
        }
        Intent opened = shadowOf(activity).getNextStartedActivity();
        if (opened != null) {
            System.out.println("== Opened: " + opened.getComponent().getShortClassName() + " " + opened.getStringExtra("url"));
        }
        System.out.println("== On screen:");
        for (String text : Startup.visibleTexts(activity.findViewById(R.id.container))) {
            System.out.println("   " + text);
        }
    }
}
