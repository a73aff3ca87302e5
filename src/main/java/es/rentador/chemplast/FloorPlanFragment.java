/*
 * Shows the exhibition floor plan and lets the user open an exhibitor from a stand on it.
 * onCreateView loads modules and drawing elements from the local database, builds a FloorPlanView,
 * and gives it the favourite, visited and highlighted stand lists. onActivityCreated wires the
 * view's stand callback: the tapped stand's name is matched against exhibitors, and one match
 * shows a button while several fill a spinner. Either control opens an exhibitor detail fragment
 * on the back stack. filterBySector recolours the plan for one sector, and filterCode and sectorId
 * from newInstance decide the action bar mode and whether the drawer is locked.
 */
package es.rentador.chemplast;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.ElementoDibujo;
import es.rentador.chemplast.model.Expositor;
import es.rentador.chemplast.model.ExpositorExtendido;
import es.rentador.chemplast.model.Modulo;
import es.rentador.chemplast.model.Sector;

import java.util.ArrayList;
import java.util.List;

public class FloorPlanFragment extends Fragment {

    /* Atributos propios */

    private LinearLayout planLayout;
    /**
     * Opened in onCreateView and later used by filterBySector and by the stand-tap callback.
     */
    private ChemplastDatabase database;
    /**
     * Stand name whose module is centred and filled; empty means no stand filter, which the equals
     * checks in onCreateOptionsMenu rely on.
     */
    private String filterCode = "";

    /**
     * Loaded once in onCreateView. highlightedStands is kept so filterBySector can put the general
     * highlights back when the sector is cleared.
     */
    List<String> favoriteStands, visitedStands, highlightedStands;
    private List<Modulo> modules;
    private List<ElementoDibujo> drawElements;
    private Button exhibitorButton;
    private Spinner exhibitorSpinner;
    FloorPlanView planView;
    /**
     * Set by the tap callback or by a spinner choice and read by the button click; null goes with
     * a hidden button.
     */
    Expositor selectedExhibitor;

    private String title = "";          // Titulo
    /**
     * -1 means the plan was opened without a sector.
     */
    int sectorId = -1;
    /**
     * Recorded in onCreateOptionsMenu; onDestroy unlocks the drawer only when this is true.
     */
    Boolean drawerIndicatorWasEnabled = false;

    /* Constructores */

    public FloorPlanFragment() {
    }

    /**
     * Writes both values straight into the fields, so newInstance(-1, "") opens the whole plan
     * with no stand filter and no sector.
     */
    public static FloorPlanFragment newInstance(int sectorId, String filterCode) {
        FloorPlanFragment frag = new FloorPlanFragment();
        frag.filterCode = filterCode;
        frag.sectorId = sectorId;

        return frag;
    }

    /* Metodos */

    public void filterBySector(int sectorId) {
        // Clears the sector colouring and redraws first, so if the query below finds no stands the
        // method returns early and the plan keeps only the filter stand.
        planView.selectedStand = this.filterCode;
        planView.exhibitorStands = null;
        planView.highlightedStands = null;
        planView.invalidate();

        // 0 and -1 both mean no sector: restore the highlights loaded in onCreateView instead of
        // querying.
        if (sectorId == 0 || sectorId == -1) {
            planView.selectedStand = this.filterCode;
            planView.exhibitorStands = null;
            planView.highlightedStands = highlightedStands;
            planView.invalidate();
            return;
        }

        // Selects exhibitors whose products have a sector code starting with this sector's Codigo,
        // exhibitors highlighted in this sector, or exhibitors whose comma-separated sector column
        // holds the id. Wrapping the column in commas makes ",3,12," match "%,12,%" but not id 2
        // or 120. EsDestacado is 1 only when the left join found a highlight row for this sector.
        // The Sector lookup needs a row for sectorId, since get(0) is taken at once.
        String sql = "select expositor.*,0 as EsFavorito, " +
                " case when expositordestacado.idexpositordestacado is null then 0 else 1 end as EsDestacado, " +
                " 0 as TieneDestacados,  0 as EsVisitado " +
                " from expositor left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and " +
                " expositordestacado.idsector=" + sectorId +
                " where idexpositor in (select idexpositor from producto where codigosector like'" +
                this.database.findWhere(Sector.class," where idsector=" + sectorId, " ").get(0).Codigo + "%') " +
                "or idexpositor in (select idexpositordestacado from expositordestacado where idsector=" + sectorId +
                ") or ',' || sector || ',' like '%," + sectorId + ",%'";

        List<ExpositorExtendido> exhibitors = this.database.findRawWhere(sql, ExpositorExtendido.class, "", "");
        if (exhibitors.size() > 0) {
            List<String> standList = new ArrayList<>(), highlightedList = new ArrayList<>();
            for (ExpositorExtendido exhibitor : exhibitors) {
                // Exhibitors without a stand are skipped. Names are upper-cased because
                // FloorPlanView compares these lists with the upper-cased module name.
                if (!exhibitor.Stand.equals("")) {
                    standList.add(exhibitor.Stand.toUpperCase());
                    if (exhibitor.EsDestacado) {
                         highlightedList.add(exhibitor.Stand.toUpperCase());
                    }
                }
            }

            if (standList.size() > 0) {
                planView.selectedStand = this.filterCode;
                planView.exhibitorStands = standList;
                planView.highlightedStands = highlightedList;
            } else {
                return;
            }

        } else {
            return;
        }


    // Reached only when at least one stand was found; the early returns skip this second redraw.
    planView.invalidate();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);


        // Called from FloorPlanView.onDraw when a pending tap falls inside a module.
        planView.setOnStandSeleccionadoListener(new FloorPlanView.OnStandSelectedListener() {
            @Override
            public void onStandSelected(Modulo stand) {

                // An exact match is used by default. A name with a hyphen, such as "A12-B", is
                // matched on the part before the first hyphen with LIKE '%A12%', so every
                // exhibitor whose stand contains that prefix is found.
                String sql = " where stand='" + stand.Nombre + "' ";
                if (stand.Nombre.contains("-")) {
                    sql = " where stand like '%" + stand.Nombre.split("-")[0] + "%'";
                }

                final List<Expositor> exhibitors = database.findWhere(Expositor.class, sql, "");

                String[] exhibitorNames;

                // One exhibitor shows the button, several show the spinner and return early, and
                // none hides both controls.
                if (exhibitors.size() == 1) {
                    selectedExhibitor = exhibitors.get(0);
                    exhibitorButton.setText(selectedExhibitor.NombreComercial);
                    exhibitorButton.setVisibility(View.VISIBLE);
                } else if (exhibitors.size() > 1) {

                    selectedExhibitor = null;
                    exhibitorButton.setText("");
                    exhibitorButton.setVisibility(View.GONE);

                    exhibitorSpinner.setVisibility(View.VISIBLE);

                    // Entry 0 is a prompt, so spinner position p maps to exhibitors.get(p - 1);
                    // for example, three exhibitors give four entries.
                    exhibitorNames = new String[exhibitors.size() + 1];
                    exhibitorNames[0] = getString(R.string.seleccione_expositor);
                    int i = 1;
                    for (Expositor exhibitor : exhibitors) {
                        exhibitorNames[i++] = exhibitor.NombreComercial;
                    }

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(
                            getActivity(),
                            R.layout.simple_dropdown_item_1line,
                            exhibitorNames);

                    exhibitorSpinner.setAdapter(spinnerArrayAdapter);
                    exhibitorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                            // Position 0 is the prompt row and opens nothing.
                            if (position == 0) return;
                            selectedExhibitor = exhibitors.get(position - 1);


                            // Call a new fragment with details of the exhibitor
                            FragmentManager fm = getActivity().getSupportFragmentManager();

                            // The detail fragment is added over the plan and put on the back stack
                            // under a tag built from the exhibitor id, so Back returns to the
                            // plan.
                            ExpositorViewPagerFragment vpFragment = ExpositorViewPagerFragment.newInstance(getActivity(), selectedExhibitor.IdExpositor, true);

                            fm.beginTransaction().add(R.id.container, vpFragment, "expositor" + selectedExhibitor.IdExpositor)
                                    .addToBackStack("expositor" + selectedExhibitor.IdExpositor).commit();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                    // Spinner stays visible
                    return;

                } else {
                    // No exhibitor on this stand: clear the selection and hide the button.
                    selectedExhibitor = null;
                    exhibitorButton.setText("");
                    exhibitorButton.setVisibility(View.GONE);
                }
                // Reached for zero or one exhibitor; hides a spinner left over from an earlier tap
                // on a shared stand.
                exhibitorSpinner.setVisibility(View.GONE);
            }
        });

        // Opens the same detail fragment as the spinner, for the single exhibitor chosen by the
        // last tap.
        exhibitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedExhibitor != null) {

                    // Call a new fragment with details of the exhibitor
                    FragmentManager fm = getActivity().getSupportFragmentManager();

                    ExpositorViewPagerFragment vpFragment = ExpositorViewPagerFragment.newInstance(getActivity(), selectedExhibitor.IdExpositor, true);

                    fm.beginTransaction().add(R.id.container, vpFragment, "expositor" + selectedExhibitor.IdExpositor)
                            .addToBackStack("expositor" + selectedExhibitor.IdExpositor).commit();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments before inflating the plan menu.
        menu.clear();
        inflater.inflate(R.menu.plano, menu);

        title = getString(R.string.opcion_plano);
        ((MainActivity)getActivity()).getSupportActionBar().setTitle(title);

        // Whole plan with no stand filter and no sector: switch to list navigation and hide the
        // title.
        if (filterCode.equals("") && sectorId == -1) {
            ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // When the sector filter is turned off in Config, this overrides the list mode chosen
        // above and shows the title again.
        if (!Config.TIENE_FILTRO_SECTOR_EXPOSITORES){
            ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        }


        // Read before the drawer may be locked below, so onDestroy knows whether to unlock it.
        drawerIndicatorWasEnabled = ((ModulesActivity) getActivity()).drawerToggle.isDrawerIndicatorEnabled();
        // Exclusive or: lock the drawer and show Up only when exactly one of filter and sector is
        // set. For example, "A12" with -1 gives true ^ false = true, while both set gives false.
        if (!filterCode.equals("") ^ sectorId != -1) {
            ((MainActivity) getActivity()).lockDrawer();
            ((ModulesActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A sector plan always shows its title, even after list mode hid it above.
        if (sectorId != -1) {
            ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_plano, null);

        this.database = new ChemplastDatabase(getActivity());
        // Opens the database before the queries below.
        this.database.getWritableDb();

        // Crear vista de planta y anyadirla
        planLayout = (LinearLayout) view.findViewById(R.id.llPlano);

        // An empty where clause loads every module and drawing element.
        modules = this.database.findWhere(Modulo.class, "", "");
        drawElements = this.database.findWhere(ElementoDibujo.class, "", "");






        // planView is created here, so onActivityCreated, which runs later, can attach its
        // listener to it.
        planView = new FloorPlanView(this.getActivity(), modules, drawElements, filterCode);
        exhibitorButton = (Button) view.findViewById(R.id.btnPlanoExpo);
        exhibitorSpinner = (Spinner) view.findViewById(R.id.spnPlanoExpositores);

        // Each stand list is passed to the view only when it is non-empty; otherwise the view
        // keeps null, which its drawing checks skip.
        favoriteStands = this.database.queryValues(String.class, "Select stand from expositor where idexpositor in (select idexpositor from Expositorfavorito)");


        if (favoriteStands.size() > 0) {
            planView.favoriteStands = favoriteStands;
        }


        visitedStands = this.database.queryValues(String.class, "Select stand from expositor where idexpositor in (select idexpositor from ExpositorVisitado)");
        if (visitedStands.size() > 0) {
            planView.visitedStands = visitedStands;
        }

        // General highlights are loaded only when there is no stand filter.
        if (filterCode.equals("")) {
            highlightedStands = this.database.queryValues(String.class, "select stand from expositor where idexpositor in (select idexpositordestacado from expositordestacado) ");
            if (highlightedStands.size() > 0) {
                planView.highlightedStands = highlightedStands;
            }
        }


        planLayout.addView(planView);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the lock taken in onCreateOptionsMenu when the drawer indicator had been enabled.
        if (drawerIndicatorWasEnabled)
            ((MainActivity) getActivity()).unlockDrawer();
    }
}
