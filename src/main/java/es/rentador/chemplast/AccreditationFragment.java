/*
 * Shows the user's accreditation (a contact name, a code and a QR image), all read from the app's
 * private shared preferences. onCreateView binds the three views first, and onActivityCreated then
 * fills them from the stored RentadorCode, NombreContacto and QR values. When no code is stored,
 * it picks one of three paths based on Config flags: it sends the user to LoginActivity, opens
 * AssociateAccreditationDialog to link a code, or shows a toast saying a connection is needed.
 * Both the redirect to login and a cancelled dialog take the fragment off screen through
 * removeSelf.
 */
package es.rentador.chemplast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.chemplast.images.ImageLoader;
import es.rentador.chemplast.networking.LoginActivity;

public class AccreditationFragment extends Fragment {

	ImageLoader imageLoader;
	ImageView qrImage;
	TextView nameText;
	TextView localizerText;
	
	/**
	 * Removes this fragment through the host activity's support fragment manager. It is called
	 * when login is required and when the association dialog is cancelled.
	 */
	void removeSelf(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(this);
		ft.commit();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		 super.onActivityCreated(savedInstanceState);
		 // Opting in makes onCreateOptionsMenu run, which clears the menu and sets this screen's
		 // action bar title.
		 setHasOptionsMenu(true);
		 
		 final SharedPreferences prefs = getActivity().getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE);
		 
		 String rentadorCode = prefs.getString("RentadorCode","");
		 String nombreContacto = prefs.getString("NombreContacto","");

		 // An empty RentadorCode means no accreditation is linked yet. With networking, users without
		 // a networking profile are sent to login, and users with a profile get no prompt. Without
		 // networking, the association dialog is offered only when a connection exists.
		 if(rentadorCode.trim().equals("")) {
				if (Config.TIENE_NETWORKING){
					if(Config.ID_PERFIL_NETWORKING==0){
							Toast.makeText(getActivity(), getString(R.string.need_login), Toast.LENGTH_LONG).show();
							removeSelf();
							startActivity(new Intent(getActivity(), LoginActivity.class));
							return;
					}
				}else{
					if (AppUtils.isNetworkAvailable(getActivity())){
				        AssociateAccreditationDialog dlg = new AssociateAccreditationDialog(getActivity(), rentadorCode);
				        dlg.setTitle(getString(R.string.asociar_acreditacion));
				        // On accept, the preferences are read again instead of using the locals
				        // captured above, because those still hold the values from before the
				        // dialog opened. The views then show whatever is stored at that moment.
				        dlg.setAcceptListener(new AssociateAccreditationDialog.AcceptListener() {
							@Override
							public void onAccept(){
								String rentadorCode = prefs.getString("RentadorCode","");
								String nombreContacto = prefs.getString("NombreContacto",""); 
								nameText.setText(nombreContacto);
								localizerText.setText(rentadorCode);
								new ImageLoader(getActivity()).displayImage(prefs.getString("QR", ""), qrImage);
							}
			        	});
			        	
			        	dlg.setCancelListener(new AssociateAccreditationDialog.CancelListener() {
							@Override
							public void onCancel() {
								removeSelf();
							}
			        	});
			        	dlg.show();
					}else{
						Toast.makeText(getActivity(), getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
					}
				}
		 }
		
		 
		 // This runs on every path that did not return, including while the dialog is still open.
		 // With an empty code, the labels keep their layout text.
		 if (!rentadorCode.equals("")){
			nameText.setText(nombreContacto);
			localizerText.setText(rentadorCode);
		 }
		 
		 //si tenemos el QR en el perfil rellenamos el imageview
		 String qr = prefs.getString("QR", "");
		 if (!qr.equals("")){
			 // The loader is kept in a field only on this path; the accept listener creates its
			 // own.
			 imageLoader = new ImageLoader(getActivity());
			 imageLoader.displayImage(qr, qrImage);
		 }
		 
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Clearing drops items added by the activity or other fragments, so only the standard
	    // navigation mode and this screen's title remain.
	    menu.clear();
	    
	    ((MainActivity)getActivity()).getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	    ((MainActivity)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
	    ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.opcion_acreditacion));
	
	}	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
            
        View v = inflater.inflate(R.layout.fragment_acreditacion, null);
        
        qrImage = (ImageView) v.findViewById(R.id.imgAcreditacionQR);
        qrImage.setOnClickListener(null);
        
        nameText  = (TextView)  v.findViewById(R.id.lblAcreditacionNombre);
        localizerText = (TextView)  v.findViewById(R.id.lblAcreditacionLocalizador);

        return v;
        
    }	
    

}
