/*
 * Shows two lists for the logged-in networking profile: exhibitors whose sector contains the
 * profile's Sector, and participants whose areas of interest contain any entry of its
 * comma-separated SubSector. onCreateView inflates the layout and keeps both container layouts,
 * which onActivityCreated needs later. onActivityCreated either sends a user without a networking
 * profile id to LoginActivity, or queries the local database and, for each list with results,
 * shows its container and places a child fragment in it, hiding the container otherwise.
 */
package es.rentador.chemplast.networking;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.rentador.chemplast.Config;
import es.rentador.chemplast.MainActivity;
import es.rentador.chemplast.R;
import es.rentador.chemplast.ExpositorListFragment;
import es.rentador.chemplast.ModulesActivity;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.Expositor;
import es.rentador.chemplast.model.networking.Participante;
import es.rentador.chemplast.model.networking.Perfil;

import java.util.List;

public class NovedadesFragment extends Fragment {

	
	private LinearLayout expositoresLayout;
	private LinearLayout participantesLayout;
	private View rootView;
	private String title="";
	private ChemplastDatabase database;
	
	// doubles single quotes so the value can sit inside a SQL string literal
	private static String escapeSql(String value){
		// Example: O'Neil becomes O''Neil; null is returned unchanged.
		return value==null?null:value.replace("'", "''");
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		((ModulesActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		database = new ChemplastDatabase(getActivity());
		
		
		// A zero profile id means no networking login: the fragment removes itself and opens
		// LoginActivity, skipping every query below.
		if(Config.ID_PERFIL_NETWORKING==0){
			Toast.makeText(getActivity(), getString(R.string.need_login), Toast.LENGTH_LONG).show();
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();								
			Intent nextScreen = new Intent(getActivity(), LoginActivity.class);					
			startActivity(nextScreen);			
			
		}
		else{
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Novedades");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Novedades");
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "acceso");
			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);	

			// The first row of the perfil table is taken as the current user's profile.
			Perfil p = database.findRaw("select * from perfil LIMIT 1", Perfil.class).get(0);
			
			String sectorActual = p.Sector;			
						
			// Exhibitors of type 4 are excluded, and the sector is matched as a substring, so an
			// empty Sector gives the pattern '%%' and matches any non-null sector.
			List<Expositor> expositores = database.findWhere(Expositor.class, " where tipo<>4 and sector like '%"+escapeSql(sectorActual)+"%'", " order by idexpositor desc LIMIT 10000");
			if(expositores.size()>0){				
				expositoresLayout.setVisibility(View.VISIBLE);
				// This query only decides whether the container is shown; the child fragment gets
				// the raw sector value and builds its own list.
				ExpositorListFragment expositorFragment = ExpositorListFragment.newInstance(sectorActual);
				getChildFragmentManager().beginTransaction().replace(R.id.fichaNovedadesExpositoresContainer, expositorFragment).commit();
			}
			else{
				expositoresLayout.setVisibility(View.GONE);
				
			}		
			
			//comprobar si ha coincidencia por intereses		
			String filter = "";
			// Example: a SubSector of "Plastics,Packaging" gives " areasinteres like '%Plastics%'
			// or  areasinteres like '%Packaging%'". split keeps spaces, so "A, B" searches for "
			// B".
			String[] partes = p.SubSector.split(",");
			for(int i=0;i<partes.length;i++){								
				filter +=(filter.equals("")?"":" or ")+" areasinteres like '%"+escapeSql(partes[i])+"%'";
			}
			// Reached only when split yields no parts, as for a SubSector made only of commas such
			// as ","; an empty SubSector still yields one empty part and the pattern '%%'.
			if(filter.equals("")) filter="1=1";
			// The parentheses keep the or-chain grouped after "1=1 and".
			List<Participante> participantes = database.findWhere(Participante.class, " where  1=1 and  ("+filter+")" , " order by idperfil desc LIMIT 10000 ");
			if(participantes.size()>0){
				participantesLayout.setVisibility(View.VISIBLE);
				// The same condition text goes to the child fragment, so it can reuse the filter
				// counted here.
				ParticipantesFragment participanteFrag = ParticipantesFragment.newInstanceByFilter(filter);
				getChildFragmentManager().beginTransaction().replace(R.id.fichaNovedadesParticipantesContainer, participanteFrag).commit();
			}
			else{
				participantesLayout.setVisibility(View.GONE);
				
			}
		}
	}
	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	  	   
	    // Clears items added by the activity or other fragments; the title is set from the field,
	    // which keeps its empty default in this class.
	    menu.clear();	    
		  	    
	   	    
	    ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((MainActivity)getActivity()).getSupportActionBar().setTitle(title);		
		
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
                R.layout.fragment_novedades, container, false);
        
        expositoresLayout = (LinearLayout) rootView.findViewById(R.id.llNovedadesExpositores);        
        participantesLayout = (LinearLayout) rootView.findViewById(R.id.llNovedadesParticipantes);        
        
        return rootView;
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("test", "test");		
	}
	
	
		
	
	
}
