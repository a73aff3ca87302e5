package es.rentador.chemplast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The plan image at the "url" extra, shown by ImageDetailFragment.
 */
public class FloorPlanImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.opcion_plano);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, ImageDetailFragment.newInstance(getIntent().getStringExtra("url")))
                    .commit();
        }
    }
}
