/*
 * Shows one exhibitor's full record and lets the user mark it as favourite or visited, and book or
 * request an appointment, saving each choice to the local SQLite database. onCreateView inflates
 * the layout and hides sections according to Config flags. onActivityCreated then reloads the
 * exhibitor if the fragment was rebuilt, wires the three check boxes and calls bindExpositor,
 * which fills the text fields and link handlers. The favourite and visited boxes also copy their
 * state to the optional sync boxes given to newInstance. The appointment box opens one of two
 * flows, chosen by Config.AGENDA_EXPOSITORES: a request dialog, or a local day-and-time picker
 * saved in MiAgenda.
 */
package es.rentador.chemplast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.Expositor;
import es.rentador.chemplast.model.ExpositorExtendido;
import es.rentador.chemplast.networking.LoginActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** 
 * Muestra la información completa de un expositor
 */
public class ExpositorFichaFragment extends Fragment {
	/**
	 * Exhibitor shown by this fragment, set by newInstance or reloaded in onActivityCreated. Every
	 * click handler reads IdExpositor from it, so it must be non-null before any handler runs.
	 */
	private ExpositorExtendido expositor;
	/**
	 * Check box owned by another view, passed to newInstance and kept in step when the favourite
	 * box is tapped. It may be null.
	 */
	private CheckBox favoriteSyncCheck;
	/**
	 * Same role as favoriteSyncCheck, for the visited state.
	 */
	private CheckBox visitedSyncCheck;
	private View rootView;
	private CheckBox favoriteCheck;
	private CheckBox visitedCheck;
	private CheckBox appointmentCheck;
	private ImageView twitterIcon;
	private ImageView facebookIcon;
	private ImageView linkedinIcon;
	
	private TextView nameView ;
	private TextView descriptionView ;
	private TextView addressView;
	private TextView postalCodeView;
	private TextView provinceView;
	private TextView countryView;
	private TextView webView;
	private TextView emailView;
	private TextView phoneView ;
	private TextView pavilionView ;
	private TextView standView ;
	private LinearLayout addressLayout;
	private LinearLayout networksLayout;
	private ImageView logoView;

	/**
	 * Created in onActivityCreated before bindExpositor runs, because bindExpositor uses it to
	 * load the logo.
	 */
	ImageLoader imageLoader;
	/**
	 * Opened in onActivityCreated. Each click handler gets a writable database from it when the
	 * user taps.
	 */
	private ChemplastDatabase database;
	
	
	/**
	 * Constructor que se usa desde Android principalmente para arrancar el fragmento
	 */
	public ExpositorFichaFragment() {
	}
	
	/**
	 * Crea una instancia del fragmento con los datos necesarios para mostrar el expositor
	 */
	public static ExpositorFichaFragment newInstance(Expositor expositor, CheckBox favoriteSync, CheckBox visitedSync) {
		ExpositorFichaFragment f = new ExpositorFichaFragment();
		// The cast fails with ClassCastException unless the caller passes an ExpositorExtendido.
		// These values live only in fields, so a fragment rebuilt through the empty constructor
		// starts with all three null; onActivityCreated then reloads the exhibitor whose id
		// onSaveInstanceState kept.
		f.expositor = (ExpositorExtendido)expositor;
		f.favoriteSyncCheck = favoriteSync;
		f.visitedSyncCheck = visitedSync;
		return f;
	}
	
	
	/**
	 * Needs the views from onCreateView and the imageLoader from onActivityCreated. Stand, Web,
	 * Linkedin, Twitter and Facebook are dereferenced directly, so a null in any of them throws
	 * NullPointerException.
	 */
	public void bindExpositor(final ExpositorExtendido _expositor) {
		favoriteCheck.setChecked(_expositor.EsFavorito);
		visitedCheck.setChecked(_expositor.EsVisitado);
		
		// Mueve la casilla de favorito al final de su contenedor
		LinearLayout parent = (LinearLayout)favoriteCheck.getParent();
		 // addView without an index appends the child, so re-adding the box is what makes it last.
		 // The cast throws if the parent is not a LinearLayout.
		 parent.removeView(favoriteCheck);
	        parent.addView(favoriteCheck);
		
		String descripcion = _expositor.Descripcion;
		// Any language other than "en" keeps the Spanish description.
		if (Config.idioma.equals("en"))
			descripcion = _expositor.DescripcionEn;

		nameView .setText(_expositor.NombreComercial);
		// Html.fromHtml turns tags in the description into styled text instead of showing them
		// literally.
		descriptionView .setText(Html.fromHtml(descripcion));
		addressView .setText(_expositor.Direccion);
		// For example, CodigoPostal "28001" and Poblacion "Madrid" give "28001 Madrid".
		postalCodeView .setText(_expositor.CodigoPostal + " "
				+ _expositor.Poblacion);
		provinceView .setText(_expositor.Provincia);
		countryView .setText(_expositor.Pais);
		pavilionView .setText(getString(R.string.textoPabellon) + " "
				+ _expositor.Pabellon);
		standView .setText(getString(R.string.textoStand) + " "
				+ _expositor.Stand);

		// A stand made only of spaces also hides the label. The pavilion gets no such check.
		if (_expositor.Stand.trim().equals(""))
			standView .setVisibility(View.GONE);

		String web = _expositor.Web;
		final String webUrl = web.toLowerCase().startsWith("http") ? web
				: "http://" + web;
		webView .setText(_expositor.Web);
		webView .setPaintFlags(webView .getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		webView .setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// If starting the viewer throws, for example ActivityNotFoundException when no app
				// handles the URL, the error is swallowed and the tap does nothing.
				try {
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW, Uri.parse(webUrl));
					startActivity(browserIntent);
				} catch (Exception ex) {}
			}
		});

		final String mailUrl = "mailto:" + _expositor.Email;
		emailView .setText(_expositor.Email);
		emailView .setPaintFlags(emailView .getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		emailView .setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// An empty or all-blank Email trims down to exactly "mailto:", so the tap is
				// ignored.
				if (!mailUrl.trim().equals("mailto:")) {
				try {
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW, Uri.parse(mailUrl));
					startActivity(browserIntent);
				} catch (Exception ex) {}
				}
			
			}
		});

		final String phoneUrl = "tel:" + _expositor.Telefono;
		phoneView .setText(_expositor.Telefono);
		phoneView .setPaintFlags(phoneView .getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		phoneView .setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The phone link uses the same rule: a blank Telefono leaves just "tel:" and no
				// dialer is opened.
				if (!phoneUrl.trim().equals("tel:")) {
				try {
					Intent browserIntent = new Intent(
							Intent.ACTION_VIEW, Uri.parse(phoneUrl));
					startActivity(browserIntent);
				} catch (Exception ex) {}
				}
			}
		});
		
		
		// When this flag is off, the icons are left untouched; onCreateView has already hidden
		// networksLayout for the same flag.
		if (Config.MOSTRAS_DATOS_REDES_EXPOSITOR)  {
			if (!_expositor.Linkedin .trim().equals("")) {
				linkedinIcon .setVisibility(View.VISIBLE);
				
				final String linkedinUrl = _expositor.Linkedin .toLowerCase().startsWith("http") ? _expositor.Linkedin : "https://www.linkedin.com/in/"+_expositor.Linkedin;
				linkedinIcon .setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(linkedinUrl));
							startActivity(browserIntent);
						} catch (Exception ex) {}
					}
				});
				
			}
			else
				linkedinIcon .setVisibility(View.GONE);
			
			if (!_expositor.Twitter .trim().equals("")) {
				twitterIcon .setVisibility(View.VISIBLE);
				
				final String twitterUrl = _expositor.Twitter .toLowerCase().startsWith("http") ? _expositor.Twitter : "https://twitter.com/"+_expositor.Twitter;
				twitterIcon .setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(twitterUrl));
							startActivity(browserIntent);
						} catch (Exception ex) {}
					}
				});
				
			} else {
				twitterIcon .setVisibility(View.GONE);
			}
			
			if (!_expositor.Facebook .trim().equals("")) {
				facebookIcon .setVisibility(View.VISIBLE);
				final String facebookUrl = _expositor.Facebook .toLowerCase().startsWith("http") ? _expositor.Facebook : "https://facebook.com/"+_expositor.Facebook;
				facebookIcon .setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Intent browserIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(facebookUrl));
							startActivity(browserIntent);
						} catch (Exception ex) {}
					}
				});
				
			} else {
				facebookIcon .setVisibility(View.GONE);
			}
		}
		
		
		// The logo is requested only when TieneLogo is set, using a URL that ends with the
		// exhibitor's numeric id. Otherwise logoView keeps its layout image.
		if (_expositor.TieneLogo) {
			String urlImage = "http://api.example/ivent/DameLogoExpositor/YOUR_API_KEY/"+Integer.toString(_expositor.IdExpositor);
			imageLoader.displayImage(urlImage, logoView);
		}

		// Mostrar solicitar cita sólo si es de un tipo TiposAgendaExlusivos o no
		// hay tipos exclusivos
		if ((!Config.AGENDA_EXPOSITORES || Config.TIPOS_AGENDA.contains(_expositor.Tipo)) && _expositor.TieneAgenda) {} else {
			// This hides the box after onActivityCreated has set its text and checked state. When
			// TieneAgenda is false, the box is hidden whatever the flags are.
			appointmentCheck.setVisibility(View.GONE);
		}

	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		imageLoader = new ImageLoader(getActivity());
		this.database = new ChemplastDatabase(getActivity());
		if (expositor == null)
			expositor = ExpositorViewPagerFragment.cargaExpositor(getActivity(), savedInstanceState.getInt("idExpositor"));
		// The cast requires the host to be a ModulesActivity.
		if (((ModulesActivity)getActivity()).tabletMode)
			favoriteCheck.setVisibility(View.GONE);
		
		favoriteCheck.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A CheckBox toggles before onClick runs, so isChecked already gives the new
				// state.
				CheckBox check = (CheckBox) v;
				expositor.EsFavorito = check.isChecked();
				
				if(favoriteSyncCheck!=null)
					favoriteSyncCheck.setChecked(check.isChecked());
				
				// Deleting before inserting keeps at most one row per exhibitor, so repeated taps
				// never add duplicates, and unchecking leaves no row.
				SQLiteDatabase db = database.getWritableDb();
				db.execSQL("delete from expositorfavorito where idexpositor="+ Integer.toString(expositor.IdExpositor));
				if (check.isChecked())	
					db.execSQL("insert into expositorfavorito (idexpositor) values ("+ Integer.toString(expositor.IdExpositor)+")");
			}
		});
	
		if (((ModulesActivity)getActivity()).tabletMode)
			visitedCheck.setVisibility(View.GONE);
		
		// Mirrors the favourite handler, using the expositorvisitado table and visitedSyncCheck.
		visitedCheck.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CheckBox check = (CheckBox) v;
				expositor.EsVisitado = check.isChecked();
				
				if(visitedSyncCheck!=null)
					visitedSyncCheck.setChecked(check.isChecked());
				
				SQLiteDatabase db = database.getWritableDb();	
				db.execSQL("delete from expositorvisitado where idexpositor="+ Integer.toString(expositor.IdExpositor));
				if (check.isChecked())
					db.execSQL("insert into expositorvisitado (idexpositor) values ("+ Integer.toString(expositor.IdExpositor)+")");
			
			}
		});
		
		
		
		// Without remote agenda, the box means a local MiAgenda entry and starts checked if any
		// row exists for this exhibitor. Otherwise it starts checked if any cita row targets the
		// exhibitor's id.
		if (!Config.AGENDA_EXPOSITORES) {
			if (!Config.TIENE_AGENDA) 
				appointmentCheck.setVisibility(View.GONE);
			else {
				// Comprobar si ya tiene cita
				appointmentCheck.setText(getString(R.string.añadir_a_mi_agenda));
				if (database.queryValues(Long.class,"select fechahora from Miagenda where idexpositor=" + expositor.IdExpositor).size() > 0) {
					appointmentCheck.setChecked(true);
				} 
			}
		} else {
			// Comprobar si ya tiene cita
			appointmentCheck.setText(getString(R.string.solicitar_cita));
			if (database.queryValues(Long.class, "select 0 from cita where idcuentadestino="+ expositor.IdExpositor).size() > 0) {
				appointmentCheck.setChecked(true);
			}
		}

		
			
		
		// The tap has already flipped the box. Each flow then either confirms by setting it to
		// true or flips it back when its dialog is cancelled.
		appointmentCheck.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				
				final CheckBox appointmentCheck = (CheckBox)v;
				
				// Cita
				if (Config.AGENDA_EXPOSITORES) {
					AppointmentDialog appointmentDialog = null;
					AppointmentDialog.AppointmentListener cl = null;
					
					if (Config.TIENE_NETWORKING) {
						// A networking profile id of 0 counts as not logged in. The user is sent
						// to LoginActivity and no dialog opens.
						if (Config.ID_PERFIL_NETWORKING == 0) {
							Toast.makeText(getActivity(), getString(R.string.need_login), Toast.LENGTH_LONG).show();
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
							return;
						} else {
							appointmentDialog = new AppointmentDialog(getActivity(), expositor.IdExpositor );
							appointmentDialog.setTitle(R.string.cita_con_expositor);
							appointmentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface arg0) {
									// Cancelling undoes the flip caused by the tap.
									appointmentCheck.setChecked(!appointmentCheck.isChecked());
									
								}
							});
							
							cl = new AppointmentDialog.AppointmentListener() {
								
								@Override
								public void onAppointmentCreated() {
									appointmentCheck.setChecked(true);
									
								}
							};
							
							
						}
					} else {
						
						// Without networking, the dialog opens only when both Config.rentadorCode
						// and Config.email are non-blank.
						if (!Config.rentadorCode.trim().equals("") && !Config.email.trim().equals("")) {
							appointmentDialog = new AppointmentDialog(getActivity(), expositor.IdExpositor );
							appointmentDialog.setTitle(R.string.cita_con_expositor);
							appointmentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								
								@Override
								public void onCancel(DialogInterface arg0) {
									appointmentCheck.setChecked(!appointmentCheck.isChecked());
									
								}
							});
							cl = new AppointmentDialog.AppointmentListener() {
								
								@Override
								public void onAppointmentCreated() {
									appointmentCheck.setChecked(true);
									
								}
							};
						} else {
							// No request dialog follows in this branch, so the tap's flip is
							// undone at once.
							appointmentCheck.setChecked(!appointmentCheck.isChecked());
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						    builder.setTitle(getString(R.string.cita_con_expositor));
						    builder.setMessage(R.string.necesita_asociar_Acreditacion);
						    builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
							    	public void onClick(DialogInterface dialog, int which) {
							    		if (AppUtils.isNetworkAvailable(getActivity())) {
							    			// The code saved in shared preferences under
							    			// "RentadorCode", or an empty string if none is
							    			// stored.
							    			String rentadorCode = getActivity().getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE).getString("RentadorCode", "");
							    			AssociateAccreditationDialog associateDialog = new AssociateAccreditationDialog(getActivity(), rentadorCode);
							    			associateDialog.setTitle(getString(R.string.asociar_acreditacion));
							    			associateDialog.setAcceptListener(new AssociateAccreditationDialog.AcceptListener() {
													
													@Override
													public void onAccept() {
														// performClick flips the box again and re-runs this
														// listener. If association has made both Config
														// values non-blank, the appointment dialog opens
														// this time.
														appointmentCheck.performClick();
														
													}
												});
							    			associateDialog.show();
								    	}  else {
											Toast.makeText(getActivity(), getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
								    	}
							    		
							    	}
						    });
						    builder.setNegativeButton(getString(R.string.cancelar), null);
									
						    builder.show();
						    return;
						}
					}
					
					// Only the two branches that built a dialog reach this point; every other
					// branch returns first, so appointmentDialog is non-null here.
					appointmentDialog.setAppointmentListener(cl);
					appointmentDialog.show();
				} else {
					
				
				// Local flow: pick one of the event days and a time, saved as a single MiAgenda
				// row.
				final Dialog dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.dialog_cita);
				dialog.setTitle(getString(R.string.cita_con_expositor));
				final Spinner spinner = (Spinner)dialog.findViewById(R.id.spnDialogoDias);
				final TimePicker timePicker = (TimePicker)dialog.findViewById(R.id.tpDialogoHora);
				final CheckBox addCalendarCheck = (CheckBox)dialog.findViewById(R.id.chkDialogoAddCalendar);
				Button btnAceptar = (Button)dialog.findViewById(R.id.btnDialogoAceptar);
				Button btnEliminar = (Button)dialog.findViewById(R.id.btnDialogoEliminar);
				
				
				// The calendar option is shown only from API 14, the level at which
				// CalendarContract exists.
				if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					addCalendarCheck.setVisibility(View.VISIBLE);
					
				// The spinner position is used as an index into dates, so both lists from AppUtils
				// must have the same order and length.
				List<String> sDates =  AppUtils.formatEventDates("dd MMMM");;
				final List<Date> dates =  AppUtils.getEventDates();
				
				 // This flow requires the host to be a MainActivity.
				 Context themedContext = ((MainActivity)getActivity()).getSupportActionBar().getThemedContext();
				 ArrayAdapter<String> adapter = new ArrayAdapter<String>(themedContext, R.layout.simple_dropdown_item_1line, sDates);
				spinner.setAdapter(adapter);
				
				timePicker.setIs24HourView(true);
				
				// Comprobar si ya tiene cita
				List<Long> result = database.queryValues(Long.class,"select fechahora from Miagenda where idexpositor=" + expositor.IdExpositor);
				// Preselects a stored appointment. The loop keeps the last event day whose day of
				// year matches, and falls back to index 0. For example, 10 March 16:30 against
				// days 9, 10 and 11 March selects index 1 and 16:30.
				if (result.size() > 0) {
					Long ldate = result.get(0);
					
					Calendar cmio = Calendar.getInstance();
					cmio.setTime(new Date(ldate)); 
					int selected = 0;
					for(int i=0; i<dates.size(); i++) {
						Calendar dayCalendar = Calendar.getInstance();
						dayCalendar.setTime(dates.get(i));
						
						if (cmio.get(Calendar.DAY_OF_YEAR)==dayCalendar.get(Calendar.DAY_OF_YEAR))
							selected = i;
					}
					spinner.setSelection(selected);
					timePicker.setCurrentHour(cmio.get(Calendar.HOUR_OF_DAY));
					timePicker.setCurrentMinute(cmio.get(Calendar.MINUTE));
					
				} 
				
				
				btnAceptar.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Guarda la cita en el día y la hora elegidos
						int selecteddate = spinner.getSelectedItemPosition();
						
						// Keeps the chosen day's date and replaces only the hour and minute.
						// Seconds and milliseconds stay as they are in d.
						Date d = dates.get(selecteddate);
						Calendar calendar = Calendar.getInstance();
						calendar.setTime(d);
						calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
						calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
						SQLiteDatabase db = database.getWritableDb();	
						// Delete then insert keeps one appointment per exhibitor. FechaHora is
						// stored in epoch milliseconds, the form read back when the dialog opens.
						db.execSQL("delete from MiAgenda where idexpositor="+ Integer.toString(expositor.IdExpositor));
						db.execSQL("insert into MiAgenda (idexpositor,FechaHora) values ("	+ Integer.toString(expositor.IdExpositor)	+ ","+ calendar.getTime().getTime() + ")");
					
						
						if (addCalendarCheck.isChecked()) {
							try {
								// Begin and end are equal, so the calendar app receives a
								// zero-length event and the user confirms it there.
								Intent intentGCal = new Intent(Intent.ACTION_INSERT)
				                        .setData(CalendarContract.Events.CONTENT_URI)
				                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, calendar.getTimeInMillis())
				                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, calendar.getTimeInMillis())
				                        .putExtra(CalendarContract.Events.TITLE, expositor.NombreComercial)
				                        .putExtra(CalendarContract.Events.EVENT_LOCATION, getString(R.string.evento_nombre));
				        startActivity(intentGCal);
								
							} catch (Exception ex) {
								Toast.makeText(getActivity(), getString(R.string.error_abrir_google_calendar), Toast.LENGTH_SHORT).show();
							}
						
						}
						
						// dismiss does not fire the cancel listener, so the box stays checked.
						dialog.dismiss();
						appointmentCheck.setChecked(true);
					}
				});
				
				btnEliminar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SQLiteDatabase db = database.getWritableDb();	
						// Removes the stored appointment. Dismissing here also skips the cancel
						// listener, so the box stays unchecked.
						db.execSQL("delete from MiAgenda where idexpositor="	+ Integer.toString(expositor.IdExpositor));
						appointmentCheck.setChecked(false);
						dialog.dismiss();
					}
				});
				
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface arg0) {
						// Back or an outside touch cancels the dialog and undoes the tap's flip.
						appointmentCheck.setChecked(!appointmentCheck.isChecked());
						
					}
				});
				
				dialog.show();
				
				}
			}
		});
	
		// Runs after every handler is wired, and may still hide appointmentCheck.
		bindExpositor(expositor);
		
		FirebaseAnalytics mFirebaseAnalytics;
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Expositor");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, expositor.NombreComercial);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "acceso");
        // Logs a SELECT_CONTENT event named after the exhibitor's trade name each time this method
        // runs, including after a rebuild.
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.fragment_ficha_expositor, container, false);
		
		favoriteCheck = (CheckBox)rootView.findViewById(R.id.chkExpositorFichaFavorito);
		visitedCheck = (CheckBox)rootView.findViewById(R.id.chkExpositorFichaVisitado);
		appointmentCheck = (CheckBox)rootView.findViewById(R.id.chkExpositorFichaAgendado);
		
		nameView = (TextView) rootView.findViewById(R.id.lblExpositorNombre);
		descriptionView = (TextView) rootView.findViewById(R.id.lblExpositorDescripcion);
		addressView = (TextView) rootView.findViewById(R.id.lblExpositorDireccion);
		postalCodeView = (TextView) rootView.findViewById(R.id.lblExpositorCodigoPostalLocalidad);
		provinceView = (TextView) rootView.findViewById(R.id.lblExpositorProvincia);
		countryView = (TextView) rootView.findViewById(R.id.lblExpositorPais);
		webView = (TextView) rootView.findViewById(R.id.lblExpositorWeb);
		emailView = (TextView) rootView.findViewById(R.id.lblExpositorEmail);
		phoneView = (TextView) rootView.findViewById(R.id.lblExpositorTelefono);
		pavilionView = (TextView) rootView.findViewById(R.id.lblExpositorPabellon);
		 standView = (TextView) rootView.findViewById(R.id.lblExpositorStand);
		 addressLayout = (LinearLayout) rootView.findViewById(R.id.llFichaExpositorDatosDireccion);
		 networksLayout = (LinearLayout) rootView.findViewById(R.id.llFichaExpositorRedes);
		 
		 addressLayout.setVisibility(Config.MOSTRAS_DATOS_DIRECCION_EXPOSITOR?View.VISIBLE:View.GONE);
		 networksLayout.setVisibility(Config.MOSTRAS_DATOS_REDES_EXPOSITOR?View.VISIBLE:View.GONE);
		 
		 facebookIcon = (ImageView)rootView.findViewById(R.id.ivFichaExpositorFacebook);
		 twitterIcon = (ImageView)rootView.findViewById(R.id.ivFichaExpositorTwitter);
		 linkedinIcon = (ImageView)rootView.findViewById(R.id.ivFichaExpositorLinkedin);
		 
		 // bindExpositor can also hide the stand label but never shows it again, so this flag
		 // always wins.
		 if (!Config.MOSTRAR_STAND) standView.setVisibility(View.GONE);
		 if (!Config.MOSTRAR_PABELLON) pavilionView.setVisibility(View.GONE);
	
		logoView = (ImageView)rootView.findViewById(R.id.imgExpositorLogoFicha);	
			
		return rootView;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString("test", "test");
		// This id is what onActivityCreated reads to reload the exhibitor after a rebuild.
		savedInstanceState.putInt("idExpositor", expositor.IdExpositor);
	}

}
