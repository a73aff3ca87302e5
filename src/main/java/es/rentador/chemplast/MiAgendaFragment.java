/*
 * Shows the visitor's agenda as one time-ordered list and opens a detail screen when a row is
 * tapped. The list merges saved agenda entries, which point to an exhibitor or an event, with
 * appointments. onCreateView must run first: it finds the list view and creates the image loader
 * and database. onActivityCreated then uses them to run the query, build the adapter, attach the
 * empty view and set the click handler. The adapter and the click handler read the same agenda
 * list. A row counts as an exhibitor when IdExpositor is positive, otherwise as an event when
 * IdEvent is positive.
 */
package es.rentador.chemplast;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import es.rentador.chemplast.model.MiAgendaExtendida;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Fragmento que carga el listado completo de la agenda personal del visitante
 *
 */
public class MiAgendaFragment  extends Fragment{
    private ListView listaAgenda;
    /**
     * Read both by AgendaAdapter and by the click listener; no header views are added, so list
     * position i is index i here.
     */
    private List<MiAgendaExtendida> agenda;
    private ImageLoader imageLoader;
    private ChemplastDatabase database;
    private String vacio = "";

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The first SELECT reads saved entries with left joins, so an entry stays even when its
        // exhibitor or event row is absent, and those names are then null. The second SELECT turns
        // each appointment into a row with _id 0, IdMiAgenda 0 and IdEvent 0, taking the exhibitor
        // from IdCuentaDestino; its inner join drops appointments whose exhibitor is absent. UNION
        // also drops exact duplicate rows, and the final ORDER BY sorts the combined result by
        // time.
        String consulta = "Select miagenda._id as _id,IdMiAgenda,miagenda.IdExpositor as IdExpositor,miagenda.IdEvent as IdEvent,FechaHora " +
                ",expositor.Nombrecomercial as NombreExpositor,expositor.stand as UbicacionExpositor,  " +
                "evento.nombre as NombreEvento, evento.ubicacion as UbicacionEvento, evento.Tipo as TipoEvento  " +
                "from miagenda  " +
                "left join expositor on miagenda.idexpositor=expositor.idexpositor  " +
                "left join evento on miagenda.idevent=evento.idevent  " +
                "union  " +
                "select 0 as _id,0 as idMiagenda, IdCuentaDestino as IdExpositor,0 as IdEvent, cita.Inicio as FechaHora,  " +
                "expositor.Nombrecomercial as NombreExpositor,expositor.stand as UbicacionExpositor,  " +
                "'' as NombreEvento, '' as UbicacionEvento, '' as TipoEvento  " +
                "from cita  " +
                "inner join expositor on cita.IdCuentaDestino=expositor.idExpositor  " +
                "order by fechahora ";
        agenda = database.findRaw(consulta, MiAgendaExtendida.class);

        AgendaAdapter agendaAdapter = new AgendaAdapter(getActivity(), R.layout.row_mi_agenda, agenda);
        listaAgenda.setAdapter(agendaAdapter);

        // Inflated without a parent and hidden, then added to the list's parent, because
        // setEmptyView only toggles the visibility of a view that is already in the hierarchy; the
        // list shows it when the query returns no rows.
        View view_vacio = getActivity().getLayoutInflater().inflate(R.layout.view_no_datos_mi_agenda, null);
        view_vacio.setVisibility(View.GONE);
        // Passing null still makes the view clickable, so taps on the empty message are consumed
        // instead of reaching views behind it.
        view_vacio.setOnClickListener(null);
        ((ViewGroup) listaAgenda.getParent()).addView(view_vacio);
        listaAgenda.setEmptyView(view_vacio);

        listaAgenda.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FragmentManager fragmentManager;
                String tagFragmento;
                FragmentTransaction fragmentTransaction;
                MiAgendaExtendida item = agenda.get(i);
                // The exhibitor check comes first, so appointment rows, and any entry that has
                // both ids, open the exhibitor pager.
                if (item.IdExpositor > 0) {
                    fragmentManager = getActivity().getSupportFragmentManager();
                    Fragment fragment = ExpositorViewPagerFragment.newInstance(getActivity(), item.IdExpositor);
                    tagFragmento = "expositor";
                    fragmentTransaction = fragmentManager.beginTransaction().add(R.id.container, fragment, tagFragmento);
                } else {
                    if (item.IdEvent > 0) {
                        // The event is read again by id to build ConferenciaFragment; when no row
                        // matches, the tap is ignored and nothing is committed.
                        List<Evento> results = database.findWhere(Evento.class, " where idevent=" + item.IdEvent, "");
                        if(results.size()>0) {
                            fragmentManager = getActivity().getSupportFragmentManager();
                            Fragment fragment = ConferenciaFragment.newInstance(results.get(0));
                            tagFragmento = "conferencia";
                            fragmentTransaction = fragmentManager.beginTransaction().add(R.id.container, fragment, tagFragmento);
                        }else{
                            return;
                        }
                    } else {
                        // Rows with neither id above zero have no detail screen.
                        return;
                    }
                }
                // Each branch adds rather than replaces the detail fragment and pushes it on the
                // back stack under its tag, so Back removes it and this list shows again.
                fragmentTransaction
                        .addToBackStack(tagFragmento)
                        .commit();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments, then resets the action bar to standard navigation
        // with this screen's title; the casts require the host activity to be MainActivity.
        menu.clear();
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_mi_agenda));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mi_agenda, null);
        listaAgenda = (ListView) root.findViewById(R.id.lvMiAgenda);

        // Created here because onActivityCreated, which runs after this method, queries the
        // database and builds the adapter that uses the loader.
        imageLoader = new ImageLoader(getActivity());
        database = new ChemplastDatabase(getActivity());
        return root;
    }

    /**
     * Unlocks the drawer of the hosting MainActivity when this fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) getActivity()).unlockDrawer();
    }
    class AgendaAdapter extends ArrayAdapter<MiAgendaExtendida>{
        private List<MiAgendaExtendida> agenda;
        public AgendaAdapter(Context context, int resource, List<MiAgendaExtendida> agenda) {
            super(context, resource, agenda);
            this.agenda = agenda;
        }
        /**
         * Reuses convertView and its holder when one is given, then fills title, location and
         * images from either the exhibitor fields or the event fields, depending on which id is
         * positive.
         */
        @Override public View getView(int position, View convertView, ViewGroup parent) {
            AgendaViewHolder holder;
            View row = convertView;
            MiAgendaExtendida item = agenda.get(position);
            String nombre = "";
            String ubicacion = "";
            if (row == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                row = inflater.inflate(R.layout.row_mi_agenda, parent, false);
                holder = new AgendaViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (AgendaViewHolder) row.getTag();
            }
            if (item.IdExpositor > 0) {
                nombre = item.NombreExpositor;
                ubicacion = item.UbicacionExpositor;
                // The logo address ends with the exhibitor id, so exhibitor 57 appends "57".
                String url = "http://services.example/ivent/DameLogoExpositor/YOUR_API_KEY/" + Integer.toString(item.IdExpositor);
                imageLoader.displayImage(url, holder.getLogo());
                holder.getIcono().setImageResource(R.drawable.ic_expositor);
            } else {
                if (item.IdEvent > 0) {
                    nombre = item.NombreEvento;
                    ubicacion = item.UbicacionEvento;
                    // Events have no logo, so the shared placeholder from Config is drawn in the
                    // logo slot.
                    holder.getLogo().setImageResource(Config.ID_ICONO_NO_IMAGE);
                    // The event type is compared with "taller" ignoring case. Any other type,
                    // or none when the event is missing, shows the conference icon.
                    if ("taller".equalsIgnoreCase(item.TipoEvento)) {
                        holder.getIcono().setImageResource(R.drawable.ic_talleres);
                    } else {
                        holder.getIcono().setImageResource(R.drawable.ic_conferencias);
                    }
                }
            }
            holder.getTitulo().setText(nombre);
            holder.getUbicacion().setText(ubicacion);
            // A new formatter is built for each row because the time zone differs by row: saved
            // entries use the device zone and appointment rows use GMT. The pattern gives text
            // such as "05 Mar 14:30", with the month name taken from the default locale.
            SimpleDateFormat sfd = new SimpleDateFormat("dd MMM HH:mm");
            // Citas (the rows with _id 0) hold the fair's wall-clock time written as GMT.
            if (item._id == 0) sfd.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
            holder.getHorario().setText(sfd.format(item.FechaHora));
            return row;
        }
        /**
         * Each getter looks its view up once with findViewById and keeps it, so later binds of a
         * recycled row skip the search.
         */
        class AgendaViewHolder{
            View root;
            TextView titulo = null;
            TextView horario = null;
            TextView ubicacion = null;
            ImageView logo = null;
            ImageView icono = null;
            AgendaViewHolder(View root){
                this.root = root;
            }
            TextView getTitulo(){
                if(titulo==null){
                    titulo = (TextView) root.findViewById(R.id.lblMiAgendaTitulo);
                }
                return titulo;
            }
            TextView getHorario(){
                if(horario==null){
                    horario = (TextView) root.findViewById(R.id.lblMiAgendaHorario);
                }
                return horario;
            }
            TextView getUbicacion(){
                if(ubicacion==null){
                    ubicacion = (TextView) root.findViewById(R.id.lblMiAgendaUbicacion);
                }
                return ubicacion;
            }
            ImageView getLogo(){
                if(logo==null){
                    logo = (ImageView) root.findViewById(R.id.imgMiAgendaLogo);
                }
                return logo;
            }
            ImageView getIcono(){
                if(icono==null){
                    icono = (ImageView) root.findViewById(R.id.imgMiAgendaIcono);
                }
                return icono;
            }
        }
    }
}
