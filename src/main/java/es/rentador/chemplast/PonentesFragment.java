/*
 * Lists contacts whose idtipo equals Config.ID_PONENTES, either all of them or only those linked
 * to one event. The raw base query and ORDER BY that porEvento picks decide which.
 * onActivityCreated runs the query and fills the list through PonenteAdapter. On the standalone
 * list (idEvento 0), a search box re-runs the query with a LIKE clause, and the typed text in
 * textoBusqueda is shared with the adapter for highlighting. Tapping a row opens a
 * FichaPonenteFragment above the list.
 */
package es.rentador.chemplast;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.ContactoExtendido;

import java.util.List;

public class PonentesFragment extends Fragment {
    private ListView listView;
    private ChemplastDatabase repository;
    private ImageLoader imageLoader;
    private List<ContactoExtendido> contactos;
    /**
     * Column name spliced into the search clause for the company match.
     */
    String columnaEmpresa="Empresa2";
    /**
     * Raw search text as typed, read by getView; empty means rows are shown without highlighting.
     */
    private String textoBusqueda="";
    private String filtroExtra="";
    /**
     * Default select used when no event is given: every contact, with an empty Tipo that getView
     * hides.
     */
    private String consultaBase=" select contacto.*,'' as Tipo from contacto ";
    private String orden=" order by apellidos collate localized,nombrecompleto collate localized ";
    /**
     * Zero marks the standalone list, which gets the search menu and releases the drawer lock on
     * destruction; porEvento stores a positive id to pick the joined query.
     */
    private int idEvento=0;

    /***
     * Crea un fragmento que muestra ponentes de una jornada o evento
     * @param idEvento identificador del evento. Puede ser una jornada
     * @return un PonentesFragment con los ponentes de la jornada o evento dado
     */
    public static PonentesFragment porEvento(int idEvento)
    {
        PonentesFragment f=new PonentesFragment();
        f.idEvento=idEvento;

        String orden;
        // A positive id joins EventosContacto on the contact and that event, so only linked
        // contacts come back, with their Tipo. That event's orden then leads the sort. Zero or
        // less falls back to every contact.
        if (idEvento > 0) {
            f.consultaBase = " select contacto.*,EventosContacto.Tipo as Tipo from contacto inner join "
                    + " EventosContacto on contacto.idcontacto=eventoscontacto.idcontacto and eventoscontacto.idevento= " + idEvento;
            orden = " order by eventoscontacto.orden, apellidos collate localized,nombrecompleto collate localized ";
        } else {
            f.consultaBase = " select contacto.*,'' as Tipo from contacto ";
            orden = " order by  apellidos collate localized,nombrecompleto collate localized ";
        }
        f.orden=orden;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_listado_ponentes, null);
        listView = (ListView) v.findViewById(R.id.lvPonentes);
        imageLoader=new ImageLoader(getActivity());
        repository = new ChemplastDatabase(getActivity());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lists built for an event get no options menu from this fragment.
        if(idEvento==0) {
            setHasOptionsMenu(true);
        }
        // The pieces are concatenated as given. For porEvento(7), the join text ends in "idevento=
        // 7" and " where contacto.idtipo=" plus Config.ID_PONENTES follows it.
        contactos = repository.findRawWhere(consultaBase,ContactoExtendido.class, " where contacto.idtipo="+Integer.toString(Config.ID_PONENTES),orden);

        PonenteAdapter mladapter = new PonenteAdapter(getActivity(), R.layout.row_ponente, contactos);
        listView.setAdapter(mladapter);
        // Added to the list's parent and passed to setEmptyView, so it takes the list's place when
        // no contacts match.
        TextView empty = new TextView(getActivity());
        empty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        empty.setGravity(Gravity.CENTER);
        empty.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        empty.setTextColor(getResources().getColor(R.color.Principal));
        empty.setText(getString(R.string.noHayDatos));
        empty.setVisibility(View.GONE);
        ((ViewGroup) listView.getParent()).addView(empty);
        listView.setEmptyView(empty);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                ((MainActivity) getActivity()).lockDrawer();


                // The position indexes contactos, which each search or close replaces together
                // with the adapter. The profile is added over the list with a back-stack entry, so
                // Back returns here.
                FichaPonenteFragment nuevoUsuario = FichaPonenteFragment.newInstance(contactos.get(position));
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, nuevoUsuario, "fichaponente")
                        .addToBackStack("fichaponente")
                        .commit();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items left by earlier menus are removed before R.menu.ponentes is inflated, and the
        // title is set to R.string.opcion_ponentes.
        menu.clear();
        inflater.inflate(R.menu.ponentes, menu);
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_ponentes));

        MenuItem searchItem = menu.findItem(R.id.ponentes_action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String cadena) {
                // Quotes are doubled so the search text stays inside the SQL literal. Rows
                // highlight the text as typed.
                textoBusqueda = cadena.replace("'", "''");
                // Matches the escaped text against NombreCompleto, the columnaEmpresa column,
                // Notas and cargo; filtroExtra sits between the type condition and this clause.
                String filtro = " and (NombreCompleto like '%" + textoBusqueda + "%'  or "+columnaEmpresa+" like '%" +textoBusqueda + "%'  or Notas like '%" + textoBusqueda + "%' or cargo like '%" + textoBusqueda + "%')";
                // The unescaped text is kept for the adapter's highlighting.
                textoBusqueda = cadena;
                contactos = repository.findRawWhere(consultaBase,ContactoExtendido.class, " where contacto.idtipo="+Integer.toString(Config.ID_PONENTES)+" "+filtroExtra+filtro,orden);
                PonenteAdapter mladapter = new PonenteAdapter(getActivity(), R.layout.row_ponente, contactos);
                listView.setAdapter(mladapter);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                textoBusqueda = "";
                // Closing reloads without the LIKE clause, and textoBusqueda is emptied first so
                // rows lose their highlighting.
                contactos = repository.findRawWhere(consultaBase,ContactoExtendido.class, " where contacto.idtipo="+Integer.toString(Config.ID_PONENTES)+" "+filtroExtra,orden);
                PonenteAdapter mladapter = new PonenteAdapter(getActivity(), R.layout.row_ponente, contactos);
                listView.setAdapter(mladapter);
                // Returning false lets SearchView carry out its normal close behaviour.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the standalone list releases the drawer lock here.
        if(idEvento==0)
            ((MainActivity) getActivity()).unlockDrawer();
    }

    /**
     * Binds ContactoExtendido rows to R.layout.row_ponente and reads the outer textoBusqueda each
     * time a row is drawn.
     */
    class PonenteAdapter extends ArrayAdapter<ContactoExtendido> {
        private List<ContactoExtendido> contactos;

        public PonenteAdapter(Context context, int textViewResourceId, List<ContactoExtendido> contactos) {
            super(context, textViewResourceId, contactos);
            this.contactos = contactos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactoExtendido contacto = contactos.get(position);

            PonenteHolder holder;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.row_ponente, parent, false);
                holder = new PonenteHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PonenteHolder) convertView.getTag();
            }

            String nombre = contacto.NombreCompleto;
            String empresa = contacto.Empresa2;
            String cargo = contacto.Cargo;
            String notas = contacto.Notas;

            // Tipo is empty on every row of the default query, so that line shows only in event
            // lists. Visibility is reset on each pass because rows are recycled.
            holder.tipo().setText(contacto.Tipo);
            holder.tipo().setVisibility(!contacto.Tipo.equals("")? View.VISIBLE:View.GONE);
            holder.empresa().setVisibility(!contacto.Empresa2.equals("")? View.VISIBLE:View.GONE);

            // Without a search the four fields are plain text; with one, each goes through
            // AppUtils.wrapMatches with the bold blue tags and is rendered by Html.fromHtml.
            if (textoBusqueda.equals("")) {
                holder.nombre().setText(nombre);
                holder.empresa().setText(empresa);
                holder.cargo().setText(cargo);
                holder.descripcion().setText(notas);
            } else {
                holder.nombre().setText(Html.fromHtml(AppUtils.wrapMatches(nombre, textoBusqueda, "<b><font color='blue'>", "</font></b>")));
                holder.empresa().setText(Html.fromHtml(AppUtils.wrapMatches(empresa, textoBusqueda, "<b><font color='blue'>", "</font></b>")));
                holder.cargo().setText(Html.fromHtml(AppUtils.wrapMatches(cargo, textoBusqueda, "<b><font color='blue'>", "</font></b>")));
                holder.descripcion().setText(Html.fromHtml(AppUtils.wrapMatches(notas, textoBusqueda, "<b><font color='blue'>", "</font></b>")));
            }

            // determine if entry has and image
            if(contacto.TieneFoto) {
                // The photo address is built from the contact's IdContacto and
                // Config.SIZE_IMAGENES and handed to the image loader.
                String url = "http://services.example/ivent/DameFotoContacto/API_KEY_PLACEHOLDER/?idc=" + Integer.toString(contacto.IdContacto) + "&l=" + Config.SIZE_IMAGENES;
                imageLoader.displayImage(url, holder.foto());
            }
            else
            {
                // Rows without a photo get Config.ID_ICONO_NO_IMAGE, so a recycled view never
                // keeps another contact's picture.
                holder.foto().setImageResource(Config.ID_ICONO_NO_IMAGE);
            }

            return convertView;
        }

        //region holder

        /**
         * Esta clase actúa como holder para las celdas de la ListView.

         * El uso de un holder aumenta la velocidad de renderizado de las ListView con muchos
         * elementos.
         */
        class PonenteHolder {
            /**
             * Each accessor below looks its view up once with findViewById on vista and then
             * returns the cached reference.
             */
            View vista;
            TextView nombreView = null;
            TextView empresaView = null;
            TextView cargoView = null;
            TextView descripcionView = null;
            TextView tipoView = null;
            ImageView fotoView = null;

            PonenteHolder(View base) {
                this.vista = base;
            }

            TextView nombre()
            {
                if (nombreView == null)
                    nombreView = (TextView) vista.findViewById(R.id.lblPonenteNombre);
                return nombreView;
            }

            TextView descripcion() {
                if (descripcionView == null)
                    descripcionView = (TextView) vista.findViewById(R.id.lblPonenteDescripcion);
                return descripcionView;
            }

            TextView cargo() {
                if (cargoView == null)
                    cargoView = (TextView) vista.findViewById(R.id.lblPonenteCargo);
                return cargoView;
            }

            TextView empresa() {
                if (empresaView == null)
                    empresaView = (TextView) vista.findViewById(R.id.lblPonenteEmpresa);
                return empresaView;
            }

            TextView tipo() {
                if (tipoView == null)
                    tipoView = (TextView) vista.findViewById(R.id.lblPonenteTipo);
                return tipoView;
            }

             ImageView foto() {
                if (fotoView == null)
                    fotoView = (ImageView) vista.findViewById(R.id.imgPonenteFoto);
                return fotoView;
            }
        }
        //endregion
    }
}
