/*
 * Builds two parallel lists from the Config flags: a display name and a page URL for each enabled
 * network, in a fixed order from Instagram to LinkedIn. The names feed a ListView made in code. A
 * tap takes the URL at the same position and hands it to whatever app handles ACTION_VIEW.
 */
package es.rentador.chemplast;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per network that Config enables; a row opens the network's page.
 */
public class SocialNetworksActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.opcion_redes_sociales);

        List<String> names = new ArrayList<String>();
        // Final because the click listener reads it. It must stay index-aligned with names, so
        // each branch adds to both lists.
        final List<String> urls = new ArrayList<String>();
        if (Config.TIENE_INSTAGRAM) {
            names.add("Instagram");
            urls.add(Config.URL_INSTAGRAM);
        }
        if (Config.TIENE_TWITTER) {
            names.add("Twitter");
            urls.add(Config.URL_TWITTER);
        }
        if (Config.TIENE_FACEBOOK) {
            names.add("Facebook");
            urls.add(Config.URL_FACEBOOK);
        }
        if (Config.TIENE_YOUTUBE) {
            names.add("YouTube");
            urls.add(Config.URL_YOUTUBE);
        }
        if (Config.TIENE_LINKEDIN) {
            names.add("LinkedIn");
            urls.add(Config.URL_LINKEDIN);
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes urls directly. With no network enabled the list is empty and
                // this never runs.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(position))));
            }
        });
        setContentView(list);
    }
}
