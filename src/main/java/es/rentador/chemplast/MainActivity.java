package es.rentador.chemplast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.chemplast.model.App;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.Sector;
import es.rentador.chemplast.model.networking.Valores;
import es.rentador.chemplast.networking.ParticipantesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: restores the saved login, syncs the database off the main thread, then builds the
 * drawer from Config.opcionesMenu and opens the first option. Hosts every fragment in
 * R.id.container and hands the action bar's sector choice to the fragment there.
 */
public class MainActivity extends ModulesActivity implements ActionBar.OnNavigationListener {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private MenuAdapter menuAdapter;
    private ChemplastDatabase database;
    private List<Sector> sectors = new ArrayList<Sector>();
    private boolean resumedOnce = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Config.NETWORKING_LOCKS = new ArrayList<ImageView>();
        menuAdapter = new MenuAdapter(this);
        drawerList.setAdapter(menuAdapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectOption(menuAdapter.getItem(position));
            }
        });

        SharedPreferences prefs = getSharedPreferences(Config.PACKAGE, MODE_PRIVATE);
        Config.rentadorCode = prefs.getString("RentadorCode", "");
        Config.ID_CONTACTO_LOGIN = prefs.getInt("IdContacto", 0);
        Config.NOMBRE_CONTACTO_LOGIN = prefs.getString("NombreContacto", "");
        Config.email = prefs.getString("Email", "");
        // A login that is not remembered keeps its password in Config for this session only.
        String password = prefs.getString("Password", "");
        Config.password = password.equals("") ? Config.password : password;
        Config.QR_CONTACTO = prefs.getString("QR", "");
        Config.idioma = prefs.getString("Idioma", getString(R.string.idioma_app));

        Valores.carga(this);
        Config.cargaEntidades(this);
        database = new ChemplastDatabase(this);
        database.prepareDatabase();
        database.getWritableDb();

        if (tabletMode && savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentFicha, ExpositorViewPagerFragment.newInstance(this, 0))
                    .commit();
        }

        new SyncTask(savedInstanceState == null).execute();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (resumedOnce && Config.ACTUALIZA_ON_RESUME) {
            new SyncTask(false).execute();
        }
        resumedOnce = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // With the drawer locked the home button is an up arrow that leaves the detail screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof WebFragment && ((WebFragment) f).goBack()) {
            return;
        }
        super.onBackPressed();
    }

    public void lockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.setDrawerIndicatorEnabled(false);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    /**
     * Sets the action bar's list navigation to "Todos" followed by the Sector rows, and fills the
     * sector lists of Valores in the same order (position 0 means no sector).
     */
    public void loadSectors() {
        sectors = database.findWhere(Sector.class, "", "");
        Valores.LISTA_VALORES_SECTOR_IDIOMA = new ArrayList<String>();
        Valores.LISTA_VALORES_SECTOR_ESP = new ArrayList<String>();
        Valores.LISTA_VALORES_SECTOR_IDIOMA.add(getString(R.string.todos));
        Valores.LISTA_VALORES_SECTOR_ESP.add("");
        for (Sector sector : sectors) {
            Valores.LISTA_VALORES_SECTOR_IDIOMA.add(Config.idioma.equals("en") ? sector.DescripcionEn : sector.DescripcionEs);
            Valores.LISTA_VALORES_SECTOR_ESP.add(sector.DescripcionEs);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
                R.layout.simple_dropdown_item_1line, Valores.LISTA_VALORES_SECTOR_IDIOMA);
        getSupportActionBar().setListNavigationCallbacks(adapter, this);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long id) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof ParticipantesFragment) {
            // Its list is Valores.LISTA_VALORES_AREAS_INTERES_IDIOMA, so the position is the area.
            ((ParticipantesFragment) f).loadParticipants(position, null, false, "");
            return true;
        }
        int sectorId = position == 0 ? 0 : sectors.get(position - 1).IdSector;
        if (f instanceof ExpositorListFragment) {
            ExpositorListFragment list = (ExpositorListFragment) f;
            list.searchFilteredBySector("", false, false, list.sectorIdiomaMode ? position : sectorId);
        } else if (f instanceof FloorPlanFragment) {
            ((FloorPlanFragment) f).filterBySector(sectorId);
        }
        return true;
    }

    /**
     * Shows a Fragment option in R.id.container tagged with its key, starts an Activity option
     * with its url in the "url" extra, or performs a ContextAction. Headings do nothing.
     */
    void selectOption(MenuOption option) {
        if (option.cls == null) {
            return;
        }
        try {
            if (Fragment.class.isAssignableFrom(option.cls)) {
                Fragment f = (Fragment) option.cls.newInstance();
                Bundle args = new Bundle(option.params);
                args.putString("filtro", option.filter);
                args.putString("titulo", option.title);
                args.putString("url", option.url);
                f.setArguments(args);
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, f, option.key)
                        .commit();
            } else if (Activity.class.isAssignableFrom(option.cls)) {
                startActivity(new Intent(this, option.cls).putExtra("url", option.url));
            } else if (ContextAction.class.isAssignableFrom(option.cls)) {
                ((ContextAction) option.cls.newInstance()).perform(this);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        drawerLayout.closeDrawer(drawerList);
    }

    /**
     * Syncs every registered table, then loads Config.app and rebuilds the drawer. The startup run
     * also loads the sectors and opens the first option.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> {
        private boolean startup;

        SyncTask(boolean startup) {
            this.startup = startup;
        }

        @Override
        protected Void doInBackground(Void... params) {
            database.syncRegistered();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            List<App> apps = database.findWhere(App.class, "", "");
            if (apps.size() > 0) {
                Config.app = apps.get(0);
            }
            Config.cargaOpcionesMenu(MainActivity.this);
            menuAdapter.clear();
            menuAdapter.addAll(Config.opcionesMenu);
            if (startup) {
                loadSectors();
                for (MenuOption option : Config.opcionesMenu) {
                    if (option.cls != null) {
                        selectOption(option);
                        break;
                    }
                }
                if (Config.ABRIR_DRAWER_SIEMPRE) {
                    drawerLayout.openDrawer(drawerList);
                }
            }
        }
    }

    /**
     * Drawer rows: icon, title and lock. Level 1 rows are indented and headings are not
     * selectable. The lock views go into Config.NETWORKING_LOCKS, which LoginActivity hides.
     */
    private static class MenuAdapter extends ArrayAdapter<MenuOption> {

        MenuAdapter(Context context) {
            super(context, R.layout.row_menu, new ArrayList<MenuOption>());
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position).cls != null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = View.inflate(getContext(), R.layout.row_menu, null);
            }
            MenuOption option = getItem(position);
            ((ImageView) row.findViewById(R.id.imgMenuIcono)).setImageResource(option.icon);
            ((TextView) row.findViewById(R.id.lblMenuTitulo)).setText(option.title);
            row.setPadding(AppUtils.dpToPx(getContext(), 8 + 24 * option.level), row.getPaddingTop(),
                    row.getPaddingRight(), row.getPaddingBottom());

            ImageView lock = (ImageView) row.findViewById(R.id.imgMenuCandado);
            lock.setVisibility(option.networking && Config.ID_CONTACTO_LOGIN == 0 ? View.VISIBLE : View.GONE);
            if (option.networking && !Config.NETWORKING_LOCKS.contains(lock)) {
                Config.NETWORKING_LOCKS.add(lock);
            }
            return row;
        }
    }
}
