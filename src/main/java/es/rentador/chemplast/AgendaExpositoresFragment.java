/*
 * Shows a list of appointments ("citas") with the exhibitor company for each, read from the local
 * database and filtered either to one day or to one state. Each row is colour-coded by state and
 * can offer accept/reject and add-to-calendar buttons. When Config.TIENE_NETWORKING_CHECK_CITAS is
 * on, the list also shows the check-ins recorded for each appointment. The user taps a row to
 * select it, then records a new check-in from the options menu, by typed code or scanned QR. A
 * check added through CheckCitaDialog is appended both to the tapped row's views and to the
 * per-cita map that getView reads. The lifecycle order matters: onCreateView creates _db and
 * _listView before onActivityCreated queries the database and binds the adapter.
 */
package es.rentador.chemplast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.CitaExtendida;
import es.rentador.chemplast.model.networking.MatchMakingCheck;
import es.rentador.chemplast.networking.CheckCitaDialog;
import es.rentador.chemplast.stubs.ScannerActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Fragment holding the query results, the check-ins grouped by cita, and the current selection
 * that the options menu acts on.
 */
public class AgendaExpositoresFragment extends Fragment 
{
	
	private ChemplastDatabase _db;
	private List<CitaExtendida> _dataSource;
	private ListView _listView;
	
	private ImageLoader _imageLoader;
	/**
	 * Search text; while it is empty, names and notes are shown plain, otherwise matches are
	 * highlighted.
	 */
	private String _filtro="";
	String filterClause="";
	private long _dayStart,_dayEnd;
	private List<MatchMakingCheck> _checks;
	
	/**
	 * Check-ins keyed by IdCita; filled in onActivityCreated, extended by onCheckAdded and read by
	 * getView.
	 */
	private HashMap<Integer,List<MatchMakingCheck>> _checksByCita;
	
	/**
	 * Set by a row tap in check mode and used as the target of the check dialogs; its row's
	 * confirmation views are kept so onCheckAdded can update them directly.
	 */
	private CitaExtendida _selectedCita;
	private LinearLayout _selectedCitaConfirmacionLayout;
	private TextView _selectedCitaConfirmacionTextView; 
	
	
	private boolean _byDay=true;
	/**
	 * Zero means no row blinks; otherwise the row whose IdCita matches gets a blinking time label.
	 */
	private int _highlightCitaId=0;
	/**
	 * Builds the SQL fragment appended to the list query. By day, the epoch milliseconds are
	 * truncated to a whole UTC day. For example, 90,000,000 gives dayStart 86,400,000 and dayEnd
	 * 172,799,000, one second before the next day. Otherwise the filter matches Estado exactly.
	 */
	public static AgendaExpositoresFragment newInstance(Date date,String estado,boolean byDay,int highlightCitaId)
	{
		long dayStart=(date.getTime()/(1000*60*60*24))*(1000*60*60*24);	
		long dayEnd=dayStart+(1000*60*60*24)-1000;
		AgendaExpositoresFragment fragment=new AgendaExpositoresFragment();
        fragment._dayStart=dayStart;
        fragment._dayEnd=dayEnd;
        fragment._byDay=byDay;
        fragment._highlightCitaId=highlightCitaId;
        fragment.filterClause=byDay?" and inicio between  "+dayStart+ " and "+dayEnd+" ":" and Estado='"+estado+"'";
        // Kept in the arguments too, for onCreate.
        Bundle args=new Bundle();
        args.putString("filterClause", fragment.filterClause);
        args.putInt("highlightCitaId", highlightCitaId);
        fragment.setArguments(args);
		return fragment;
	}
	/**
	 * The system recreates the fragment (rotation, process restart) with its arguments alone, so
	 * the filter and the highlighted cita come back from them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// getArguments() is non-null only when the fragment was built through newInstance, which
		// always sets both keys.
		filterClause=getArguments().getString("filterClause");
		_highlightCitaId=getArguments().getInt("highlightCitaId");
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
    	// Without this the options menu, including the check items, would not be built for this
    	// fragment.
    	this.setHasOptionsMenu(true);
    	
    	// The inner join drops citas that have no matching expositor row.
    	String sql="Select cita.*,expositor.NombreComercial as Empresa "
    			+ " from cita inner join expositor on cita.idcuentadestino = expositor.idexpositor  where 1=1 "+this.filterClause+" order by inicio ";
    	
    	if(Config.TIENE_NETWORKING_CHECK_CITAS)
    		sql="select  cita.*, ifnull(expositor.NombreComercial,'') as Empresa  from cita left join expositor on cita.idcuentadestino = expositor.idexpositor  where 1=1 "+this.filterClause+" order by inicio ";
    	
        _dataSource=_db.findRaw(sql,CitaExtendida.class);
        
        _checksByCita=new HashMap<Integer, List<MatchMakingCheck>>();
        if(Config.TIENE_NETWORKING_CHECK_CITAS)
        {	
			_checks=_db.findRaw("select * from MatchMakingCheck where idcita<>0 order by idcita",MatchMakingCheck.class);
	        
			// checks come ordered by cita, so a new list starts whenever the cita id changes
			int prevCitaId=0;
			// This grouping depends on the query's "order by idcita". If checks for an id already
			// seen arrived later, put would replace that id's list and lose the earlier checks.
			for(MatchMakingCheck check:_checks)
			{
				if(check.IdCita!=prevCitaId)
				{
					List<MatchMakingCheck> checksList=new ArrayList<MatchMakingCheck>();
					_checksByCita.put(check.IdCita, checksList);
				}
				
				_checksByCita.get(check.IdCita).add(check);
				prevCitaId=check.IdCita;
				
			}
        }
        
        // Must run after onCreateView, which creates _listView and _db.
        CitaAdapter adapter = new CitaAdapter(getActivity(),R.layout.row_agenda_expositores,_dataSource);
		_listView.setAdapter(adapter);
		
		TextView emptyText=new TextView(getActivity());
	
		emptyText.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		emptyText.setGravity(Gravity.CENTER);
		emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);
		emptyText.setTextColor(getResources().getColor(R.color.Principal));
		emptyText.setText(getString(R.string.noHayDatos));
		emptyText.setVisibility(View.GONE);
		((ViewGroup)_listView.getParent()).addView(emptyText);
		_listView.setEmptyView(emptyText);
		
		
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,long id)
			{
				
				// Without check mode, a tap opens the expositor's detail on top of the container
				// with the drawer locked; onDestroy unlocks it. With check mode, a tap only
				// records the selection.
				if(!Config.TIENE_NETWORKING_CHECK_CITAS)
				{
					((MainActivity)getActivity()).lockDrawer();
					ExpositorViewPagerFragment expositorFrag
						= ExpositorViewPagerFragment.newInstance(getActivity(),_dataSource.get(pos).IdCuentaDestino);
					
					getActivity().getSupportFragmentManager().beginTransaction()
					.add(R.id.container,expositorFrag,"expositor")
					.addToBackStack("expositor")
					.commit();
				}
				else
				{
					_selectedCita=_dataSource.get(pos);
					_selectedCitaConfirmacionLayout=(LinearLayout)view.findViewById(R.id.llAgendaExpositoresConfirmacion);
					_selectedCitaConfirmacionTextView=(TextView)view.findViewById(R.id.lblAgendaExpositoresConfirmacion);
				}
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	      super.onActivityResult(requestCode, resultCode, intent);
	      if (requestCode == Config.SCAN_REQUEST_CODE)
	      {
	        // No intent means no scanned code, so no dialog opens.
	        if (intent != null)
	        {
		        // The code scanned by ScannerActivity is passed to the same dialog that the manual
		        // option opens with an empty code.
		        String code=intent.getStringExtra("codigo");
		        
		        CheckCitaDialog dialog=new CheckCitaDialog(getActivity(), _selectedCita,code);
		        dialog.setCheckListener(_confirmationListener);
		        dialog.show();
	        }
	      }
    }
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clears items left by other fragments so only this screen's actions appear.
		menu.clear();
		if(Config.TIENE_NETWORKING_CHECK_CITAS)
		{
			((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
			((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_mi_agenda));
			inflater.inflate(R.menu.check_citas, menu);
		}
		else
		{
			((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
			((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_agenda));
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		
		View view=inflater.inflate(R.layout.fragment_listado_agenda_expositores,null);
		_listView=(ListView)view.findViewById(R.id.lvAgendaExpositores);
		_imageLoader=new ImageLoader(getActivity());	
		if(Config.TIENE_NETWORKING_CHECK_CITAS)
		{
			// Single choice with a selector keeps the tapped row highlighted as the current
			// selection.
			_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			_listView.setSelector(R.color.FilaSeleccionada);
		}
		
		_db=new ChemplastDatabase(getActivity());
		
		return view;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		((MainActivity)getActivity()).unlockDrawer();
		
	}
	
	@Override
	public void onDestroyView()
	{
		// Hides this fragment's menu items once its view is gone.
		this.setMenuVisibility(false);
		super.onDestroyView();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		Toast toast;
		// Both items pass the same two gates before acting. The event must have started, unless
		// dates are simulated. A cita with Estado 1 must also be selected. Each "break" inside a
		// gate leaves the switch after the toast.
		switch (item.getItemId())
		{
			case R.id.check_citas_introduce_codigo:
			{	
				
				long currentTime=new Date().getTime();
				long inicioChemplast=Config.FECHA_EVENTO.getTime();
				if(currentTime<inicioChemplast&&!Config.SIMULA_FECHAS)
				{	
					toast=Toast.makeText(getActivity(), R.string.opcion_solo_disponible_evento, Toast.LENGTH_LONG);
			
					toast.show();
					break;
				}
			
				// only accepted appointments (Estado 1) can be checked
				if(_selectedCita==null||_selectedCita.Estado!=1)
				{	
				
					toast=Toast.makeText(getActivity(), R.string.seleccione_una_cita_aceptada, Toast.LENGTH_LONG);
			
					toast.show();
					break;
				}
				
				// An empty code means the user types it in the dialog.
				CheckCitaDialog dialog=new CheckCitaDialog(getActivity(), _selectedCita,"");
		        dialog.setCheckListener(_confirmationListener);
		        dialog.show();
		        
			}
			
			break;
			
			case R.id.chek_citas_scan_qr:
			{	
				long currentTime=new Date().getTime();
				long inicioChemplast=Config.FECHA_EVENTO.getTime();
				if(currentTime<inicioChemplast&&!Config.SIMULA_FECHAS)
				{	
					toast=Toast.makeText(getActivity(), R.string.opcion_solo_disponible_evento, Toast.LENGTH_LONG);
			
					toast.show();
					break;
				}
				
				if(_selectedCita==null||_selectedCita.Estado!=1)
				{	
				
					toast=Toast.makeText(getActivity(), R.string.seleccione_una_cita_aceptada, Toast.LENGTH_LONG);
			
					toast.show();
					break;
				}
				// The scan result comes back through onActivityResult under the same request code.
				startActivityForResult(new Intent(getActivity(), ScannerActivity.class), Config.SCAN_REQUEST_CODE);
			}
			
			break;
		}
		
		// Reached for every item, including after a gate fails.
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Binds each CitaExtendida to a recycled row; the list is the fragment's own _dataSource.
	 */
	class CitaAdapter extends ArrayAdapter<CitaExtendida>
	{
		private List<CitaExtendida> _dataSource;
		
		
		
		public CitaAdapter(Context context,int textViewResourceId,List<CitaExtendida> objects )
		{
			super(context,textViewResourceId,objects);
			this._dataSource=objects;
			
		}
		
		
		/**
		 * Looks up each child view once per row view on first use and caches it. The holder is
		 * stored as the row's tag, so recycled rows skip findViewById.
		 */
		class ViewHolder
    	{
    		View _view;
    		
    		TextView _nombreTextView=null;
    		TextView _horarioTextView=null;
    		TextView _notasTextView=null;
    		TextView _notasComunicacionTextView=null;
    		TextView _estadoTextView=null;
    		TextView _confirmacionTextView=null;
    		TextView _lugarTextView=null;
    		
    		LinearLayout _confirmacionLayout=null;
    		LinearLayout _aceptarRechazarLayout=null;
    		Button _aceptarRechazarButton=null;
    		Button _addGoogleCalendarButton=null; 
    		
    		ViewHolder(View view)
    		{
    			this._view=view;
    			
    		}
    		
    		LinearLayout getAceptarRechazarLayout()
    		{
    			if(_aceptarRechazarLayout==null)
    			{
    				_aceptarRechazarLayout=(LinearLayout)_view.findViewById(R.id.llAgendaCitasBotones);
    			}
    			return _aceptarRechazarLayout;
    		}
    		
    		
    		Button getAceptarRechazarButton()
    		{
    			if(_aceptarRechazarButton==null)
    			{
    				_aceptarRechazarButton=(Button)_view.findViewById(R.id.btnCitaAceptarRechazar);
    			}
    			return _aceptarRechazarButton;
    		}
    		
    		
    		Button getAddGoogleCalendarButton()
    		{
    			if(_addGoogleCalendarButton==null)
    			{
    				_addGoogleCalendarButton=(Button)_view.findViewById(R.id.btnCitaAddGoogleCalendar);
    			}
    			return _addGoogleCalendarButton;
    		}
    		TextView getNombreTextView()
    		{
    			if(_nombreTextView==null)
    			{
    				_nombreTextView=(TextView)_view.findViewById(R.id.lblAgendaExpositoresNombreExpositor);
    			}
    			return _nombreTextView;
    		}
    		
    		TextView getLugarTextView()
    		{
    			if(_lugarTextView==null)
    			{
    				_lugarTextView=(TextView)_view.findViewById(R.id.lblAgendaExpositoresLugar);
    			}
    			return _lugarTextView;
    		}
    		
    		
    		
    		TextView getNotasTextView()
    		{
    			if(_notasTextView==null)
    			{
    				_notasTextView=(TextView)_view.findViewById(R.id.lblAgendaExpositoresNotas);
    			}
    			return _notasTextView;
    		}
    		
    		TextView getNotasComunicacionTextView()
    		{
    			if(_notasComunicacionTextView==null)
    			{
    				_notasComunicacionTextView=(TextView)_view.findViewById(R.id.lblAgendaExpositoresNotasComunicacion);
    			}
    			return _notasComunicacionTextView;
    		}
    		
    		
    		
    		TextView getHorarioTextView()
    		{
    			if(_horarioTextView==null)
    			{
    				_horarioTextView=(TextView)_view.findViewById(R.id.lblAgendaExpositoresHorario);
    			}
    			return _horarioTextView;
    		}
    		
    		TextView getEstadoTextView()
    		{
    			if(_estadoTextView==null)
    			{
    				_estadoTextView=(TextView)_view.findViewById(R.id.lblAgendaExpositoresEstado);
    			}
    			return _estadoTextView;
    		}
    		
    		TextView getConfirmacionTextView()
    		{
    			if(_confirmacionTextView==null)
    			{
    				_confirmacionTextView=(TextView)_view.findViewById(R.id.lblAgendaExpositoresConfirmacion);
    			}
    			return _confirmacionTextView;
    		}
    		
    		LinearLayout getConfirmacionLayout()
    		{
    			if(_confirmacionLayout==null)
    			{
    				_confirmacionLayout=(LinearLayout)_view.findViewById(R.id.llAgendaExpositoresConfirmacion);
    			}
    			return _confirmacionLayout;
    		}
    		
    	}
		
		
		
		@Override
		public View getView(int pos,View view,ViewGroup parent)
		{
			boolean par=(pos%2==0);
			
			
			final CitaExtendida cita=_dataSource.get(pos);
			
			ViewHolder holder=null;
			
			if(view==null)
			{
				// A new row gets a holder, and a recycled row reuses the one kept in its tag.
				view=getActivity().getLayoutInflater().inflate(R.layout.row_agenda_expositores,parent,false);
				holder=new ViewHolder(view);
				view.setTag(holder);
				
			}
			else
			{
				holder=(ViewHolder)view.getTag();
			}
			
			String nombreExpositor=cita.Empresa;
			String notas=cita.Notas;
			
			// Times are formatted in GMT, so the stored instants read as they were saved. For
			// example, Inicio 36,000,000 ms shows "10:00" on any device.
			SimpleDateFormat df=new SimpleDateFormat("HH:mm");
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			String horarioStr=df.format(cita.Inicio)+"\n"+df.format(cita.Fin);
			
			
			holder.getHorarioTextView().setText(horarioStr);
			// Because row views are recycled, a non-highlighted row must clear any blink left from
			// an earlier cita.
			if(_highlightCitaId!=0)
			{	
				if(_highlightCitaId==cita.IdCita)
				{	
					Animation anim = new AlphaAnimation(0.0f, 1.0f);
			        anim.setDuration(300); //You can manage the blinking time with this parameter
			        anim.setStartOffset(20);
			        anim.setRepeatMode(Animation.REVERSE);
			        anim.setRepeatCount(Animation.INFINITE);
		           
					holder.getHorarioTextView().startAnimation(anim);
				}
				else
					holder.getHorarioTextView().clearAnimation();
			}
			
			holder.getHorarioTextView().setTextColor(getResources().getColor(R.color.White));
			
			
			
			// Defaults to pending, so any Estado other than 1 or 2 also shows as pending.
			int color=getResources().getColor(R.color.CitaPendiente);
			String estadoStr=getString(R.string.pendiente);
			
			// Estado: 0 pendiente, 1 aceptada, 2 rechazada
			if(cita.Estado==1)
			{	
				color=getResources().getColor(R.color.CitaAceptada);
				estadoStr=getString(R.string.aceptada);
			}
			else if (cita.Estado==2)
			{	
				color=getResources().getColor(R.color.CitaRechazada);
				estadoStr=getString(R.string.rechazada);
				
			}
			
			holder.getLugarTextView().setText(cita.Lugar);
			if(cita.Lugar!=null&&cita.Lugar.equals(""))
				holder.getLugarTextView().setVisibility(View.GONE);
			else
				holder.getLugarTextView().setVisibility(View.VISIBLE);
			
			holder.getEstadoTextView().setText(estadoStr);
				
			holder.getHorarioTextView().setBackgroundColor(color);
			
			final TextView estadoTextView=holder.getEstadoTextView();
			final TextView horarioTextView=holder.getHorarioTextView();
			
			// Drops a listener that may belong to the cita this recycled view showed before. It is
			// set again below only when this cita qualifies.
			holder.getAceptarRechazarButton().setOnClickListener(null);
			
			
			// A rejected cita hides the whole button area; pending and accepted citas keep it.
			if(cita.Estado==1||cita.Estado==0)
				holder.getAceptarRechazarLayout().setVisibility(View.VISIBLE);
			else
				holder.getAceptarRechazarLayout().setVisibility(View.GONE);
			
			if(cita.Estado==1)
			{	
				holder.getAddGoogleCalendarButton().setVisibility(View.VISIBLE);
				holder.getAddGoogleCalendarButton().setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						
						Calendar startTime = Calendar.getInstance();
						Calendar endTime = Calendar.getInstance();
						// Inicio holds the wall time as if it were GMT, so the device offset is
						// subtracted to get the real instant. For example, 10:00 stored on a
						// device at +1h (offset 3,600,000) gives 09:00 UTC, which is 10:00 local
						// in the calendar.
						long t=cita.Inicio.getTime();
						long offsetTimeZone=TimeZone.getDefault().getOffset(cita.Inicio.getTime());
						Date dateStart=new Date(t-offsetTimeZone);
						
						Date dateEnd=new Date(cita.Fin.getTime()-offsetTimeZone);
						startTime.setTime(dateStart);
						endTime.setTime(dateEnd);
				        try
				        {	
							Intent intent = new Intent(Intent.ACTION_INSERT)
					        .setData(CalendarContract.Events.CONTENT_URI)
					        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startTime.getTimeInMillis())
					        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis())
					        .putExtra(CalendarContract.Events.TITLE, getString(R.string.cita_con)+" "+cita.Empresa)
					        .putExtra(CalendarContract.Events.EVENT_LOCATION, getString(R.string.evento_nombre));
				        	startActivity(intent);
				        }
				        catch(Exception e)
				        {
				        	
				        	Toast.makeText(getActivity(), getString(R.string.error_abrir_google_calendar), Toast.LENGTH_SHORT).show();
				        }
					}
				});
			}
			else
				holder.getAddGoogleCalendarButton().setVisibility(View.GONE);
			
			// Only the invited contact, the logged-in one, can accept or reject, and only while
			// the cita is pending.
			if(cita.Estado==0&&cita.IdContactoDestino==Config.ID_CONTACTO_LOGIN)
			{
				
				holder.getAceptarRechazarButton().setVisibility(View.VISIBLE);
				holder.getAceptarRechazarButton().setOnClickListener(new View.OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						ChangeAppointmentDialog dialog=new ChangeAppointmentDialog(getActivity(),cita.IdCita);
						dialog.setTitle(R.string.cita_con_expositor);
						dialog.setChangeListener(new ChangeAppointmentDialog.ChangeListener()
						{
							
							// Updates the captured row views in place and writes the new Estado
							// into the cita object, so later redraws of this row keep it: true
							// becomes 1, false becomes 2.
							@Override
							public void onChanged(Boolean aceptada)
							{
								
								int color=getResources().getColor(R.color.CitaPendiente);
								String estadoStr;
								if(aceptada)
								{	
									color=getResources().getColor(R.color.CitaAceptada);
									estadoStr=getString(R.string.aceptada);
									
								}
								else 
								{
									color=getResources().getColor(R.color.CitaRechazada);
									estadoStr=getString(R.string.rechazada);
									estadoTextView.setText(estadoStr);
									horarioTextView.setBackgroundColor(color);
								}
								estadoTextView.setText(estadoStr);
								horarioTextView.setBackgroundColor(color);
								
								cita.Estado=aceptada?1:2;
								
							}
						});
						dialog.show();
						
						
					}
				});
			}
			else
				holder.getAceptarRechazarButton().setVisibility(View.GONE);
				
			
			
			// wrapMatches surrounds each match with bold blue font tags, which Html.fromHtml turns
			// into styled text.
			if(_filtro.equals(""))
			{
				holder.getNombreTextView().setText(nombreExpositor);
				holder.getNotasTextView().setText(notas);
				
			}
			else
			{
				holder.getNombreTextView().setText(Html.fromHtml(AppUtils.wrapMatches(nombreExpositor,_filtro,"<b><font color='blue'>","</font></b>" )));
				holder.getNotasTextView().setText(Html.fromHtml(AppUtils.wrapMatches(notas,_filtro,"<b><font color='blue'>","</font></b>" )));
			}
			holder.getNotasComunicacionTextView().setText(cita.NotasComunicacion);
			
			// Each check adds a line "dd/MM/yyyy HH:mm->Notas" formatted in GMT. Citas with no
			// checks hide the block, which matters for recycled rows.
			if(_checksByCita.containsKey(cita.IdCita))
			{	
				
				List<MatchMakingCheck> checks=_checksByCita.get(cita.IdCita);
				
				
				String confirmacionStr="";
				for(MatchMakingCheck check:checks)
				{
					SimpleDateFormat df2=new SimpleDateFormat("dd/MM/yyyy HH:mm");
					df2.setTimeZone(TimeZone.getTimeZone("GMT"));
					String fechaStr=df2.format(check.Fecha);
					
					confirmacionStr+=fechaStr+"->"+check.Notas+"\n";
				}
				holder.getConfirmacionTextView().setText(confirmacionStr);
				
				holder.getConfirmacionLayout().setVisibility(View.VISIBLE);
			}
			else
			{
				holder.getConfirmacionLayout().setVisibility(View.GONE);
			}
			
			return view;
			
			
		}
	}
	
	
	
	 
	/**
	 * Shared by both dialogs that onOptionsItemSelected and onActivityResult open.
	 */
	private CheckCitaDialog.CheckListener _confirmationListener=new CheckCitaDialog.CheckListener()
	{
		
		@Override
		public void onCheckAdded(MatchMakingCheck check)
		{
			// Returns early when no row was tapped. In that case the check is not added to the map
			// either.
			if(_selectedCitaConfirmacionLayout==null||_selectedCitaConfirmacionTextView==null)
				return;
			_selectedCitaConfirmacionLayout.setVisibility(View.VISIBLE);
			
			SimpleDateFormat df=new SimpleDateFormat("dd/MM/yyyy");
			// The device zone, as the hours beside it.
			df.setTimeZone(TimeZone.getDefault());
			String confirmacionTextStr=_selectedCitaConfirmacionTextView.getText().toString();
			
			// getHours and getMinutes use the device zone, the same zone as the date part.
			confirmacionTextStr+=df.format(check.Fecha)+" "+String.format("%02d",check.Fecha.getHours())+":"+String.format("%02d",check.Fecha.getMinutes())+"->"+check.Notas+"\n";
			_selectedCitaConfirmacionTextView.setText(confirmacionTextStr);
			
			//Modifica fecha para luego mostrarla en el listado de citas
			
			long offsetTimeZone=TimeZone.getDefault().getOffset(check.Fecha.getTime());
			
			check.Fecha=new Date(check.Fecha.getTime()+offsetTimeZone);
			
			// The first check for a cita creates its list.
			if(!_checksByCita.containsKey(check.IdCita))
				_checksByCita.put(check.IdCita, new ArrayList<MatchMakingCheck>());
			_checksByCita.get(check.IdCita).add(check);
			// The tapped row's view may show another cita after scrolling; redrawing the rows
			// puts each check back under its own cita.
			((CitaAdapter)_listView.getAdapter()).notifyDataSetChanged();
			
		}
		// Cancelling leaves the selection and the list unchanged.
		@Override
		public void onCheckCancelled()
		{
		}
	};

}
