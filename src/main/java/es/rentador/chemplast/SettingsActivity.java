package es.rentador.chemplast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

/**
 * The language choice ("es" or "en"), kept in Config.idioma and under "Idioma" in the
 * Config.PACKAGE preferences, which MainActivity reads at start.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.opcion_configuracion);

        RadioGroup group = (RadioGroup) findViewById(R.id.rgIdioma);
        group.check(Config.idioma.equals("en") ? R.id.rbIdiomaEn : R.id.rbIdiomaEs);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Config.idioma = checkedId == R.id.rbIdiomaEn ? "en" : "es";
                getSharedPreferences(Config.PACKAGE, MODE_PRIVATE).edit().putString("Idioma", Config.idioma).commit();
            }
        });
    }
}
