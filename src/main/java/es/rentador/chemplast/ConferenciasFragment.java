/*
 * Lists Evento rows from the local ChemplastDatabase that have a parent (fkparent set and
 * non-zero) and are not marked deleted. Each list is narrowed by a SQL fragment that one of two
 * factories chooses: by contact, or by a day window or a type. The factories keep the fragment in
 * fields and in the arguments, and onCreate reads it back. onActivityCreated runs the query and
 * fills the list through ConferenciaAdapter, and the search box re-runs the same query with an
 * added LIKE clause. The typed text is held in query and shared with the adapter so getView can
 * highlight matches, and tapping a row opens a ConferenciaFragment above the list.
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
import es.rentador.chemplast.model.Evento;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ConferenciasFragment extends Fragment {

    private ListView listView;
    private ChemplastDatabase repository;
    private ImageLoader imageLoader;
    private List<Evento> eventos;
    private long inicio,fin;
    /**
     * Raw search text as typed, read by getView for highlighting; the empty string means no search
     * is active and names are shown plain.
     */
    private String query="";
    String filtroFecha="";
    String filtroContacto="";
    /**
     * True when the page filters by day rather than by type; together with an empty filtroContacto
     * it lets getView drop the day line from each row.
     */
    private boolean modoFecha=true;
    private String filtroExtra="";
    /**
     * When set before onActivityCreated, filtroFecha is cleared, so the initial load and every
     * later search or close query ignore the day/type condition.
     */
    public boolean resetFiltro=false;

    /**
     * An id of zero or less leaves filtroContacto empty, so the list shows every non-deleted child
     * event. No filtroFecha argument is stored, so onActivityCreated turns the options menu off
     * for these lists.
     */
    public static ConferenciasFragment porContacto(int idContacto)
    {
        ConferenciasFragment f=new ConferenciasFragment();
        // The subquery keeps events tied to the contact through eventoscontacto and leaves out
        // links whose idtipo is 4.
        if(idContacto>0)
            f.filtroContacto=" and idevent in (select idevento from eventoscontacto where idtipo<>4 and idcontacto="+idContacto+") ";
        // Kept in the arguments too, for onCreate.
        Bundle args=new Bundle();
        args.putString("filtroContacto", f.filtroContacto);
        f.setArguments(args);
        return f;
    }

    /**
     * Crea un fragmento que muestra las conferencias para una fecha concreta
     * @param fecha Fecha de las conferencias que se quieren mostrar
     * @param tipo Tipo de conferencia
     * @param porFecha Determina si se deben filtrar las conferencias por fecha o por su tipo
     * @param filtroEventos Criterio para incluir/excluir eventos de una lista dada
     * @return ConferenciasFragment que muestra conferencias por fecha
     */
    public static ConferenciasFragment porFecha(Date fecha,String tipo, boolean porFecha,String filtroEventos)
    {
        // Milliseconds in a day. Integer division drops the time of day, so the window starts on a
        // UTC midnight: a getTime() of 100000000 gives ini 86400000 and fi 172799000, one second
        // before the next midnight.
        long day=86400000;
        long ini=(fecha.getTime()/day)*day;
        long fi=ini+day-1000;
        ConferenciasFragment f=new ConferenciasFragment();
        f.inicio=ini;
        f.fin=fi;
        f.modoFecha=porFecha;
        f.filtroExtra=filtroEventos;
        // The day and type pages offer the search.
        f.setHasOptionsMenu(true);
        // In day mode the condition is an inclusive BETWEEN over fechainicio; otherwise it matches
        // the type string, and inicio and fin play no part in the query.
        f.filtroFecha=(porFecha ?" and fechainicio between  "+ini+" and "+fi+" " : " and tipo='"+tipo+"'");
        // Kept in the arguments too, for onCreate.
        Bundle args=new Bundle();
        args.putString("filtroFecha", f.filtroFecha);
        args.putString("filtroExtra", filtroEventos);
        args.putBoolean("modoFecha", porFecha);
        f.setArguments(args);
        return f;
    }

    /**
     * The system recreates the fragment (rotation, process restart) with its arguments alone, so
     * the filters come back from them; onActivityCreated gives the day and type pages back their
     * search.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must exist, so the fragment has to come from porContacto or porFecha; any
        // key the chosen factory did not store falls back to its default here.
        Bundle args=getArguments();
        filtroFecha=args.getString("filtroFecha", "");
        filtroContacto=args.getString("filtroContacto", "");
        filtroExtra=args.getString("filtroExtra", "");
        modoFecha=args.getBoolean("modoFecha", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_listado_conferencias, null);
        listView = (ListView) v.findViewById(R.id.lvConferencias);
        imageLoader=new ImageLoader(getActivity());
        repository = new ChemplastDatabase(getActivity());
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only porFecha stores filtroFecha, so the search menu is on for day and type pages and
        // off for contact lists, including after recreation.
        setHasOptionsMenu(getArguments().containsKey("filtroFecha"));

        if(resetFiltro)
            filtroFecha="";
        // The extra, day/type and contact fragments are appended in that order after the base
        // conditions, and rows are sorted by start time, then by orden.
        eventos = repository.findWhere(Evento.class, " where (fkparent<>0 and  fkparent is not null ) and evento.eliminado<>1 "+filtroExtra+filtroFecha+filtroContacto," order by FechaInicio,orden ");
        ConferenciaAdapter mladapter= new ConferenciaAdapter(getActivity(),R.layout.row_conferencia, eventos);
        listView.setAdapter(mladapter);
        // The label is added to the list's parent and passed to setEmptyView, so the ListView
        // shows it in its own place whenever the adapter has no rows.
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

                ((MainActivity)getActivity()).lockDrawer();


                // The position indexes eventos, which each search or close replaces together with
                // the adapter, so it stays in step with what is shown. Using add keeps this list
                // under the detail page, and the back-stack entry lets Back return to it.
                ConferenciaFragment nuevoConferencia =  ConferenciaFragment.newInstance(eventos.get(position));
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, nuevoConferencia, "fichaconferencia")
                        .addToBackStack("fichaconferencia")
                        .commit();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater)
    {
        // The pages' ConferenciasViewPagerFragment has already cleared the menu, set its title and
        // added its day/type toggle, which the search joins.
        inflater.inflate(R.menu.conferencias, menu);
        ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);

        // The lookup depends on R.menu.conferencias, inflated above, holding
        // conferencias_action_search.
        MenuItem searchItem = menu.findItem(R.id.conferencias_action_search);
        SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to SearchView, since the list is already
                // filtered on each change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String cadena) {
                // Single quotes are doubled so the text stays inside the SQL literal, turning
                // O'Neil into O''Neil. getView highlights the text as typed.
                query=cadena.replace("'","''");
                String filtro="  and (Nombre like '%"+query+"%'  or descripcion like '%"+query+"%'  )";
                // From here on, query holds the unescaped text, which the new adapter uses for
                // highlighting.
                query=cadena;

                // This is the base query of the initial load plus the LIKE clause, so a search
                // only narrows the page's own filters.
                eventos = repository.findWhere(Evento.class, " where (fkparent<>0 and  fkparent is not null) and evento.eliminado<>1 "+filtroExtra+filtroFecha+filtroContacto+filtro," order by fechainicio,orden ");
                ConferenciaAdapter mladapter= new ConferenciaAdapter(getActivity(),R.layout.row_conferencia, eventos);
                listView.setAdapter(mladapter);
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clearing query before the adapter is built makes the rows render names without
                // highlighting.
                query="";
                eventos = repository.findWhere(Evento.class, " where (fkparent<>0 and fkparent is not null) and evento.eliminado<>1  "+filtroExtra+filtroFecha+filtroContacto," order by fechainicio,orden ");
                ConferenciaAdapter mladapter= new ConferenciaAdapter(getActivity(),R.layout.row_conferencia, eventos);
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
        // Releases the lock that lockDrawer took when a row opened a detail page.
        super.onDestroy();
        ((MainActivity)getActivity()).unlockDrawer();
    }

    /**
     * Binds Evento rows to R.layout.row_conferencia. It reads the outer fragment's query,
     * filtroContacto and modoFecha, so rows reflect those values at the time they are drawn.
     */
    class ConferenciaAdapter extends ArrayAdapter<Evento>
    {
        private List<Evento> items;

        public ConferenciaAdapter(Context context, int textViewResourceId,List<Evento> eventos) {
            super(context, textViewResourceId, eventos);
            this.items=eventos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows alternate by position: row 0 gets White text on Principal and row 1 gets
            // Principal text on White.
            boolean even = position % 2 == 0;


            Evento evento = items.get(position);
            ConferenciaHolder holder;

            if (convertView == null)
            {
                convertView =   getActivity().getLayoutInflater().inflate(R.layout.row_conferencia, parent, false);
                holder = new ConferenciaHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ConferenciaHolder) convertView.getTag();
            }

            String nombre = evento.Nombre;

            // With Config.idioma equal to "en", the English name and description replace the
            // default ones; any other value keeps the defaults.
            if(Config.idioma.equals("en"))nombre = evento.NombreEn;
            String descripcion = evento.Descripcion;
            if(Config.idioma.equals("en"))descripcion = evento.DescripcionEn;

            // Times are printed in GMT to match porFecha, whose day window is cut on UTC
            // midnights; a FechaInicio of 36000000 ms prints as 10:00.
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));

            String horario="";
            // A day page that is not a contact list already fixes the date, so only start and end
            // times are shown. Contact lists and type pages put a dd MMM line first.
            if(filtroContacto.equals("")&& modoFecha) {
                    horario = "";
            }
            else {
                // The day is read in GMT too, so it is the day of the times below.
                SimpleDateFormat day = new SimpleDateFormat("dd MMM",Locale.getDefault());
                day.setTimeZone(format.getTimeZone());
                horario = day.format(evento.FechaInicio)+"\n";
            }
            horario += format.format(evento.FechaInicio) + "\n" + format.format(evento.FechaFin);
            holder.horario().setText(horario);

            holder.patrocinio().setText(evento.PatrocinadoPor);
            holder.ubicacion().setText(evento.Ubicacion);

            // Visibility is set in both branches because convertView may be a recycled row left in
            // the other state.
            if(evento.PatrocinadoPor.equals(""))
                holder.patrocinio().setVisibility(View.GONE);
            else
                holder.patrocinio().setVisibility(View.VISIBLE);


            // Both colours are set in each branch so a recycled view never keeps the previous
            // row's stripe.
            if (even) {
                holder.horario().setTextColor(getResources().getColor(R.color.White));
                holder.horario().setBackgroundColor(getResources().getColor(R.color.Principal));
            }
            else
            {
                holder.horario().setTextColor(getResources().getColor(R.color.Principal));
                holder.horario().setBackgroundColor(getResources().getColor(R.color.White));
            }

            if (query.equals(""))
                holder.nombre().setText(nombre);
            else{
                // AppUtils.wrapMatches gets the raw typed text and the bold blue tags, and
                // Html.fromHtml renders the returned markup as styled text.
                holder.nombre().setText(Html.fromHtml(AppUtils.wrapMatches(nombre, query, "<b><font color='blue'>","</font></b>")));
            }


            // determine if entry has and image
            if(!evento.UrlLogotipo.equals(""))
            {
                // The view is made visible on every pass, since a recycled row may have had it
                // hidden.
                imageLoader.displayImage(evento.UrlLogotipo,holder.logo()) ;
                holder.logo().setVisibility(View.VISIBLE);
            }
            else
                holder.logo().setVisibility(View.GONE);

            return convertView;
        }

        //region holder
        /**
         * Esta clase actúa como holder para las celdas de la ListView.

         * El uso de un holder aumenta la velocidad de renderizado de las ListView con muchos
         * elementos.
         */
        class ConferenciaHolder
        {
            /**
             * Each accessor below looks its view up once with findViewById on vista and then
             * returns the cached reference for later bindings of the same row.
             */
            View vista;
            TextView nombreView = null;
            TextView patrocinioView = null;
            ImageView logoView = null;
            TextView horarioView = null;
            TextView extraView = null;
            TextView ubicacionView=null;

            ConferenciaHolder(View base)
            {
                this.vista = base;
            }

            TextView nombre()
            {
                if (nombreView == null)
                    nombreView = (TextView) vista.findViewById(R.id.lblConferenciaNombre);
                return nombreView;
            }

            TextView horario()
            {
                if (horarioView == null)
                    horarioView = (TextView) vista.findViewById(R.id.lblConferenciaHorario);
                return horarioView;
            }

            TextView patrocinio()
            {
                if (patrocinioView == null)
                    patrocinioView = (TextView) vista.findViewById(R.id.lblConferenciaRowPatrocinio);
                return patrocinioView;
            }

             ImageView logo()
            {
                if (logoView == null)
                    logoView = (ImageView) vista.findViewById(R.id.imgRowConferenciahipgen);
                return logoView;
            }

            TextView ubicacion()
            {
                if (ubicacionView == null)
                    ubicacionView = (TextView) vista.findViewById(R.id.lblConferenciaRowUbicacion);
                return ubicacionView;
            }
        }
        //endregion
    }
}
