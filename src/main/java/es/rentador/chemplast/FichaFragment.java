/*
 * Builds a list of title and description pairs from AppString rows in the local database, filtered
 * by the secondary language plus an SQL fragment, and shows them in a vertical layout.
 * onCreateView reads the optional "filtro" and "titulo" arguments. onStart runs the query and
 * rebuilds the views each time the fragment starts. onCreateOptionsMenu clears the menu and sets
 * the action bar title.
 */
package es.rentador.chemplast;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.rentador.chemplast.model.AppString;
import es.rentador.chemplast.model.ChemplastDatabase;

import java.util.List;

public class FichaFragment extends Fragment {
	private ChemplastDatabase database;
	/**
	 * Appended after the language condition, so it starts with "and". A "filtro" argument replaces
	 * it whole and must keep that form.
	 */
	String filter = "and lower(grupo)='ficha' ";
	/**
	 * Defaulted in onCreateView and read later by onCreateOptionsMenu.
	 */
	String title;
	private LinearLayout contentLayout;

	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Activar el menú específico de esta opción del menú principal.
		setHasOptionsMenu(true);

		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing removes menu items added by others. The casts require the host to be a
		// MainActivity.
		menu.clear();
		((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(
				true);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(
				title);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_ficha, null);
		
	
		contentLayout = (LinearLayout)rootView.findViewById(R.id.llFichaEvento);
		title = getString(R.string.opcion_ficha);
		
		Bundle args = this.getArguments();
		if (args!=null) { // Si hay argumentos
			if (args.containsKey("filtro")) 
				this.filter = args.getString("filtro");
			if (args.containsKey("titulo"))
				this.title = args.getString("titulo");
		}
		
		return rootView;
		
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
		
		String idioma = AppUtils.getSecondaryLanguage(getActivity());
		
		database = new ChemplastDatabase(getActivity());
		database.getWritableDb();
		// Emptying the layout first keeps each restart from adding the entries a second time.
		contentLayout.removeAllViews();
		
		// With language "en" and the default filter, the condition is " where idioma='en' and
		// lower(grupo)='ficha' ", sorted by orden.
		List<AppString> list =  database.findWhere(AppString.class, " where idioma='"+idioma+"' " + this.filter, " order by orden ");
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		for (AppString appstring : list) {
			
			// Título
			TextView textViewTitulo = new TextView(getActivity());
			textViewTitulo.setText(Html.fromHtml(appstring.Texto));
			// One params object is shared by all titles, so each title gets the same 10dp top
			// margin.
			params.setMargins(0, AppUtils.dpToPx(getActivity(), 10), 0, 0);
			textViewTitulo.setLayoutParams(params);
			textViewTitulo.setTextAppearance(getActivity(),android.R.style.TextAppearance_Large);
			textViewTitulo.setTextColor(getResources().getColor(R.color.Principal));
			contentLayout.addView(textViewTitulo);
			
			// Descripción
			TextView textViewDescripcion = new TextView(getActivity());
			textViewDescripcion.setText(Html.fromHtml(appstring.Descripcion));
			// Its own params, since the title's keep their 10dp top margin.
			LinearLayout.LayoutParams paramsDescripcion = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			paramsDescripcion.setMargins(0, AppUtils.dpToPx(getActivity(), 5), 0,  AppUtils.dpToPx(getActivity(), 5));
			textViewDescripcion.setLayoutParams(paramsDescripcion);
			textViewDescripcion.setTextAppearance(getActivity(),android.R.style.TextAppearance_Small);
			textViewDescripcion.setTextColor(Color.BLACK);
			// Descriptions with anchor tags keep those links clickable. The rest get Linkify,
			// which turns plain URLs, emails, phone numbers and addresses into links.
			if (appstring.Descripcion.contains("<a href"))
			textViewDescripcion.setMovementMethod(LinkMovementMethod.getInstance());
			else
				Linkify.addLinks(textViewDescripcion, Linkify.ALL);
			contentLayout.addView(textViewDescripcion);
		}
	}
}
