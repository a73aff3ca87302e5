/*
 * Pages the conference list either by event day or by event type, each page being a
 * ConferenciasFragment built by porFecha. onCreateView reads an optional "filtro" argument and
 * finds the pager. onActivityCreated then builds the day list from the Config dates and the type
 * list from the database, and attaches the adapter. The menu toggle flips byDay, and updatePages
 * swaps the title array; because getItemPosition returns POSITION_NONE, each notify rebuilds every
 * page. The fragment's tag serves both as the action bar title and as the check that this fragment
 * owns the container.
 */
package es.rentador.chemplast;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import es.rentador.chemplast.model.ChemplastDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConferenciasViewPagerFragment extends Fragment {
    PagerTabStrip tabStrip;
    ViewPager pager;
    private String[] pageTitles;
    private ActionBar actionBar;
    private int navigationMode;
    private String title;
    ChemplastDatabase database;
    private List<Date> pageDates =new ArrayList<Date>();
    /**
     * 86,400,000 milliseconds per day, which still fits in an int.
     */
    int dayMillis = 24*3600*1000;
    /**
     * Read when the fragment object is constructed, so the Config dates must be set by then.
     */
    long startMillis = Config.FECHA_EVENTO.getTime();
    long endMillis = Config.FECHA_EVENTO_FIN.getTime();
    List<String> dayLabels = new ArrayList<String>();
    List<String> typeLabels = new ArrayList<String>();
    /**
     * Appended after the parent condition and before group by, so it must be empty or a clause
     * that continues the where, such as one starting with "and".
     */
    private String filter="";
    boolean byDay = true;

    /**
     * pageTitles must be swapped before the notify, because getCount reads its length.
     */
    public void updatePages(){
        // Recalculate the page titles
        List<String> list = byDay ? dayLabels : typeLabels;
        pageTitles = list.toArray(new String[list.size()]);
        pager.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        new ChemplastDatabase(getActivity()).getWritableDb();
        // The tag is the action bar title and is also what onOptionsItemSelected compares against.
        title = getTag();

        // One page per 24-hour step from the start, with the end excluded: a start at 00:00 and an
        // end three days later give three pages. If the end is not after the start, there are no
        // day pages. The labels and dates share indices. Back from the back stack this runs again
        // on the same fragment, so the lists start afresh.
        dayLabels.clear();
        pageDates.clear();
        for(long dayStart=startMillis;dayStart<endMillis;dayStart+=dayMillis){
            dayLabels.add(new SimpleDateFormat("dd MMM").format(new Date(dayStart)));
            pageDates.add(new Date(dayStart));

        }
        pageTitles=dayLabels.toArray(new String[dayLabels.size()]);

        // Event types:
        database = new ChemplastDatabase(getActivity());
        String query;
        // Distinct types among events that have a parent, with the filter applied; the page order
        // is whatever the grouped query returns.
        query=" select tipo from evento " +
                " where (fkparent<>0 and  fkparent is not null) "+this.filter+"  group by tipo";
        typeLabels=database.queryValues(String.class,query);

        actionBar = ((ModulesActivity) getActivity()).getSupportActionBar();
        // The child fragment manager makes the pages belong to this fragment rather than the
        // activity.
        ConferenciasPagerAdapter adapter = new ConferenciasPagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        // The pages keep the mode they had, as does the pager's restored state.
        updatePages();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        if(Config.TIENE_FILTRO_CONFERENCIAS)
            inflater.inflate(R.menu.conferencias_view_pager, menu);
        // The toggle is inflated as "by day"; a rebuilt menu names the mode the pages kept.
        if(Config.TIENE_FILTRO_CONFERENCIAS && !byDay)
            menu.findItem(R.id.conferencias_vp_tipo).setTitle(getString(R.string.por_tipo));
        navigationMode = ((MainActivity) getActivity()).getSupportActionBar().getNavigationMode();
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
          ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The filter is read here, before onActivityCreated uses it in the type query and passes
        // it to each page.
        Bundle args = getArguments();
        if(args!=null){
            if(args.containsKey("filtro")){
                this.filter = args.getString("filtro");
            }
        }

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_conferencias_viewpager, null, false);


        tabStrip = (PagerTabStrip) view.findViewById(R.id.pager_tab_stripConferencias);
        pager = (ViewPager) view.findViewById(R.id.pagerConferencias);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity)getActivity()).unlockDrawer();
        actionBar.setTitle(getString(R.string.app_name));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
        // Menu clicks reach every fragment that has an options menu, so only the fragment whose
        // tag matches this title acts on them.
        if(!f.getTag().equals(title)){
            return super.onOptionsItemSelected(item);
        }

        switch(item.getItemId())
        {
            case R.id.conferencias_vp_tipo:
                // The item's title names the current mode: a "by day" title switches to type
                // pages, and the reverse.
                if(item.getTitle().equals(getString(R.string.por_dia))){
                    item.setTitle(getString(R.string.por_tipo));
                    byDay=false;
                }
                else{
                    item.setTitle(getString(R.string.por_dia));
                    byDay=true;
                }
                updatePages();
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }

    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("test", "test");

        super.onSaveInstanceState(outState);
    }

    /**
     * Pager Adapter
     */
    class ConferenciasPagerAdapter extends FragmentStatePagerAdapter{

        public ConferenciasPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }


        @Override
        public Fragment getItem(int position) {
            // The field that is unused in the current mode keeps its default: epoch zero in type
            // mode, an empty type in day mode.
            Date date=new Date(0);
            String type="";
            if(byDay){
                date = pageDates.get(position);
            }
            else{
                type = typeLabels.get(position);
            }
            return ConferenciasFragment.porFecha(date, type, byDay, ConferenciasViewPagerFragment.this.filter);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the adapter drop and recreate every page on each notify, so
            // switching modes replaces the content.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            // With a correct count, the position is always below the length, so the modulo returns
            // the same index.
            return pageTitles[position%pageTitles.length].toUpperCase();
        }
    }

}
