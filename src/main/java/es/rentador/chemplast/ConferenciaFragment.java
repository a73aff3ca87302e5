/*
 * Shows one conference's details and lets the user rate it, keep it in a personal agenda, comment
 * on it, vote, or open its floor plan. onCreateView finds the widgets. onActivityCreated then
 * opens the database, fills the widgets through bindEvent, shows a one-time explanation dialog,
 * wires the agenda dialog and mounts the speakers child fragment, so bindEvent needs both the
 * views and the database field in place. A rating is sent to a remote service by a background
 * task, and only a successful send is stored locally in valoracionevento. Agenda choices go to
 * MiAgenda, where each save first deletes the event's row and then inserts one. The rating,
 * comment and questionnaire windows are each checked against the current time shifted by
 * Config.GMT_OFFSET.
 */
package es.rentador.chemplast;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.Evento;
import es.rentador.chemplast.model.EventosContacto;
import es.rentador.chemplast.model.ValoracionEvento;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Detail screen for one conference. The event comes from newInstance; when the system recreates
 * the screen, onCreate reloads it by the id that onSaveInstanceState kept. Every lifecycle method
 * here reads the evento field.
 */
public class ConferenciaFragment extends Fragment {
    /**
     * Created in onCreateView; bindEvent uses it to load the logo.
     */
    ImageLoader imageLoader;
    /**
     * Set in onActivityCreated before bindEvent runs; bindEvent, the agenda dialog handlers and
     * EnviaValoracionTask.onPostExecute all read it.
     */
    private ChemplastDatabase database;
    private View rootView;
    private TextView nameView;
    private TextView descriptionView;
    private TextView dateView;
    private TextView scheduleView;
    private TextView locationView;
    private TextView typeView;
    private TextView sponsorView;
    private TextView accessTypeLabel;
    private TextView accessTypeView;
    private ImageView logoView;
    private LinearLayout ratingLayout;
    private TextView ratingLabel;
    private RatingBar ratingBar;
    private Button sendRatingButton;
    private CheckBox agendaCheckBox;
    private LinearLayout speakersLayout;
    /**
     * Stays empty unless Config.TITULO_CONFERENCIAS_TIPO sets it to the event type;
     * onCreateOptionsMenu falls back to the conferences string when it is still empty.
     */
    private String title = "";

    /**
     * The event is kept only in a field, never in arguments; ev must not be null, because its type
     * may be read here.
     */
    public static ConferenciaFragment newInstance(Evento ev) {

        ConferenciaFragment f = new ConferenciaFragment();
        f.evento = ev;
        if(Config.TITULO_CONFERENCIAS_TIPO){f.title=ev.Tipo;}
        return f;
    }

    /**
     * Text comes from ev, but the logo and rating data are read from the evento field, so callers
     * pass the same event. The views from onCreateView and the database field must already be set.
     */
    public void bindEvent(Evento ev)
    {
        String nombre = ev.Nombre;
        String descripcion = ev.Descripcion;
        // The English fields are used only when Config.idioma is exactly "en"; any other value
        // keeps Nombre and Descripcion.
        if(Config.idioma.equals("en"))
        {
            nombre=ev.NombreEn;
            descripcion=ev.DescripcionEn;
        }

        nameView.setText(nombre);

        // The description is stored as HTML and rendered through Html.fromHtml rather than shown
        // as raw markup.
        descriptionView.setText(Html.fromHtml(descripcion));
        // Formatting in GMT makes the shown time independent of the device zone: a start of 10:30
        // GMT reads "10:30" on every device.
        SimpleDateFormat sdfHoras = new SimpleDateFormat("HH:mm");
        sdfHoras.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Start and end go on two lines, for example "10:30\n12:00".
        String horas = sdfHoras.format(ev.FechaInicio)+"\n"+sdfHoras.format(ev.FechaFin);

        // Day and short month name in the device locale, also read on the GMT clock so the day
        // matches the times above.
        SimpleDateFormat sdfFechas = new SimpleDateFormat("dd MMM", Locale.getDefault());
        sdfFechas.setTimeZone(TimeZone.getTimeZone("GMT"));
        String strFecha=sdfFechas.format(ev.FechaInicio);
        dateView.setText(strFecha);

        scheduleView.setText(horas);
        locationView.setText(ev.Ubicacion);
        typeView.setText(ev.Tipo);
        sponsorView.setText(ev.PatrocinadoPor);
        accessTypeView.setText(ev.TipoAcceso);

        // An empty UrlLogotipo shows the placeholder drawable instead of starting an image load.
        if(!evento.UrlLogotipo.equals("")){
            imageLoader.displayImage(evento.UrlLogotipo,logoView);
        }
        else{
            logoView.setImageResource(R.drawable.ic_no_image_custom);
        }

        if(evento.TieneValoracion)
        {
            Date hoy = new Date();
            // The current time is shifted by Config.GMT_OFFSET before it is compared with the
            // rating window; onOptionsItemSelected applies the same shift to the comment and vote
            // windows.
            hoy = new Date(hoy.getTime()+Config.GMT_OFFSET);
            // Before the window opens, the label shows the opening day and time, the bar becomes
            // read-only and the send button is hidden.
            if(evento.ValoracionInicio.after(hoy))
            {
                SimpleDateFormat sdFechaHora =  new SimpleDateFormat("dd MMM HH:mm");
                sdFechaHora.setTimeZone(TimeZone.getTimeZone("GMT"));
                String strFechaAntesDeEmpezar = getString(R.string.valoracion_fecha_inicio);
                strFechaAntesDeEmpezar+= " "+sdFechaHora.format(evento.ValoracionInicio);
                ratingLabel.setText(strFechaAntesDeEmpezar);
                ratingBar.setIsIndicator(true);
                sendRatingButton.setVisibility(View.GONE);
            }
            // This check is independent of the one above. Once the window has ended, the average
            // is shown. Otherwise, including before it opens, the rating this device last sent is
            // loaded from the local table.
            if(evento.ValoracionFin.before(hoy))
            {
                ratingLabel.setText(R.string.valoracion_media);
                // A 0.1 step lets the bar show a fractional average instead of snapping to whole
                // stars.
                ratingBar.setStepSize(0.1f);

                // Rounds to one decimal: 3.46 becomes 34.6, rounds to 35, and divides back to 3.5.
                float valoracion = (float) Math.round(evento.ValoracionMedia * 10) / 10;
                ratingBar.setRating(valoracion);
                ratingBar.setIsIndicator(true);
                sendRatingButton.setVisibility(View.GONE);

            }
            else
            {
                // Only the first row is used. Rows come from successful sends, and onPostExecute
                // replaces any earlier row for the event.
                List<ValoracionEvento> valoracionEventos= database.findWhere(ValoracionEvento.class, " where idevent=" + evento.IdEvent,"");
                if(valoracionEventos.size()>0)
                {
                    ratingBar.setRating(valoracionEventos.get(0).Valor);
                }
            }

            // The layout is shown whenever rating is enabled, whatever the window; the click
            // listener is attached even when the button has been hidden.
            ratingLayout.setVisibility(View.VISIBLE);
            sendRatingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AppUtils.isNetworkAvailable(getActivity())){
                        ValoracionRequest vr = new ValoracionRequest();
                        vr.eventId = evento.IdEvent;
                        // The cast drops any fractional part, so 3.5 stars is sent as 3.
                        vr.valor = (int) ratingBar.getRating();

                        EnviaValoracionTask task = new EnviaValoracionTask(getActivity());
                        // From Honeycomb on, plain execute runs tasks one after another, so the
                        // thread-pool executor is requested explicitly; older versions only have
                        // execute.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, vr);
                        else
                            task.execute(vr);
                    }
                    else{
                        // Without a network connection nothing is sent and only a long toast is
                        // shown.
                        Toast.makeText(getActivity(),R.string.internet_requerido, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        else{
            ratingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Set by newInstance or restored in onCreate; it must be non-null by onActivityCreated,
     * onCreateOptionsMenu and onSaveInstanceState, which all dereference it.
     */
    private Evento evento;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only when no event was handed in and saved state exists. A fresh ChemplastDatabase
        // is opened because the database field is not set until onActivityCreated. get(0) throws
        // if no row has the saved id.
        if(evento==null && savedInstanceState!=null){
            evento = new ChemplastDatabase(getActivity()).findWhere(Evento.class, " where idevent=" + savedInstanceState.getInt("idevent"), "").get(0);
            if(Config.TITULO_CONFERENCIAS_TIPO){title=evento.Tipo;}
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // The host is cast to ModulesActivity here, but to MainActivity in onCreateOptionsMenu and
        // the agenda dialog, so it must satisfy both casts.
        ActionBar actionBar= ((ModulesActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Must be opened before bindEvent, which queries ratings through it.
        database = new ChemplastDatabase(getActivity());

        bindEvent(evento);

        // The explanation appears only for events with comments or a questionnaire, and only until
        // the user ticks the "don't show" box once.
        if(evento.TieneComentarios || evento.TieneCuestionario){
            final SharedPreferences settings = getActivity().getSharedPreferences(Config.PACKAGE, getActivity().MODE_PRIVATE);
            if(!settings.getBoolean("no_mostrar_explicacion_conferencias",false)){
                final Dialog dialogoExplica = new Dialog(getActivity());
                dialogoExplica.setTitle(R.string.opcion_conferencias);
                dialogoExplica.setContentView(R.layout.dialog_explica_conferencias);
                Button btnDialogoExplicaAceptar = (Button) dialogoExplica.findViewById(R.id.btnDialogoExplicaConferenciasAceptar);
                final CheckBox chkNoMostrar = (CheckBox) dialogoExplica.findViewById(R.id.chkExplicaConferenciasNoMostrar);

                btnDialogoExplicaAceptar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(chkNoMostrar.isChecked()){
                            // The preference is written only when the box is ticked; commit writes
                            // it synchronously before the dialog closes.
                            settings.edit().putBoolean("no_mostrar_explicacion_conferencias", true).commit();
                        }
                        dialogoExplica.dismiss();
                    }
                });
                dialogoExplica.show();
            }
        }

        // When the agenda is enabled, nothing here makes the box visible, so hiding it in
        // onCreateView under Config.AGENDA_EXPOSITORES still holds.
        if(!Config.TIENE_AGENDA){
            agendaCheckBox.setVisibility(View.GONE);
        }
        else {
            // Comprobamos si está agendado
            String query = "select fechahora from Miagenda where idevent=" + evento.IdEvent;
            List<Long> fechaHora = database.queryValues(Long.class, query);
            // Any saved row for the event ticks the box; the stored time is not needed for this.
            if (fechaHora.size() > 0) {
                agendaCheckBox.setChecked(true);
            }

            // A CheckBox toggles itself before this listener runs. The dialog then settles the
            // final state: accept checks it, delete unchecks it, and cancel flips it back.
            agendaCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final CheckBox agendado = (CheckBox) v;
                    final Dialog dialogoCita = new Dialog(getActivity());
                    dialogoCita.setContentView(R.layout.dialog_cita);
                    dialogoCita.setTitle(getString(R.string.guardar_en_mi_agenda));
                    final Spinner spnDias = (Spinner) dialogoCita.findViewById(R.id.spnDialogoDias);
                    final TimePicker tpHora = (TimePicker) dialogoCita.findViewById(R.id.tpDialogoHora);
                    final CheckBox chkDialogoAddCalendar = (CheckBox)dialogoCita.findViewById(R.id.chkDialogoAddCalendar);
                    final Button btnDialogoAceptar = (Button) dialogoCita.findViewById(R.id.btnDialogoAceptar);
                    final Button btnDialogoEliminar = (Button) dialogoCita.findViewById(R.id.btnDialogoEliminar);
                    
                    // The add-to-calendar option is offered only from API 14, where
                    // CalendarContract exists.
                    if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                    	chkDialogoAddCalendar.setVisibility(View.VISIBLE);
                    }

                    // The day labels and the dates share indices, so spinner position i stands for
                    // dates.get(i).
                    List<String> dias = AppUtils.formatEventDates("dd MMMM");
                    final List<Date> dates = AppUtils.getEventDates();
                    // The action bar's themed context styles the dropdown like the action bar.
                    android.content.Context themedContext = (((MainActivity) getActivity()).getSupportActionBar()).getThemedContext();
                    spnDias.setAdapter(new ArrayAdapter<String>(themedContext,
                            R.layout.simple_dropdown_item_1line, dias));

                    tpHora.setIs24HourView(true);
                    Calendar calendario = Calendar.getInstance();
                    calendario.setTime(evento.FechaInicio);
                    TimeZone tz = TimeZone.getDefault();
                    // getOffset returns milliseconds, and dividing by 1000, 60 and 60 leaves whole
                    // hours. A start of 10:30 GMT reads hour 12 on a UTC+2 device; subtracting 2
                    // gives back 10, so the picker shows the event's own clock.
                    long offset = tz.getOffset(calendario.getTimeInMillis())/1000/60/60;
                    int hora= calendario.get(Calendar.HOUR_OF_DAY);
                    int horaMilitar = hora - (int)offset;
                    int minutos = calendario.get(Calendar.MINUTE);
                    tpHora.setCurrentHour(horaMilitar);
                    tpHora.setCurrentMinute(minutos);
                    // Preselects the day whose day-of-year matches the event start; the last match
                    // wins, and with no match the first day stays selected.
                    int seleccion = 0;
                    for(int i=0;i<dates.size();i++){
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(dates.get(i));
                        if(calendario.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)){
                            seleccion = i;
                        }
                    }
                    spnDias.setSelection(seleccion);

                    // Si la conferencia ya estaba agendada, se muestran el día y la hora guardados
                    String query = "select fechahora from Miagenda where idevent=" + evento.IdEvent;
                    List<Long> fechaHora = database.queryValues(Long.class, query);
                    // A saved entry overrides both day and time. Its hour is read in the device
                    // zone with no offset, because the accept handler built it in that zone.
                    if (fechaHora.size() > 0) {
                        long milis = fechaHora.get(0);
                        Date dateAgendado = new Date(milis);
                        Calendar calendarioAgendado = Calendar.getInstance();
                        calendarioAgendado.setTime(dateAgendado);
                        for (int i = 0; i < dates.size(); i++) {
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(dates.get(i));
                            if (calendarioAgendado.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
                                seleccion = i;
                            }
                        }
                        spnDias.setSelection(seleccion);
                        tpHora.setCurrentHour(calendarioAgendado.get(Calendar.HOUR_OF_DAY));
                        tpHora.setCurrentMinute(calendarioAgendado.get(Calendar.MINUTE));
                    }

                    btnDialogoAceptar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Calendar calendario = Calendar.getInstance();
                            int diaSeleccionado = spnDias.getSelectedItemPosition();

                            // The spinner position indexes dates directly, because both lists
                            // share indices.
                            Date fecha = dates.get(diaSeleccionado);
                            calendario.setTime(fecha);
                            int horaSeleccionada = tpHora.getCurrentHour();
                            int minutosSelecciones = tpHora.getCurrentMinute();

                            // Hour and minute are set in the device zone on the chosen date;
                            // seconds and milliseconds are kept from that date.
                            calendario.set(Calendar.HOUR_OF_DAY, horaSeleccionada);
                            calendario.set(Calendar.MINUTE, minutosSelecciones);

                            SQLiteDatabase db = database.getWritableDb();
                            // Deleting before inserting keeps a single row per event, which holds
                            // epoch milliseconds.
                            String queryDelete = "delete from MiAgenda where idevent=" + Integer.toString(evento.IdEvent);
                            db.execSQL(queryDelete);

                            String queryInsert = "insert into MiAgenda (idevent,FechaHora) values (" + Integer.toString(evento.IdEvent) + "," + calendario.getTime().getTime() + ")";
                            db.execSQL(queryInsert);
                            
                            // Begin and end are the same instant. The location is the app's
                            // event-name string, not the conference's Ubicacion.
                            if(chkDialogoAddCalendar.isChecked()){
		                        try{
		                        	// Abrimos el calendario nativo del sistema con los datos cubiertos
		                    	    Intent intent = new Intent(Intent.ACTION_INSERT)
		                    	            .setData(CalendarContract.Events.CONTENT_URI)
		                    	            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendario.getTimeInMillis())
		                    	            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendario.getTimeInMillis()) 
		                    	            .putExtra(CalendarContract.Events.TITLE, evento.Nombre)
		                    	            .putExtra(CalendarContract.Events.EVENT_LOCATION, getString(R.string.evento_nombre));
		                    	    // Handing the filled-in event to the system calendar screen
		                    	    // leaves the final save to the user.
		                    	    startActivity(intent);
		
		                        }
		                        catch(Exception ex){
		                        	// The agenda row is already saved at this point; only the
		                        	// calendar hand-off failed, for example when no app handles
		                        	// the insert.
		                        	Toast.makeText(getActivity(), getString(R.string.error_abrir_google_calendar), Toast.LENGTH_SHORT).show();
		                        }
	                    	}
                            
                            dialogoCita.dismiss();
                            // Re-checks the box, since the click that opened the dialog may have
                            // unchecked it.
                            agendado.setChecked(true);
                        }
                    });

                    btnDialogoEliminar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SQLiteDatabase db = database.getWritableDb();
                            String queryDelete = "delete from MiAgenda where idevent=" + Integer.toString(evento.IdEvent);
                            db.execSQL(queryDelete);
                            // Removes the saved row; the checkbox is unchecked to match.
                            agendado.setChecked(false);
                            dialogoCita.dismiss();
                        }
                    });


                    dialogoCita.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Back or an outside tap flips the box back, undoing the toggle made
                            // by the click that opened the dialog.
                            agendado.setChecked(!agendado.isChecked());
                        }
                    });

                    dialogoCita.show();
                }
            });

        }

        // Logs a select_content event each time onActivityCreated runs, with category
        // "Conferencia", the event name and content type "acceso".
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Conferencia");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, evento.Nombre);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE , "acceso");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


        // Si la conferencia no tiene ponentes asociados, ocultaremos la sección ponentes
        String idEvento = Integer.toString(evento.IdEvent);
        // Contacts linked to this event, leaving out rows with idtipo 4; any remaining row shows
        // the speakers section.
        String where = " where idtipo<>4 and idevento=" + idEvento;
        List<EventosContacto> lista = database.findWhere(EventosContacto.class, where, "");
        if(lista.size()>0){
            speakersLayout.setVisibility(View.VISIBLE);
            PonentesFragment pf = PonentesFragment.porEvento(evento.IdEvent);
            // replace, rather than add, keeps a single speakers fragment in the container when
            // this method runs again.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.fichaConferenciaPonentesContainer, pf)
                    .commit();
        }
        else{
            speakersLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by other fragments, so only this screen's menu shows.
        menu.clear();
        inflater.inflate(R.menu.ficha_conferencia, menu);
        if(title.equals("")){
            title=getString(R.string.opcion_conferencias);
        }
        ((MainActivity) getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(title);

        // The floor-plan item needs both a location and the config flag; the comment and vote
        // items follow the event's own flags.
        if(evento.Ubicacion.equals("") || !Config.TIENE_BOTON_PLANO_CONFERENCIAS){
            menu.findItem(R.id.FichaConferenciaPlano).setVisible(false);
        }
        if(!evento.TieneComentarios){
            menu.findItem(R.id.FichaConferenciaComentario).setVisible(false);
        }
        if(!evento.TieneCuestionario){
            menu.findItem(R.id.FichaConferenciaVotacion).setVisible(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_ficha_conferencia, container, false);


        nameView = (TextView) rootView.findViewById(R.id.lblFichaConferenciaNombre);
        descriptionView = (TextView) rootView.findViewById(R.id.lblFichaConferenciaDescripcion);
        dateView = (TextView) rootView.findViewById(R.id.lblFichaConferenciaFecha);
        scheduleView = (TextView) rootView.findViewById(R.id.lblFichaConferenciaHorario);
        locationView = (TextView) rootView.findViewById(R.id.lblFichaConferenciaUbicacion);
        typeView = (TextView) rootView.findViewById(R.id.lblFichaConferenciaTipo);
        sponsorView = (TextView) rootView.findViewById(R.id.lblFichaConferenciaPatrocinado);
        accessTypeLabel = (TextView) rootView.findViewById(R.id.lblFichaConferenciaTipoAccesoRotulo);
        accessTypeView = (TextView) rootView.findViewById(R.id.lblFichaConferenciaTipoAcceso);

        accessTypeLabel.setVisibility(Config.TIENE_CONFERENCIA_TIPO_PASE? View.VISIBLE : View.GONE);
        accessTypeView.setVisibility(Config.TIENE_CONFERENCIA_TIPO_PASE? View.VISIBLE : View.GONE);

        speakersLayout = (LinearLayout) rootView.findViewById(R.id.llFichaConferenciaPonentes);

        agendaCheckBox = (CheckBox) rootView.findViewById(R.id.chkFichaConferenciaAgendado);
        logoView = (ImageView) rootView.findViewById(R.id.imgConferenciaLogoFicha);

        ratingLayout = (LinearLayout) rootView.findViewById(R.id.llValoracion);
        ratingLabel = (TextView) rootView.findViewById(R.id.lblValoraConferencia);
        ratingBar = (RatingBar) rootView.findViewById(R.id.rtbConferencia);
        sendRatingButton = (Button) rootView.findViewById(R.id.btnEnviaValoracionConferencia);


        imageLoader=new ImageLoader(getActivity());
        if(Config.AGENDA_EXPOSITORES){
            agendaCheckBox.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	Date hoy = new Date();
    	// Same GMT_OFFSET shift as in bindEvent, so both windows below are judged on that clock.
    	hoy = new Date(hoy.getTime()+Config.GMT_OFFSET);
    	
        switch(item.getItemId())
        {
            case R.id.FichaConferenciaComentario:
                // Because the tests are strict, a time equal to either end of the window still
                // counts as open.
                if(evento.ComentariosInicio.after(hoy)||evento.ComentariosFin.before(hoy) ){
                	Toast.makeText(getActivity(), R.string.comentarios_disponibles_hora, Toast.LENGTH_LONG).show();
                }
                else{
                	CommentDialog comentario = new CommentDialog(getActivity(),evento.IdEvent);
                	comentario.setTitle(R.string.envia_comentario);
                	comentario.show();
                }
                // Every branch returns the superclass result rather than true.
                return super.onOptionsItemSelected(item);
            case R.id.FichaConferenciaPlano:
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // The floor plan gets -1 and the location, and is added over the container on the
                // back stack, so Back returns to this screen.
                FloorPlanFragment floorPlan=FloorPlanFragment.newInstance(-1, evento.Ubicacion);
                fm.beginTransaction()                   
                        .add(R.id.container, floorPlan,"planoconferencia")
                        .addToBackStack("planoconferencia" )                        
                        .commit();
                return super.onOptionsItemSelected(item);

            case R.id.FichaConferenciaVotacion:
                if(evento.CuestionarioInicio.after(hoy)||evento.CuestionarioFin.before(hoy) ){
                	Toast.makeText(getActivity(), R.string.votaciones_disponibles_hora, Toast.LENGTH_LONG).show();
                }
                else{
                    // The voting page is the single URLVotacion from Config.app; no event id is
                    // passed to it.
                    WebFragment votacionFragment = WebFragment.newInstance(Config.app.URLVotacion, true, "", getString(R.string.votaciones));
                    votacionFragment.retainOnBack=false;
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.container, votacionFragment, "votacion")
                            .addToBackStack("votacion" )
                            .commit();
                }
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("test", "test");
        // onCreate reads this id to reload the event after the system recreates the screen.
        outState.putInt("idevent", evento.IdEvent);
    }




    /**
     * Sends a rating off the main thread. On success it replaces the locally stored rating for the
     * event, so bindEvent shows it on the next visit.
     */
    class EnviaValoracionTask extends AsyncTask<ValoracionRequest, Integer, ValoracionRequest> {

        private Context context;
        private String registrationKey = "registration_id";

        EnviaValoracionTask(Context context) {
            this.context = context;
        }



        @Override
        protected ValoracionRequest doInBackground(ValoracionRequest... requests) {

            // Recuperar el deviceId
            SharedPreferences settings = this.context.getSharedPreferences("GCM", context.MODE_PRIVATE);
            // An empty id is used when no registration id is stored, and the request is still
            // sent.
            String deviceId = settings.getString(registrationKey, "");

            // The event id, device id and whole-star rating travel as query parameters.
            String url = "http://services.example/ivent/EnviaValoracion/YOUR_API_KEY/?tabla=event&idRegistro=" + requests[0].eventId + "&deviceid=" + deviceId + "&valor="+requests[0].valor;
            String strRespuesta = HttpClient.get(url);
            // The response text is carried back in the same request object to onPostExecute.
            requests[0].response = strRespuesta;
            return requests[0];
        }

        @Override
        protected void onPostExecute(ValoracionRequest result) {

            // Any response starting with "err" counts as a failure; every other response is
            // treated as success.
            if(result.response.startsWith("err")){
                Toast.makeText(this.context, R.string.error_envio, Toast.LENGTH_LONG).show();
            }
            else{
                // The delete-then-insert keeps one stored rating per event, using the outer
                // fragment's database field.
                database.getWritableDatabase().execSQL("delete from valoracionevento  where idevent="+result.eventId);
                database.getWritableDatabase().execSQL("insert into valoracionevento (idevent,valor)  values(" + result.eventId+","+result.valor + ")");
                Toast.makeText(this.context,R.string.envio_correcto, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Carries the event id and value into the task, and the server's response text back out.
     */
    class ValoracionRequest {
        public int eventId;
        public int valor;
        public String response;
    }

}
