package es.rentador.chemplast;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import es.rentador.chemplast.model.Actividad;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.ContactoExpositor;
import es.rentador.chemplast.model.ExpositorExtendido;
import es.rentador.chemplast.networking.ParticipantesFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Exhibitor card: pages through its ficha, products, activities, contacts and, with networking,
 * participants. In tablet mode it is the pane beside the list and follows the list's checked row.
 */
public class ExpositorViewPagerFragment extends Fragment {
	private ExpositorExtendido expositor;
	private CheckBox favorito;
	private CheckBox visitado;
	/**
	 * Opened from the floor plan, which keeps the drawer as it set it.
	 */
	private boolean desdePlano = false;
	private ViewPager pager;

	public static ExpositorViewPagerFragment newInstance(Context context, int idExpositor) {
		return newInstance(context, idExpositor, false);
	}

	public static ExpositorViewPagerFragment newInstance(Context context, int idExpositor, boolean desdePlano) {
		ExpositorViewPagerFragment f = newInstance(context, cargaExpositor(context, idExpositor), null, null);
		f.desdePlano = desdePlano;
		return f;
	}

	/**
	 * The checkboxes are the list row's marks, kept in step by the ficha; either may be null. A
	 * null exhibitor gives the empty tablet pane.
	 */
	public static ExpositorViewPagerFragment newInstance(Context context, ExpositorExtendido expositor, CheckBox favorito, CheckBox visitado) {
		ExpositorViewPagerFragment f = new ExpositorViewPagerFragment();
		if (expositor != null)
			cargaListas(context, expositor);
		f.expositor = expositor;
		f.favorito = favorito;
		f.visitado = visitado;
		return f;
	}

	static void cargaListas(Context context, ExpositorExtendido expositor) {
		ChemplastDatabase db = new ChemplastDatabase(context);
		db.getWritableDb();
		expositor.Actividades = db.findWhere(Actividad.class, " where idexpositor=" + expositor.IdExpositor, " order by horario");
		expositor.Contactos = db.findWhere(ContactoExpositor.class, " where idexpositor=" + expositor.IdExpositor, "");
	}

	/**
	 * Null when the exhibitor is not in the database, as for the id 0 of the empty tablet pane;
	 * otherwise the exhibitor comes with its activities and contacts.
	 */
	static ExpositorExtendido cargaExpositor(Context context, int idExpositor) {
		ChemplastDatabase db = new ChemplastDatabase(context);
		db.getWritableDb();
		String sql = "select expositor.*, case when expositorfavorito.idexpositor is null then 0 else 1 end as EsFavorito, " +
				" case when expositorvisitado.idexpositor is null then 0 else 1 end as EsVisitado, " +
				" case when expositordestacado.idexpositordestacado is null then 0 else 1 end as EsDestacado, " +
				" (select case when sum(expositordestacado.idsector)>0 then 1 else 0 end " +
				" from expositordestacado where idexpositordestacado=expositor.idexpositor) as TieneDestacados " +
				" from expositor " +
				" left join expositorfavorito on expositor.idexpositor=expositorfavorito.idexpositor " +
				" left join expositorvisitado on expositor.idexpositor=expositorvisitado.idexpositor " +
				" left join expositordestacado on expositor.idexpositor=expositordestacado.idexpositordestacado and expositordestacado.idsector=0 " +
				" where expositor.idexpositor=" + idExpositor;
		List<ExpositorExtendido> filas = db.findRaw(sql, ExpositorExtendido.class);
		if (filas.size() == 0)
			return null;
		cargaListas(context, filas.get(0));
		return filas.get(0);
	}

	/**
	 * Tablet mode: empties the pane until refresh fills it.
	 */
	public void reset() {
		expositor = null;
		pager.setAdapter(null);
	}

	/**
	 * Tablet mode: shows the exhibitor of the row checked in the list beside it, or of the first
	 * row while nothing is checked yet.
	 */
	public void refresh() {
		ExpositorListFragment lista = (ExpositorListFragment) getFragmentManager().findFragmentById(R.id.container);
		int pos = Math.max(lista.getListView().getCheckedItemPosition(), 0);
		int idExpositor;
		if (lista.tipo.equals("expositor"))
			idExpositor = lista.expositores.get(pos).IdExpositor;
		else if (lista.tipo.equals("noticia"))
			idExpositor = lista.noticias.get(pos).IdExpositor;
		else
			idExpositor = lista.actividades.get(pos).IdExpositor;
		expositor = cargaExpositor(getActivity(), idExpositor);
		// Official news and activities may name no exhibitor row; the pane then stays empty.
		pager.setAdapter(expositor == null ? null : new ExpositorPagerAdapter(getChildFragmentManager()));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt by the system, the card reloads the exhibitor whose id onSaveInstanceState kept.
		if (expositor == null && savedInstanceState != null) {
			expositor = cargaExpositor(getActivity(), savedInstanceState.getInt("idExpositor"));
			desdePlano = savedInstanceState.getBoolean("desdePlano");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("idExpositor", expositor == null ? 0 : expositor.IdExpositor);
		outState.putBoolean("desdePlano", desdePlano);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_expositor_viewpager, container, false);
		pager = (ViewPager) view.findViewById(R.id.pagerExpositor);
		// The tablet pane starts empty; refresh fills it.
		if (expositor != null)
			pager.setAdapter(new ExpositorPagerAdapter(getChildFragmentManager()));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Beside the list in tablet mode, the list keeps its menu.
		setHasOptionsMenu(getId() != R.id.fragmentFicha);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Drops the menu and the sector navigation of the screen beneath.
		menu.clear();
		ActionBar actionBar = ((ModulesActivity) getActivity()).getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(expositor.NombreComercial);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!desdePlano)
			((MainActivity) getActivity()).unlockDrawer();
	}

	class ExpositorPagerAdapter extends FragmentStatePagerAdapter {
		private List<String> titles = new ArrayList<String>();

		ExpositorPagerAdapter(FragmentManager fm) {
			super(fm);
			titles.add(getString(R.string.opcion_ficha));
			titles.add(getString(R.string.opcion_productos));
			titles.add(getString(R.string.opcion_actividades));
			titles.add(getString(R.string.opcion_contacto));
			if (Config.TIENE_NETWORKING)
				titles.add(getString(R.string.opcion_participantes));
		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return ExpositorFichaFragment.newInstance(expositor, favorito, visitado);
			case 1:
				// ProductosFragment appends the filter to its queries.
				ProductosFragment productos = new ProductosFragment();
				// It turns its menu on when created; turned on before it is added, that rebuilds no
				// menu. A rebuild runs the list's search again, which refreshes the tablet pane.
				productos.setHasOptionsMenu(true);
				Bundle args = new Bundle();
				args.putString("filtro", " and producto.idexpositor=" + expositor.IdExpositor + " ");
				productos.setArguments(args);
				return productos;
			case 2:
				return ActivityListFragment.newInstance(expositor);
			case 3:
				return ExhibitorsFragment.newInstance(expositor);
			default:
				// A participant's account id is its exhibitor's id.
				return ParticipantesFragment.newInstanceByAccount(expositor.IdExpositor);
			}
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Beside the list in tablet mode no page shows its options menu: showing one would
			// rebuild the menu, as told in getItem.
			if (getId() != R.id.fragmentFicha)
				super.setPrimaryItem(container, position, object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position).toUpperCase();
		}
	}
}
