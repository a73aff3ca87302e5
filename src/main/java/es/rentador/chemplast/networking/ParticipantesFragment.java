package es.rentador.chemplast.networking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.chemplast.AppUtils;
import es.rentador.chemplast.Config;
import es.rentador.chemplast.ExpositorViewPagerFragment;
import es.rentador.chemplast.MainActivity;
import es.rentador.chemplast.R;
import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.networking.Participante;
import es.rentador.chemplast.model.networking.ParticipanteExtendido;
import es.rentador.chemplast.model.networking.Valores;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Lists networking participants from the local database. Optional filters narrow it by account,
 * raw where text, group, interest area, participant type, favorites and search text. Empty
 * accountFilter and whereFilter mean the general list, which is the only one that gets the search
 * menu and unlocks the drawer on destroy.
 */
public class ParticipantesFragment extends Fragment {
	// Lista de participantes
	private ListView listView = null;
	/**
	 * Contiene la leyenda
	 */
	private HorizontalScrollView legendScroll;
	private TextView cimLabel;
	private TextView foroLabel;
	private TextView inmonextLabel;
	private TextView hipLabel;
	private TextView todosLabel;

	ParticipanteAdapter participantAdapter;
	private String searchText = "";
	private ImageLoader imageLoader;
	/**
	 * Filtro para los contactos de a mostrar en el asistente personal seg&uacute;n la cuenta
	 */
	private String accountFilter = "";

	/**
	 * Crea un nuevo participanteFragment considerando una cuenta de filtro
	 * 
	 * @param accountId
	 *            Identificador de la cuenta por la que se filtra (0 o menos para todos)
	 * @return Una nueva instancia del fragmentParticipantes
	 */
	public static ParticipantesFragment newInstanceByAccount(int accountId) {
		// An accountId of 0 or less leaves accountFilter empty, so all accounts are shown. For 42
		// it becomes " and participante.idcuenta=42 ", which is appended as is after the base
		// where clause.
		ParticipantesFragment f = new ParticipantesFragment();

		// El filtrado por cuenta se da desde la ficha de un expositor, desde donde se puede
		// ver los contactos del asistente de dicho expositor
		if (accountId > 0)
			f.accountFilter = " and participante.idcuenta=" + Integer.toString(accountId) + " ";

		return f;
	}
	/**
	 * Filtro en la lista de participantes a la lista de formado con un &quot;where&quot;
	 * directamente
	 */
	private String whereFilter = "";

	/**
	 * Crea un nuevo {@link ParticipantesFragment}, que filtra los participantes por un
	 * &quot;where&quot; directamente
	 * 
	 * @param whereSql
	 *            Filtro a aplicar a la consulta SQL de participantes en formato
	 *            &quot;where&quot;
	 * @return Un nuevo objeto {@link ParticipantesFragment}
	 */
	public static ParticipantesFragment newInstanceByFilter(String whereSql) {
		ParticipantesFragment f = new ParticipantesFragment();
		// The text is inserted as " and (<whereSql>)", so it must be a valid SQLite boolean
		// expression over the participante and participantefavorito columns. A non-empty value
		// also sorts by idperfil first and caps the result at 10000 rows.
		f.whereFilter = whereSql;
		return f;
	}

	/**
	 * Base de datos
	 */
	private ChemplastDatabase database;

	void setupNavigationFilter() {
		// The action bar list callbacks go to MainActivity, so MainActivity, not this fragment,
		// receives the selected index.
		final List<String> FILTROS = Valores.LISTA_VALORES_AREAS_INTERES_IDIOMA;

		// Specify a SpinnerAdapter to populate the dropdown list.
		Context context = ((MainActivity) getActivity()).getSupportActionBar().getThemedContext();

		ArrayAdapter<String> list = new ArrayAdapter<String>(context, R.layout.simple_dropdown_item_1line, FILTROS);
		((MainActivity) getActivity()).getSupportActionBar().setListNavigationCallbacks(list, (MainActivity) getActivity());
	}

	/**
	 * Rebuilds the query and replaces the list adapter. A null group keeps the previous group
	 * filter, while "" clears it. An areaIndex of 0 means no area filter. searchText is raw text,
	 * and quoting is done here.
	 */
	public void loadParticipants(int areaIndex, String group, boolean onlyFavorites, String searchText) {
		if (group != null)
			groupFilter = group;

		// Leemos los participantes
		// Fijamos el filtro (filtro de interes para la app de conferencia o
		// foro)
		this.areaIndex = areaIndex;

		String profileFilter = "";
		if (typeFilter.equals("profesional"))
			profileFilter = " and participante.idtipo=1 ";
		if (typeFilter.equals("expositor"))
			profileFilter = " and participante.idtipo=2 ";

		// Starting with " where 1=1 " lets every later filter be appended with " and ". With
		// account 42 and type expositor this gives " where 1=1  and participante.idcuenta=42  and
		// participante.idtipo=2 ". A whereFilter of only spaces is skipped because of trim.
		String whereClausule = " where 1=1 " + accountFilter + profileFilter;

		// Hay un filtro que se añadió mediante
		// newInstanceByFilter(String whereSql)?, se añade directamente por
		// SQL
		if (!whereFilter.trim().equals(""))
			whereClausule += " and (" + whereFilter + ")";

		// grupos is matched as a substring, so a group name contained in a longer one also
		// matches.
		if (!groupFilter.equals(""))
			whereClausule += " and grupos like '%" + groupFilter + "%'";

		// Filtrar por área de interés si se ha indicado una
		if (areaIndex != 0) {
			// The index points into the Spanish list of area names and must be valid for it. That
			// name is matched as a substring of areasinteres.
			String areaInteres = Valores.LISTA_VALORES_AREAS_INTERES_ESP
					.get(areaIndex);

			whereClausule += (whereClausule.equals("") ? " where " : " and ") + "  areasinteres like '%"
					+ areaInteres + "%' ";
		}

		// Filtrar por favorito
		if (onlyFavorites)
			whereClausule += (whereClausule.equals("") ? " where " : " and ")
					+ " participantefavorito.idparticipante is not null ";

		// Single quotes are doubled so the term can sit inside the SQL string literals below, e.g.
		// O'Neil becomes O''Neil. The field keeps the raw text, which drives highlighting in the
		// rows. The raw parameter decides whether the text condition is added at all.
		this.searchText = searchText;
		String quoted = searchText.replace("'", "''");
		// El texto para la búsqueda
		String sql = "select participante.*, case when participantefavorito.idparticipante is null then 0 else 1 end as EsFavorito "
				+ " from participante left join participantefavorito on participante.idparticipante=participantefavorito.idparticipante "
				+ (!searchText.equals("") ? whereClausule + (whereClausule.equals("") ? " where " : " and ")
						+ "  (Nombre like '%" + quoted + "%' or empresa like '%" + quoted
						+ "%' or cargo like '%" + quoted + "%' or intereses like '%" + quoted
						+ "%' )" : whereClausule);

		String limit = "";
		String order = "";

		// Si hay un filtro directo se ordena por perfil y se limita a
		// 10000 resultados
		if (!whereFilter.equals("")) {
			// The trailing comma makes idperfil the leading sort key. When whereFilter is set this
			// gives " order by  idperfil desc, nombre collate localized  LIMIT 10000 ".
			order = " idperfil desc,";
			limit = " LIMIT 10000 ";
		}

		// Rows come sorted by nombre with the localized collation. The adapter's section index
		// relies on names sharing a first letter being adjacent.
		List<ParticipanteExtendido> participantes = database.findRawWhere(sql, ParticipanteExtendido.class, "",
				" order by " + order + " nombre collate localized " + limit);

		// A new adapter per load also rebuilds the fast-scroll section index in its constructor.
		participantAdapter = new ParticipanteAdapter(getActivity(), R.layout.row_participante, participantes);
		listView.setAdapter(participantAdapter);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The search menu is enabled only for the unfiltered list; fragments created with an
		// account or where filter show no options menu. Fast scroll is kept always visible on API
		// 11 and later.
		super.onActivityCreated(savedInstanceState);

		// Se activa el menu con la opcion de busqueda sólo en el listado normal
		// sin filtros
		if (accountFilter.equals("") && whereFilter.equals(""))
			setHasOptionsMenu(true);

		// Activamos el feedback de posición en la lista mediante caja emergente
		listView.setFastScrollEnabled(true);

		// En la 3.0 hay que fijarlo xml (mediante fastScrollAlwaysVisible="true")
		// o código
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			listView.setFastScrollAlwaysVisible(true);

		// Si no hay usuario logeado se fuerza el login porque se van a
		// necesitar datos
		if (Config.ID_PERFIL_NETWORKING == 0) {

			// A networking profile id of 0 means no user is logged in. The fragment removes itself
			// and opens the login screen, and the return skips the query and the listeners below.
			Toast.makeText(getActivity(), getString(R.string.need_login), Toast.LENGTH_LONG).show();

			// Borramos este fragmento ya que prácticamente se le obliga a
			// logearse
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();

			// Se abre la pantalla de login
			startActivity(new Intent(getActivity(), LoginActivity.class));
			return;
		}

		// Mostramos sólo las etiquetas de los grupos a los que pertenece el usuario

		String userGroups = Config.roles.toUpperCase();

		// Roles are upper-cased and matched as substrings. The hip label follows the "APP" role.
		cimLabel.setVisibility(userGroups.contains("CIM") ? View.VISIBLE : View.GONE);
		foroLabel.setVisibility(userGroups.contains("FORO") ? View.VISIBLE : View.GONE);
		inmonextLabel.setVisibility(userGroups.contains("INMONEXT") ? View.VISIBLE : View.GONE);
		hipLabel.setVisibility(userGroups.contains("APP") ? View.VISIBLE : View.GONE);

		// Initial load: no area, group cleared, all participants, no search text.
		loadParticipants(0, "", false, "");


		// Tratamos de usar un campo TextView para mostrar un mensaje de
		// "sin datos" cuando no haya ninguno en el listview
		TextView errorMessageLabel = new TextView(getActivity());
		// setEmptyView only shows a view that is in the hierarchy, so the label is added to the
		// ListView's parent. The ListView then shows it whenever the adapter has no rows.
		errorMessageLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		errorMessageLabel.setGravity(Gravity.CENTER);
		errorMessageLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f);
		errorMessageLabel.setTextColor(getResources().getColor(R.color.Principal));
		errorMessageLabel.setText(getString(R.string.noHayDatos));
		errorMessageLabel.setVisibility(View.GONE);

		((ViewGroup) listView.getParent()).addView(errorMessageLabel);

		listView.setEmptyView(errorMessageLabel);

		// Establecemos el comportamiento al pulsar en un item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> adapterView, final View view, int pos, long id) {

				// With no interest areas and no exhibitor button the expandable panel would be
				// empty, so the click goes straight to the conversation button. Otherwise it
				// toggles the panel.
				LinearLayout loMasDatosParticipanteLayout = (LinearLayout)
						(view.findViewById(R.id.llParticipanteMasDatos));
				Button irAExpositorButton = (Button) (view.findViewById(R.id.btnParticipanteIRaExpositor));

				// Sin más datos que mostrar se abre directamente la conversación
				if (((TextView) view.findViewById(R.id.lblParticipanteAreasInteres)).getText().toString().trim().equals("") && irAExpositorButton.getVisibility() != View.VISIBLE)
					view.findViewById(R.id.btnParticipanteIRaConversacion).performClick();
				else
					loMasDatosParticipanteLayout.setVisibility(loMasDatosParticipanteLayout
							.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			}
		});
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Mostrar en la barra superior un campo de búsqueda
		menu.clear();
		// The menu is cleared first so items from other fragments do not stay in it.
		inflater.inflate(R.menu.participantes, menu);

		// Mostrar el combo filtrador de la barra de navegación si está activado
		if (Config.TIENE_FILTRO_PARTICIPANTES) {
			((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(
					android.support.v7.app.ActionBar.NAVIGATION_MODE_LIST);

			setupNavigationFilter();
		} else
			((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(
					android.support.v7.app.ActionBar.NAVIGATION_MODE_STANDARD);

		((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_participantes));

		MenuItem searchItem = menu.findItem(R.id.participantes_action_search);

		// Obtenemos la instancia del objeto searchview de la barra superior
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);

		// Manejamos el evento de busqueda
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {

				// Every keystroke reloads with area 0, group cleared and favorites off, so those
				// filters are dropped while typing. The raw text is passed because
				// loadParticipants escapes it itself.
				searchText = newText.replace("'", "''");
				// Actualizamos resultados al cambiar cualquier caracter buscado
				loadParticipants(0, "", false, newText);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit handling to the SearchView, since results already
				// follow each change.
				return false;
			}
		});

		// Evento de cierre (por si al cerrar el campo búsqueda queda filtrado
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				searchText = "";
				// Actualizamos resultados al cerrar la caja de búsqueda
				loadParticipants(0, "", false, searchText);
				// Returning false lets the SearchView also clear and collapse itself after the
				// list is reset.
				return false;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_listado_participantes, null);

		listView = (ListView) (v.findViewById(R.id.lvParticipantes));

		// Referencia a la leyenda interna
		legendScroll = (HorizontalScrollView) (v.findViewById(R.id.hsvLeyenda));

		// Referencias a las etiquetas de la leyenda
		cimLabel = (TextView) v.findViewById(R.id.lblCIM);
		foroLabel = (TextView) v.findViewById(R.id.lblFORO);
		inmonextLabel = (TextView) v.findViewById(R.id.lblINMONEXT);
		hipLabel = (TextView) v.findViewById(R.id.lblhip);
		todosLabel = (TextView) v.findViewById(R.id.lblTODOS);

		// Capturar los eventos clic de la leyenda
		cimLabel.setOnClickListener(legendClickListener);
		foroLabel.setOnClickListener(legendClickListener);
		inmonextLabel.setOnClickListener(legendClickListener);
		hipLabel.setOnClickListener(legendClickListener);
		todosLabel.setOnClickListener(legendClickListener);

		// Los roles sólo se muestran si realmente se lleva un perfil multirole
		legendScroll.setVisibility(Config.multiRole ? View.VISIBLE : View.GONE);

		// The list, legend labels, image loader and database are set here. onActivityCreated uses
		// them and runs after this method.
		imageLoader = new ImageLoader(getActivity());

		// Cargar clase manejadora de la bd
		database = new ChemplastDatabase(
				getActivity());
		return v;
	}

	/**
	 * Feeds the list and implements SectionIndexer so the fast-scroll thumb can show first
	 * letters. sections holds the sorted letters, and alphaIndexer holds the first row of each.
	 */
	class ParticipanteAdapter extends ArrayAdapter<ParticipanteExtendido> implements SectionIndexer {

		private HashMap<String, Integer> alphaIndexer;
		private String[] sections;
		private List<ParticipanteExtendido> participants;

		public ParticipanteAdapter(final Context context, int textViewResourceId, List<ParticipanteExtendido> objects) {
			super(context, textViewResourceId, objects);
			participants = objects;
			buildSectionIndex();

		}

		/**
		 * For each first letter, with accents removed and upper-cased, stores the first position
		 * where it appears. Rows "Álvaro", "Ana", "Bea" give A→0 and B→2, with sections ["A","B"].
		 * An empty name gives the "" key, which sorts before every letter.
		 */
		private void buildSectionIndex() {
			alphaIndexer = new HashMap<String, Integer>();
			alphaIndexer.clear();

			int size = participants.size();

			for (int i = 0; i < size; i++) {
				// Get the first character of the item and make a section of a
				// letter if it doesn't exist create the section according to
				// the letter
				Participante party = participants.get(i);
				String alphabeticSectionHeader = "";

				if (party.Nombre.length() > 0)
					alphabeticSectionHeader = party.Nombre.substring(0, 1);

				alphabeticSectionHeader = AppUtils.removeAccents(alphabeticSectionHeader).toUpperCase();

				if (!alphaIndexer.containsKey(alphabeticSectionHeader))
					alphaIndexer.put(alphabeticSectionHeader, i);
			}

			Set<String> sectionLetters = alphaIndexer.keySet();

			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

			Collections.sort(sectionList);

			sections = new String[sectionList.size()];

			sectionList.toArray(sections);
		}

		@Override
		public int getPositionForSection(int section) {
			// A section index past the end falls back to the top of the list.
			if (section < sections.length)
				return alphaIndexer.get(sections[section]);
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}


		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// The index is rebuilt after the base class is notified, reading the same list the
			// adapter holds.
			buildSectionIndex();
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recuperamos el objeto en la posición actual del parámetro
			final ParticipanteExtendido participante = participants.get(position);

			// Rows are recycled, so every view state below is set on each call, not only when the
			// row is first built.
			ParticipanteViewHolder holder;

			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.row_participante, parent, false);
				holder = new ParticipanteViewHolder(convertView);
				convertView.setTag(holder);
			} else
				holder = (ParticipanteViewHolder) convertView.getTag();

			String name = participante.Nombre;
			String company = participante.Empresa;
			String jobTitle = participante.Cargo;
			String interests = participante.Intereses;

			// Extendidos
			String areas = participante.AreasInteres;

			// Collapsed on every bind so an expanded panel does not carry over from a recycled
			// row.
			holder.getMoreDataLayout().setVisibility(View.GONE);

			// Los grupos
			String groups = participante.Grupos.toUpperCase();

			// Recuperar referencia del contacto del perfil
			final int participantId = participante.IdParticipante;

			// Mandar al chat con el contacto
			holder.getConversationButton().setOnClickListener(new View.OnClickListener() {

				// Deleting the conversacioneliminada row lets a previously removed conversation
				// show again when opened from here. The fragment is added with a back stack entry,
				// so Back returns to this list.
				@Override
				public void onClick(View v) {
					// Bloquear el menú lateral
					((MainActivity) getActivity()).lockDrawer();

					// Si se llega desde un participante se tiene en cuenta que la conversación con el participante
					// no debe estar eliminada
					database.getWritableDb().execSQL(
							"delete from conversacioneliminada where idcontacto=" + Integer.toString(participantId));

					// Pasar el contacto por parámetro
					ConversacionFragment conversacion = ConversacionFragment.newInstance(participantId);

					getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, conversacion, "conversacion")
							.addToBackStack("conversacion").commit();
				}
			});

			//
			// Los grupos sólo se muestran en caso de multirol
			//
			holder.getGroupsLayout().setVisibility(Config.multiRole ? View.VISIBLE : View.INVISIBLE);
			// INVISIBLE rather than GONE keeps each color slot's space, so the markers stay
			// aligned across rows. Groups are matched as upper-cased substrings, like the legend
			// labels.
			holder.getConferenceColor().setVisibility(groups.contains("CIM") ? View.VISIBLE : View.INVISIBLE);
			holder.getForumColor().setVisibility(groups.contains("FORO") ? View.VISIBLE : View.INVISIBLE);
			holder.getInmonextColor().setVisibility(groups.contains("INMONEXT") ? View.VISIBLE : View.INVISIBLE);
			holder.getHipColor().setVisibility(groups.contains("APP") ? View.VISIBLE : View.INVISIBLE);

			// Preparar la lista de áreas establecidas para el participante
			holder.getAreasView().setText(areas);

			// Se ponen a cero los datos del botón de Expositor
			holder.getExpositorButton().setVisibility(View.GONE);
			// The listener is cleared too, so a recycled row never keeps another exhibitor's
			// target.
			holder.getExpositorButton().setOnClickListener(null);

			// Manejar como presentar el tipo de contacto
			if (participante.IdTipo == 1)
				holder.getContactTypeView().setText(R.string.visitante_profesional);
			else if (participante.IdTipo == 2) {
				// The exhibitor shortcut appears only in the general list. It also needs an
				// expositor row whose idexpositor equals the participant's IdCuenta, which runs
				// one query per bound exhibitor row.
				holder.getContactTypeView().setText(R.string.tipo_expositor);

				// Si no se está accediendo desde la entrada del expositor se busca al expositor
				// para mostrar un botón de acceso directo
				if (accountFilter.equals("")) {
					// Sólo se muestra el botón de Ir a expositor si hay un expositor con ese Id
					List<Integer> expositorIds = database
							.queryValues(Integer.class, "select idexpositor from expositor where idexpositor="
									+ participante.IdCuenta);

					if (expositorIds.size() > 0) {
						final int expositorId = participante.IdCuenta;

						// Recuperar expositor y permitir el botón de acceso directo a su ficha
						holder.getExpositorButton().setVisibility(View.VISIBLE);

						holder.getExpositorButton().setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Pasar el expositor por parámetro
								ExpositorViewPagerFragment expositor = ExpositorViewPagerFragment.newInstance(
										getActivity(), expositorId);

								// Ir al expositor
								getActivity().getSupportFragmentManager().beginTransaction().add(R.id.container, expositor, "expositor")
										.addToBackStack("expositor").commit();
							}
						});
					}
				}
			} else

				holder.getContactTypeView().setText("");

			//
			// Resaltar el texto buscado si lo hubiera
			//
			if (searchText.equals("")) {
				holder.getNameView().setText(name);
				holder.getCompanyView().setText(company);
				holder.getPositionView().setText(jobTitle);
				holder.getInterestsView().setText(interests);
			} else {
				// wrapMatches output is parsed as HTML, so matches show bold and blue.
				holder.getNameView().setText(
						Html.fromHtml(AppUtils.wrapMatches(name, searchText, "<b><font color='blue'>",
								"</font></b>")));
				holder.getCompanyView().setText(
						Html.fromHtml(AppUtils.wrapMatches(company, searchText, "<b><font color='blue'>",
								"</font></b>")));
				holder.getPositionView().setText(
						Html.fromHtml(AppUtils.wrapMatches(jobTitle, searchText, "<b><font color='blue'>",
								"</font></b>")));
				holder.getInterestsView().setText(
						Html.fromHtml(AppUtils.wrapMatches(interests, searchText, "<b><font color='blue'>",
								"</font></b>")));
			}

			// Rows without a photo or logo hide the view, so a recycled row does not show another
			// participant's image. Both images are requested by IdPerfil at the configured side
			// length.
			if (participante.TieneFoto) {
				holder.getPhotoView().setVisibility(View.VISIBLE);

				String photoWebServiceUrl = "https://panel.example/APIC/DameFotoUsuario?clave=API_KEY_PLACEHOLDER&id="
						+ Integer.toString(participante.IdPerfil) + "&lado=" + Config.SIZE_IMAGENES;

				imageLoader.displayImage(photoWebServiceUrl, holder.getPhotoView());
			} else
				holder.getPhotoView().setVisibility(View.GONE);

			if (participante.TieneLogo) {
				holder.getLogoView().setVisibility(View.VISIBLE);

				String logoWebServiceUrl = "https://panel.example/APIC/DameLogoUsuario?clave=API_KEY_PLACEHOLDER&id="
						+ Integer.toString(participante.IdPerfil) + "&lado=" + Config.SIZE_IMAGENES;
				imageLoader.displayImage(logoWebServiceUrl, holder.getLogoView());
			} else
				holder.getLogoView().setVisibility(View.GONE);

			// The listener is attached before setChecked. A click listener fires only on user
			// clicks, so restoring a recycled row's state writes nothing to the database.
			holder.getFavoriteCheck().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CheckBox cc = (CheckBox) v;
					// Updating the object keeps the new state when the row is bound again, without
					// a reload.
					participante.EsFavorito = cc.isChecked();

					// Delete-then-insert keeps at most one participantefavorito row per
					// participant, and unchecking leaves none.
					database.getWritableDatabase().execSQL(
							"delete from participantefavorito where idparticipante="
									+ Integer.toString(participante.IdParticipante));

					if (cc.isChecked())
						database.getWritableDatabase().execSQL(
								"insert into participantefavorito (idparticipante) values ("
										+ Integer.toString(participante.IdParticipante) + ")");

				}
			});
			holder.getFavoriteCheck().setChecked(participante.EsFavorito);

			return convertView;
		}

		/**
		 * Looks up each row view once, on first use, and caches it for later binds of the same
		 * recycled row.
		 */
		class ParticipanteViewHolder {
			View rowView;

			ParticipanteViewHolder(View rowView) {
				this.rowView = rowView;
			}

			// Check favorito
			CheckBox favoriteCheck = null;

			CheckBox getFavoriteCheck() {
				if (favoriteCheck == null)
					favoriteCheck = (CheckBox) rowView.findViewById(R.id.chkParticipanteFavorito);
				return favoriteCheck;
			}

			// Nombre
			TextView nameView = null;

			TextView getNameView() {
				if (nameView == null)
					nameView = (TextView) rowView.findViewById(R.id.lblParticipanteNombre);
				return nameView;
			}

			// El tipo de contacto
			TextView contactTypeView = null;

			TextView getContactTypeView() {
				if (contactTypeView == null)
					contactTypeView = (TextView) rowView.findViewById(R.id.lblParticipanteTipoContacto);
				return contactTypeView;
			}

			// La empresa
			TextView companyView = null;

			TextView getCompanyView() {
				if (companyView == null)
					companyView = (TextView) rowView.findViewById(R.id.lblParticipanteEmpresa);
				return companyView;
			}

			// El cargo
			TextView positionView = null;

			TextView getPositionView() {
				if (positionView == null)
					positionView = (TextView) rowView.findViewById(R.id.lblParticipanteCargo);
				return positionView;
			}

			// Los intereses
			TextView interestsView = null;

			TextView getInterestsView() {
				if (interestsView == null)
					interestsView = (TextView) rowView.findViewById(R.id.lblParticipanteIntereses);
				return interestsView;
			}

			// La foto del participante
			ImageView photoView = null;

			ImageView getPhotoView() {
				if (photoView == null)
					photoView = (ImageView) rowView.findViewById(R.id.imgParticipanteFoto);
				return photoView;
			}

			// El logo del participante
			ImageView logoView = null;

			ImageView getLogoView() {
				if (logoView == null)
					logoView = (ImageView) rowView.findViewById(R.id.imgParticipanteLogo);
				return logoView;
			}

			// El color asociado al rol de asistente a la conferencia
			FrameLayout conferenceColor = null;

			FrameLayout getConferenceColor() {
				if (conferenceColor == null)
					conferenceColor = (FrameLayout) rowView.findViewById(R.id.flColorConferencia);
				return conferenceColor;
			}

			// El color asociado al rol de asistente al foro
			FrameLayout forumColor = null;

			FrameLayout getForumColor() {
				if (forumColor == null)
					forumColor = (FrameLayout) rowView.findViewById(R.id.flColorForo);
				return forumColor;
			}

			// El color asociado al rol INMONEXT
			FrameLayout inmonextColor = null;

			FrameLayout getInmonextColor() {
				if (inmonextColor == null)
					inmonextColor = (FrameLayout) rowView.findViewById(R.id.flColorInmonext);
				return inmonextColor;
			}

			// El color asociado al rol de asistente a la APP
			FrameLayout hipColor = null;

			FrameLayout getHipColor() {
				if (hipColor == null)
					hipColor = (FrameLayout) rowView.findViewById(R.id.flColorhip);
				return hipColor;
			}

			// Contenedor de más datos
			LinearLayout moreDataLayout = null;

			LinearLayout getMoreDataLayout() {
				if (moreDataLayout == null)
					moreDataLayout = (LinearLayout) rowView.findViewById(R.id.llParticipanteMasDatos);
				return moreDataLayout;
			}

			// El contenedor de los grupos del participante
			LinearLayout groupsLayout = null;

			LinearLayout getGroupsLayout() {
				if (groupsLayout == null)
					groupsLayout = (LinearLayout) rowView.findViewById(R.id.llRowParticipanteGrupos);
				return groupsLayout;
			}

			// El contenedor de la lista de temáticas, áreas o intereses del participante
			TextView areasView = null;

			TextView getAreasView() {
				if (areasView == null)
					areasView = (TextView) rowView.findViewById(R.id.lblParticipanteAreasInteres);
				return areasView;
			}

			// El botón de ir a la conversación del participante
			Button conversationButton = null;

			Button getConversationButton() {
				if (conversationButton == null)
					conversationButton = (Button) rowView.findViewById(R.id.btnParticipanteIRaConversacion);
				return conversationButton;
			}

			// El botón de ir a la ficha del expositor, si existiera
			Button expositorButton = null;

			Button getExpositorButton() {
				if (expositorButton == null)
					expositorButton = (Button) rowView.findViewById(R.id.btnParticipanteIRaExpositor);
				return expositorButton;
			}
		}
	}

	/**
	 * Escuchador del evento al hacer clic en un nombre de la leyenda por roles
	 */
	View.OnClickListener legendClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The label's text color is the selection state, and Principal means selected.
			// Clicking the selected label whitens it and clears the group filter. Clicking another
			// whitens all labels, marks this one and filters by the group name in its tag. Both
			// keep areaIndex but drop favorites and search text.
			TextView curLabel = ((TextView) v);

			// Se debe detectar sobre que nombre se hizo clic y aplicar los cambios
			// Se recupera el color del texto
			int labelColor = curLabel.getCurrentTextColor();

			// Si ya estaba en el color principal es que se deseaba desfiltrar
			// los participantes por grupo
			if (labelColor == getResources().getColor(R.color.Principal)) {
				// Poner en blanco la etiqueta pulsada
				curLabel.setTextColor(getResources().getColor(R.color.White));

				// Quitar el filtro de grupo manteniendo el área de interés
				loadParticipants(areaIndex, "", false, "");
			} else {
				// Poner en blanco todos los nombres
				cimLabel.setTextColor(getResources().getColor(R.color.White));
				foroLabel.setTextColor(getResources().getColor(R.color.White));
				inmonextLabel.setTextColor(getResources().getColor(R.color.White));
				hipLabel.setTextColor(getResources().getColor(R.color.White));
				todosLabel.setTextColor(getResources().getColor(R.color.White));

				// Recuperar el nombre del grupo seleccionado
				String grupo = v.getTag().toString();

				// Marcar la etiqueta seleccionada y filtrar por su grupo
				curLabel.setTextColor(getResources().getColor(R.color.Principal));

				loadParticipants(areaIndex, grupo, false, "");
			}

		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Only the general list unlocks the drawer. Account-filtered instances, opened from an
		// exhibitor's page, leave it unchanged.
		if (accountFilter.equals(""))
			((MainActivity) getActivity()).unlockDrawer();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.lisParticipantes_favoritas:
			// Alterna entre mostrar sólo los favoritos o todos, cambiando el
			// icono seleccionado
			if (item.getTitle().toString().equals("desmarcado")) {

				// The item title holds the toggle state. Any title other than "desmarcado" counts
				// as marked, so that tap shows all participants and sets "desmarcado".
				item.setIcon(R.drawable.btn_on_favoritas);
				item.setTitle("marcado");

				loadParticipants(0, "", true, "");
			} else {
				item.setIcon(R.drawable.btn_off_favoritas_white);
				item.setTitle("desmarcado");

				loadParticipants(0, "", false, "");
			}
			break;

			case R.id.participantes_tipo:
				// Alterna el tipo de participante mostrado: todos, profesionales
				// o expositores
				String currentType = "todos";

				if (item.getTitle().equals(getString(R.string.todos))) {
					item.setTitle(getString(R.string.prof));

					currentType = "profesional";
				} else if (item.getTitle().equals(getString(R.string.prof))) {
					item.setTitle(getString(R.string.expo));

					currentType = "expositor";
				} else {
					item.setTitle(getString(R.string.todos));

					currentType = "todos";
				}

				typeFilter = currentType;
				loadParticipants(0, "", false, "");
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private String areaFilter = "";
	/**
	 * Kept between loads, so a null group argument reuses it.
	 */
	private String groupFilter = "";

	/**
	 * Índice de la lista de áreas de interés por el que se filtra
	 */
	private int areaIndex = 0;

	/**
	 * Filtro por tipo de participante
	 */
	private String typeFilter = "todos";
}
