/*
 * Prepares an activity screen: it enables indeterminate progress in the title bar and decides from
 * a string resource whether the device is a tablet. Phones are locked to portrait. Each time the
 * activity starts, it records a content-selection event in Firebase Analytics under the running
 * class's name. Of its public fields, only tabletMode is set here.
 */
package es.rentador.chemplast;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.rentador.chemplast.model.ElementoDibujo;
import es.rentador.chemplast.model.Modulo;

import java.util.List;

public class ModulesActivity extends AppCompatActivity {

    public ActionBarDrawerToggle drawerToggle;
    public List<Modulo> modules;
    public List<ElementoDibujo> drawElements;
    public boolean tabletMode = false;
    /**
     * Starts at -1 and is never changed in this class.
     */
    public int selectedIndex = -1;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //Se activa la opción para mostrar progreso en la barra de título
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        //Procedimiento para saber si el dispositivo actual es un tablet o no
        if (getString(R.string.tipo_dispositivo).equals("tablet")) {
            // tabletMode becomes true only when the tipo_dispositivo string reads "tablet"; any
            // other value locks the screen to portrait.
            tabletMode = true;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        this.actionBar = getSupportActionBar();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This is logged on every onStart, so coming back to the screen logs again. getClass()
        // gives the runtime class, so a subclass reports its own name.
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
        Bundle selectParams = new Bundle();
        selectParams.putString(FirebaseAnalytics.Param.ITEM_NAME, this.getClass().getSimpleName());
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, selectParams);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
