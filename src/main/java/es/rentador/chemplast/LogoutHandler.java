/*
 * Logs the user out when a context action is performed. When a contact is logged in
 * (Config.ID_CONTACTO_LOGIN is not 0), it asks for confirmation. It then empties the perfil,
 * conversacion and cita tables, blanks the stored login preferences and the matching Config
 * fields, and ends the process. With no login, it ends the process at once. The context must be an
 * Activity, since both paths cast it in order to finish it.
 */
package es.rentador.chemplast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import es.rentador.chemplast.model.ChemplastDatabase;

public class LogoutHandler implements ContextAction {

	@Override
	public void perform(final Context context) {
		if (Config.ID_CONTACTO_LOGIN !=0){
			AlertDialog.Builder alert = new AlertDialog.Builder(context);

			alert.setTitle(R.string.cerrar_sesion);
			alert.setMessage(R.string.desea_cerrar_sesion);

			// A null listener makes "no" simply close the dialog without changing anything.
			alert.setNegativeButton(R.string.no, null);
			alert.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					

					//Reseteamos base de datos
					ChemplastDatabase dbHelper = new ChemplastDatabase(context);
					dbHelper.getWritableDb();
					dbHelper.getWritableDatabase().execSQL("delete from perfil");
					dbHelper.getWritableDatabase().execSQL("delete from conversacion");
					dbHelper.getWritableDatabase().execSQL("delete from cita");
					
					
					// Reseteamos el código en el Shared Preferences
					SharedPreferences prefs = context.getSharedPreferences( Config.PACKAGE, Context.MODE_PRIVATE);
				    prefs.edit().putString("RentadorCode",  "").commit();
				    prefs.edit().putInt("IdContacto", 0).commit();
				    prefs.edit().putString("NombreContacto", "").commit();
				    prefs.edit().putString("Email", "").commit();
				    prefs.edit().putString("Password", "").commit();
				    prefs.edit().putString("QR", "").commit();
				    
				    Config.ID_CONTACTO_LOGIN=0;
				    Config.email="";
				    Config.password="";
				    Config.rentadorCode = "";

				    //Cerramos la aplicacion
					((Activity)context).finish();
					// Exiting after finish ends the process, so the static Config values cleared
					// above do not carry into the next launch.
					System.exit(0);
					
				}
			});
			
			alert.show();
		}else{
			((Activity)context).finish();
			
			System.exit(0);
		}
	}

}
