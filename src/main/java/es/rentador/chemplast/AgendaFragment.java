/*
 * Shows the event agenda as a ViewPager of AgendaExpositoresFragment pages, one per day from
 * Config.FECHA_EVENTO up to FECHA_EVENTO_FIN. onActivityCreated builds the day lists and attaches
 * an AgendaPagerAdapter on the child fragment manager. When citaId is set, it jumps to that
 * appointment's day, and it shows an explanatory dialog until the user ticks the option to hide
 * it. The adapter reads byDay, dates, tabLabels and dayTitles from this fragment, so these must be
 * filled before setAdapter. onDestroy unlocks the MainActivity drawer and restores the app name as
 * title.
 */
package es.rentador.chemplast;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import es.rentador.chemplast.model.Cita;
import es.rentador.chemplast.model.ChemplastDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgendaFragment extends Fragment {

	private String title;
	private ActionBar actionBar;

	private List<Date> dates = new ArrayList<Date>();
	/**
	 * Milliseconds in 24 hours. The value fits in an int, and the day loop adds it to a long.
	 */
	int dayMillis = 86400000;
	long iDate = Config.FECHA_EVENTO.getTime();
	long fDate = Config.FECHA_EVENTO_FIN.getTime();

	/**
	 * dayLabels holds "dd MMM" strings that run parallel to dates. tabLabels holds three status
	 * labels (pending, accepted, rejected) that are read only when byDay is false.
	 */
	List<String> dayLabels = new ArrayList<String>();
	List<String> tabLabels = new ArrayList<String>();
	private String[] dayTitles;

	private int citaId = 0;

	ViewPager viewPager;
	PagerTabStrip tabStrip;
	ChemplastDatabase dbHelper;
	
	/**
	 * Chooses how pages are built: per day from dates, or per status from tabLabels.
	 */
	boolean byDay = true;

    class AgendaPagerAdapter extends FragmentStatePagerAdapter {

        public AgendaPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
        	// The page count is the number of day titles built from the event range.
        	return dayTitles.length;
        }

        @Override
        public Fragment getItem(int position) {

        	// Defaults for the unused argument: the epoch date in status mode, and an empty title
        	// in day mode.
        	Date date = new Date(0);
        	String tabTitle="";
        	
        	if (byDay){
        		date = dates.get(position);
        	}else{
        		tabTitle = tabLabels.get(position);
        	}
        	
        	return AgendaExpositoresFragment.newInstance(date, tabTitle, byDay, citaId);
        }
        
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged
			// instead of keeping existing fragments.
			return POSITION_NONE;
		}

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside dayTitles; for example, with three days, position
            // 4 maps to index 1.
            return dayTitles[position % dayTitles.length].toUpperCase();
        }    	
    }

    /**
     * A citaId of 0 means there is no appointment to jump to.
     */
    public static AgendaFragment newInstance(Context context, int id){
    	AgendaFragment af = new AgendaFragment();
    	af.citaId=id;
    	
    	return af;
    }

 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
       
        View v = inflater.inflate(R.layout.fragment_agenda_expositores_viewpager, null,  false);
        
        return v;    
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);

		new ChemplastDatabase(getActivity()).getWritableDb();
		
		//Construimos el titulo para que se vea en la Topbar
		title = getString(R.string.opcion_agenda);

		// For example, a start at 00:00 on day 1 and an end at 00:00 on day 4 give three entries,
		// days 1 to 3. The end instant is excluded, and an end at or before the start gives no
		// days.
		for (long j=iDate; j < fDate; j+=dayMillis){
			dayLabels.add( new SimpleDateFormat("dd MMM").format(new Date(j)));
			dates.add(new Date(j));
		}
		
		//Pasamos el list a un array
		dayTitles = dayLabels.toArray(new String[dayLabels.size()]);
		
		dbHelper = new ChemplastDatabase(getActivity());
	
		tabLabels.add(getActivity().getString(R.string.pendientes));
		tabLabels.add(getActivity().getString(R.string.aceptadas));
		tabLabels.add(getActivity().getString(R.string.rechazadas));
		
		actionBar = ((ModulesActivity)getActivity()).getSupportActionBar();
		
		AgendaPagerAdapter agendaPagerAdapter = new AgendaPagerAdapter(getChildFragmentManager());
		
		tabStrip = (PagerTabStrip) getActivity().findViewById(R.id.pager_tab_stripAgendaExpositores);
		viewPager = (ViewPager) getActivity().findViewById(R.id.pagerAgendaConExpositores);
		viewPager.setAdapter(agendaPagerAdapter);

		if (citaId!=0){
			List<?> citas = dbHelper.findWhere(Cita.class, " where idcita=" + citaId, "");
			
			if (citas.size()>0){
				Cita cita = (Cita) citas.get(0);
				
				SimpleDateFormat format = new SimpleDateFormat("dd MMM");
				String fecha = format.format(cita.Inicio);
				
				// The appointment's start is formatted like the labels, so indexOf finds its day.
				// An appointment outside the event range leaves the pager on its first page.
				if (dayLabels.indexOf(fecha)!=-1){
					viewPager.setCurrentItem(dayLabels.indexOf(fecha));
				}

			}
		}
		//SI es la primera vez que entramos a ventana mostramos mensaje de detalle sobre agenda
		final SharedPreferences prefs = getActivity().getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE);
		// The value is true when the user asked not to see the message.
		Boolean noMostrarMensajeCitas = prefs.getBoolean("no_mostrar_mensaje_citas", false);
		
		if (!noMostrarMensajeCitas){
			final Dialog dialog = new Dialog(getActivity());

			dialog.setTitle(R.string.opcion_agenda);

			if (Config.TIENE_NETWORKING_CHECK_CITAS){
				dialog.setContentView(R.layout.dialog_explica_matchmakingcheck);
			}else{
				dialog.setContentView(R.layout.dialog_explica_citas);
			}			


			Button btnCerrar = (Button) dialog.findViewById(R.id.btnDialogoExplicaAgendaAceptar);
			
			final CheckBox chkNoMostrar = (CheckBox) dialog.findViewById(R.id.chkExplicaCitasNoMostrar);
			
			btnCerrar.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					if (chkNoMostrar.isChecked()){
						// The flag is written only when the box is ticked; closing without ticking
						// it shows the dialog again next time.
						prefs.edit().putBoolean("no_mostrar_mensaje_citas", true).commit();
					}
					
					dialog.dismiss();
					
				}
			});
			 
			dialog.show();			
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    menu.clear();
	    
	    ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
	    ((MainActivity)getActivity()).getSupportActionBar().setTitle(title);
	    
		super.onCreateOptionsMenu(menu, inflater);	
		
	
	}	

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		((MainActivity)getActivity()).unlockDrawer();
		actionBar.setTitle(getString(R.string.app_name));
		
	}

	@Override
	public void onDestroyView() {
		
		//Ocultamos el menu
        setMenuVisibility(false);
        
		super.onDestroyView();

	}
	
		
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {	
		savedInstanceState.putString("test", "test");
		super.onSaveInstanceState(savedInstanceState);	
	}
	
	
}
