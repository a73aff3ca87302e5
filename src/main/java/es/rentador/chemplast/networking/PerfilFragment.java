/*
 * Displays and edits the stored networking profile: name, company, photo, logo, interest text and
 * area of interest. onCreateView binds the views, then onActivityCreated wires listeners, loads
 * the first Perfil row and fills the form through fillProfile. Tapping the photo or logo offers
 * camera or gallery, and onActivityResult places the chosen bitmap and raises hasPhoto or hasLogo.
 * On save, nothing changed just closes the fragment; otherwise a ProfileUpdate goes to
 * SaveProfileTask, which uploads in the background, updates the local profile on success and
 * closes the fragment on the UI thread.
 */
package es.rentador.chemplast.networking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import es.rentador.chemplast.Config;
import es.rentador.chemplast.MainActivity;
import es.rentador.chemplast.R;
import es.rentador.chemplast.HttpClient;
import es.rentador.chemplast.AppUtils;
import es.rentador.chemplast.ModulesActivity;
import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.networking.Perfil;
import es.rentador.chemplast.model.networking.Valores;

import java.util.List;

public class PerfilFragment extends Fragment {

	private ImageView photoView;
	private ImageView logoView;	
	private TextView nameView;
	private TextView companyView;
	private TextView sectorView;
	private TextView changePasswordView;
	private TextView optOutView;
	private EditText interestsEdit;
	private Spinner areasSpinner;
	private Button saveButton;
	private View rootView;
	private ChemplastDatabase database;
	private Perfil profile;
	/**
	 * Spinner index of the profile's stored SubSector, set by fillProfile; stays 0 when the value
	 * is not in the list. Save treats this index, or 0, as the area being unchanged.
	 */
	private int sectorPosition = 0;
	private int selectedPosition = 0;
	/**
	 * Raised only after onActivityResult has placed a new image in the view; the save handler then
	 * reads the bitmap back from that view.
	 */
	boolean hasPhoto = false;
	boolean hasLogo = false;
	/**
	 * Raised by the TextWatcher on any edit of the interests text and reset by fillProfile.
	 */
	boolean interestsChanged = false;
	ImageLoader imageCache;

	/**
	 * File path resolved from the last gallery pick.
	 */
	String imagePath;
	
	/**
	 * Request codes encode target and source: 0 and 1 are camera for photo and logo, and adding 2
	 * gives gallery, so 2 is photo from gallery and 3 is logo from gallery; onActivityResult
	 * relies on this mapping.
	 */
	private void showImageSourceDialog(final int requestCode) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.selecciona_imagen);
		
		alert.setPositiveButton(R.string.desde_camara, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	// No output URI is passed, so the camera returns only a small bitmap in the "data"
		    	// extra.
		    	Intent photoIntent = new Intent("android.media.action.IMAGE_CAPTURE");		        
		    	startActivityForResult(photoIntent, requestCode);
		    }
		});
		
		alert.setNegativeButton(R.string.desde_galeria, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	Intent photoIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 		        
		    	startActivityForResult(photoIntent, requestCode+2);
		    	
		    }
		});
		
		alert.create().show();  
	}
	
	public void fillProfile(Perfil p){
		nameView.setText(p.Nombre);
		companyView.setText(p.Empresa);
		interestsEdit.setText(p.DescripcionIntereses);
		// Reset after setText because the watcher is registered before fillProfile runs, and
		// setText fires it.
		interestsChanged = false;
		if(p.TieneFoto){
			// The URL is built from the profile id and the configured image size; ImageLoader
			// fetches the image into photoView.
			String imagePath = "https://panel.example/APIC/DameFotoUsuario?clave=YOUR_API_KEY&id="+Integer.toString(p.IdPerfil)+"&lado="+Config.SIZE_IMAGENES;
			imageCache.displayImage(imagePath, photoView, true);
		}
		else{
			photoView.setImageResource(R.drawable.ic_foto);
		}
		
		if(p.TieneLogo){
			String imagePath = "https://panel.example/APIC/DameLogoUsuario?clave=YOUR_API_KEY&id="+Integer.toString(p.IdPerfil)+"&lado="+Config.SIZE_IMAGENES;
			imageCache.displayImage(imagePath, logoView, true);		
		}
		else{
			logoView.setImageResource(R.drawable.ic_logo);
		}
		
		sectorView.setText(p.SubSector);
		
		// An empty area lets the user pick one from the spinner; once an area is set it is shown
		// as read-only text.
		if(p.SubSector.trim().equals("")){
			areasSpinner.setVisibility(View.VISIBLE);
			sectorView.setVisibility(View.GONE);
		}
		else{
			areasSpinner.setVisibility(View.GONE);
			sectorView.setVisibility(View.VISIBLE);
		}
		
		String sectorPerfil = p.SubSector;
		// Create an ArrayAdapter using the string array and a default spinner layout	
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(		
				getActivity(), R.array.areas_perfil,
		        android.R.layout.simple_spinner_item);
		if(sectorPerfil!=null){
			// A separate adapter over the same array as the spinner, used only for lookup;
			// getPosition returns -1 when the stored area is not an entry, and sectorPosition then
			// keeps its previous value.
			int spinnerSelection = adapter.getPosition(sectorPerfil);
			areasSpinner.setSelection(spinnerSelection );			
			if(spinnerSelection!=-1) sectorPosition = spinnerSelection;
		}
	}

	@Override 
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		setHasOptionsMenu(true);
		((ModulesActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		imageCache = new ImageLoader(getActivity());		
		database = new ChemplastDatabase(getActivity());
		
	    final FragmentActivity referece = getActivity();
	    
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				selectedPosition = areasSpinner.getSelectedItemPosition();
				// Position 0 counts as no selection. Example: stored area at index 3, spinner
				// still at 3, no text edit and no new image, so the fragment closes with no
				// network call.
				if(!interestsChanged && !hasLogo && !hasPhoto && (selectedPosition==0 || selectedPosition==sectorPosition) ){
					
					AppUtils.hideKeyboard(getActivity());				
					//salir del fragment y deja entrar una nueva opcion					
					getActivity().getSupportFragmentManager().beginTransaction().remove(PerfilFragment.this).commit();															
				}
				else{
					ProfileUpdate update = new ProfileUpdate();
					// The drawable is a BitmapDrawable here because onActivityResult set the image
					// with setImageBitmap.
					if(hasPhoto) update.photo = ((BitmapDrawable)photoView.getDrawable()).getBitmap();					
					if(hasLogo) update.logo = ((BitmapDrawable)logoView.getDrawable()).getBitmap();
					
					selectedPosition = areasSpinner.getSelectedItemPosition();
					// The empty branch leaves subSector and interests null, which SaveProfileTask
					// reads as not sending the interests request.
					if((selectedPosition==0 || selectedPosition==sectorPosition) && !interestsChanged){					
					}
					else{					
						// The spinner index is looked up in
						// Valores.LISTA_VALORES_AREAS_INTERES_ESP, so that list has to follow the
						// order of R.array.areas_perfil. If only the text changed and the spinner
						// is at 0, entry 0 of that list is sent.
						update.subSector =  selectedPosition!=AdapterView.INVALID_POSITION?Valores.LISTA_VALORES_AREAS_INTERES_ESP.get(selectedPosition):"";						
						update.interests= interestsEdit.getText().toString();				
						
					}
					
					// On Honeycomb and later the thread pool runs this task in parallel instead of
					// queuing it behind other AsyncTasks on the default serial executor.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					
						new SaveProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, update);
					} else {
						new SaveProfileTask().execute(update);
					}									
				}
				
			}		
		});
		
		interestsEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				interestsChanged = true;
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
				
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
		});
		

		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Request code 0 targets the photo; the logo listener below uses 1.
				showImageSourceDialog(0);
			}		
		});

		logoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				showImageSourceDialog(1);
			}		
		});

		changePasswordView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{					
					// Opens the page in an external app; the empty catch ignores a failed start,
					// such as no app able to handle the link.
					Intent nextScreen = new Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/af2019/en/Account/ChangePassword"));					
					startActivity(nextScreen);
				}
				catch (Exception ex)
				{   
				}
			}		
		});

		optOutView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try
				{					
					Intent nextScreen = new Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/af2019/en/myprofile/requestoptout"));					
					startActivity(nextScreen);
				}
				catch (Exception ex)
				{   
				}
			}		
		});
		
		// init database
        database = new ChemplastDatabase(getActivity());        
        database.getWritableDb();
        
        // load profile     
		List<Perfil> perfiles = database.findWhere(Perfil.class, "", "");
		// With no stored profile the user is told so, the fragment removes itself and the login
		// screen opens.
		if(perfiles.size()==0){
			Toast.makeText(getActivity(), getString(R.string.error_carga_perfil), Toast.LENGTH_LONG).show();
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();								
			Intent nextScreen = new Intent(getActivity(), LoginActivity.class);					
			startActivity(nextScreen);
		} 
		else{
			// Create an ArrayAdapter using the string array and a default spinner layout	
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(		
					getActivity(), R.array.areas_perfil,
			        android.R.layout.simple_spinner_item);
			
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
	        // The adapter is set before fillProfile so that its setSelection applies to the
	        // spinner's items.
	        areasSpinner.setAdapter(adapter);
			// Kept in a field because SaveProfileTask changes this same object in the background
			// and writes it back.
			profile = perfiles.get(0);
			fillProfile(perfiles.get(0));
			
		
			FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Conferencia");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, Integer.toString(profile.IdPerfil));
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "acceso");		
			firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);	
		}
	}

	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);           
	    
	    Bitmap thumbnail = null;
	    
	    switch(requestCode)
	    {
	        case 0:
	        case 1:
	        	if (resultCode == Activity.RESULT_OK)
	            {
	                Bundle extras = data.getExtras();
	                // Camera results carry only the small bitmap from the "data" extra.
	                thumbnail = (Bitmap) extras.get("data");
	                if(requestCode==0){
	                	photoView.setImageBitmap(thumbnail);
	                	hasPhoto = true;
	                }
	                else{
	                	logoView.setImageBitmap(thumbnail);
	                	hasLogo=true;
	                }
	            }
	            break;
	        case 2:
	        case 3:
	        	if (resultCode == Activity.RESULT_OK && data != null)
	    		{
	    			try 
	    			{
	    				Uri selectedImage = data.getData();
	    		        String[] filePathColumn = { MediaStore.Images.Media.DATA };
	    		 
	    		        // The gallery URI is resolved to a file path through the MediaStore DATA
	    		        // column and the file is decoded. A null cursor, an unreadable file or a
	    		        // null bitmap all end in the error toast, leaving the view and flags
	    		        // unchanged.
	    		        Cursor cursor = getActivity().getContentResolver().query(selectedImage,
	    		        		filePathColumn, null, null, null);
	    		        cursor.moveToFirst();
	    		 
	    		        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	    		        imagePath = cursor.getString(columnIndex);
	    		        cursor.close();
	    		        thumbnail = BitmapFactory.decodeFile(imagePath);
	    		        if(thumbnail == null) throw new IllegalArgumentException("no image at " + imagePath);
	    		        if(requestCode==2){
		                	photoView.setImageBitmap(thumbnail);
		                	hasPhoto = true;
		                }
		                else{
		                	logoView.setImageBitmap(thumbnail);
		                	hasLogo=true;
		                }	    		 
	    			}
	    			catch (Exception ex)
	    			{
	    				Toast.makeText(getActivity(), R.string.error_obteniendo_imagen, Toast.LENGTH_LONG).show();
	    			}	    			
	    		} 
	            break;
	    }       
	 }
	
	@Override 
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {	  	   
	    menu.clear();	    
		  	    
	   	    
	    ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
		((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_perfil));		
		
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(
                R.layout.fragment_perfil, container, false);
        
        
        nameView = (TextView) rootView.findViewById(R.id.lblPerfilNombre);        
        companyView = (TextView) rootView.findViewById(R.id.lblPerfilEmpresa);
        interestsEdit = (EditText) rootView.findViewById(R.id.txtPerfilIntereses);
        sectorView = (TextView) rootView.findViewById(R.id.txtPerfilAreasInteres);
        photoView = (ImageView) rootView.findViewById(R.id.imgPerfilFoto);
        logoView = (ImageView) rootView.findViewById(R.id.imgPerfilLogo);
        saveButton = (Button) rootView.findViewById(R.id.btnPerfilGuardar);
        changePasswordView = (TextView) rootView.findViewById(R.id.lblPerfilModificaPAssword);
        optOutView = (TextView) rootView.findViewById(R.id.lblPerfilDardeBaja);
        areasSpinner = (Spinner) rootView.findViewById(R.id.spPerfilAreasInteres);
        
        return rootView;
    }
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("test", "test");
		
	}
	


	/**
	 * Carries one save request; a null field means that part is not sent. Built in the save
	 * handler and read only at index 0 by SaveProfileTask.
	 */
	class ProfileUpdate{
		public Bitmap photo;
		public Bitmap logo;
		public String subSector;
		public String interests;
	}

	class SaveProfileTask extends AsyncTask<ProfileUpdate, Integer, Boolean> {

		/**
		 * Makes up to three requests in order: photo upload, logo upload, then the interests
		 * update. A reply starting with "err" in any letter case sets error, but the later
		 * requests still run. Returns true if any request failed and false otherwise.
		 */
		protected Boolean saveProfile(ProfileUpdate... updates)
		{   
			boolean error = false;
		    String reply = "";
		    
		    if(updates[0].photo!=null){

		    	String email = Config.email;
				String pass = Config.password;
		    	String url = "https://panel.example/APIC/SubeFotoUsuario?clave=YOUR_API_KEY&user="+Uri.encode(email)+"&password="+Uri.encode(pass);
		    	HttpClient http = new HttpClient();
		    	reply = http.uploadImage(url, updates[0].photo, "imagen");
		    	if(reply.toLowerCase().startsWith("err")) error = true;
		    }
		    
		    if(updates[0].logo!=null){
		    	
		    	String email = Config.email;
				String pass = Config.password;
		    	String url = "https://panel.example/APIC/SubeLogoUsuario?clave=YOUR_API_KEY&user="+Uri.encode(email)+"&password="+Uri.encode(pass);
		    	HttpClient http = new HttpClient();
		    	reply = http.uploadImage(url, updates[0].logo, "imagen");
		    	if(reply.toLowerCase().startsWith("err")) error = true;
		    }
		    
		    // A null area becomes "", which leaves out the subsector parameter and keeps the
		    // stored SubSector below.
		    String subSector = updates[0].subSector == null ? "" : updates[0].subSector;
		    
		    if(updates[0].subSector != null || updates[0].interests !=null){
				String interesesSend = updates[0].interests==null?"":updates[0].interests;
		    	String sectores = subSector;
				String postSectores = "";
				if(!sectores.equals("")){
					// Appended only when an area was chosen. Example: interests "a b" and area "X"
					// give "&intereses=a%20b&subsector=X".
					postSectores = "&subsector="+Uri.encode(sectores);
				}
				
		    	String email = Config.email;
				String pass = Config.password;
			    String url  = "https://panel.example/APIC/ActualizaInteresesPerfil?clave=YOUR_API_KEY&user="+
			    	  	Uri.encode(email)+"&password="+Uri.encode(pass)+"&intereses="+  
			    	 Uri.encode(interesesSend)+postSectores;			    		  
			    
			    reply = HttpClient.get(url);
			    
		    	if(reply.toLowerCase().startsWith("err")) error = true;
		    }
		    
		    // On any error the local profile is not modified.
		    if(error) return error;

		    // The flags only go from false to true, so an existing photo or logo stays marked even
		    // when no new image was sent.
		    if(!profile.TieneFoto)
		    	profile.TieneFoto = updates[0].photo!=null?true:false;
		    
		    if(!profile.TieneLogo)
		    	profile.TieneLogo = updates[0].logo!=null?true:false;
		    
		    // Null interests keep the old text, and SubSector is overwritten only when non-empty.
		    profile.DescripcionIntereses = (updates[0].interests == null)?profile.DescripcionIntereses:updates[0].interests;
		    if(!subSector.equals(""))
		    	profile.SubSector = subSector;
		    
		    // The local row is written from the background thread, after all requests succeeded.
		    database.update(profile);
		    
		    return error;            
		}  
		
			
	 		
		
		

		protected void showResult(Boolean error)	     
		{	    
			// The fragment may be detached by the time the task ends; then no toast is shown and
			// nothing is removed.
			if(getActivity() == null) return;
			if(error){
				Toast.makeText(getActivity(), R.string.error_actualizando, Toast.LENGTH_LONG).show();
			}	  
			else {
							
				AppUtils.hideKeyboard(getActivity());				
				//salir del fragment y deja entrar una nueva opcion					
				getActivity().getSupportFragmentManager().beginTransaction().remove(PerfilFragment.this).commit();
			}
		}

		/**
		 * Network and database work run here, and the result reaches showResult through
		 * onPostExecute on the UI thread.
		 */
		protected Boolean doInBackground(ProfileUpdate... updates)
		{
			return saveProfile(updates);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{	    	
			showResult(result);
		}
	}


}
