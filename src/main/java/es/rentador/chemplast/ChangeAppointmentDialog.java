/*
 * Sends the user's accept or reject decision for one appointment, with optional notes, to the
 * events service and saves the appointment the service returns. A button click checks connectivity
 * and starts ChangeAppointmentTask with true for accept or false for reject. On the UI thread the
 * task captures the credentials from Config and the notes; it sends the request and saves the
 * result in the background. Afterwards it either re-enables the buttons after an error, or
 * dismisses the dialog and reports the choice to the ChangeListener. Config.rentadorCode and
 * Config.email must already be set, as AssociateAccreditationDialog's Accept does.
 */
package es.rentador.chemplast;

import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.Cita;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diálogo para aceptar o rechazar una cita
 */
public class ChangeAppointmentDialog extends Dialog implements View.OnClickListener {

    /**
     * Sent as idcita to choose which appointment changes.
     */
    private int appointmentId;
    private Button acceptButton;
    private Button rejectButton;
    private ProgressBar progressBar;
    private EditText notesField;
    private ChangeListener changeListener;

    private Context context = null;

    public ChangeAppointmentDialog(Context context, int appointmentId) {
        super(context);
        this.context = context;
        this.appointmentId = appointmentId;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Without a network no task starts and only a toast is shown.
            case R.id.btnDialogoCambiaCitaAgendaAceptar:
                if (AppUtils.isNetworkAvailable(this.context)) {
                    new ChangeAppointmentTask().execute(true);
                } else {
                    Toast.makeText(this.context, this.context.getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btnDialogoCambiaCitaAgendaRechazar:
                if (AppUtils.isNetworkAvailable(this.context)) {
                    new ChangeAppointmentTask().execute(false);
                } else {
                    Toast.makeText(this.context, this.context.getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
                }
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cambia_cita_agenda);

        this.acceptButton = (Button) findViewById(R.id.btnDialogoCambiaCitaAgendaAceptar);
        this.rejectButton = (Button) findViewById(R.id.btnDialogoCambiaCitaAgendaRechazar);
        this.progressBar = (ProgressBar) findViewById(R.id.pbDialogoCambiaCitaAgenda);
        this.notesField = (EditText) findViewById(R.id.txtDialogoCambiaCitaNotas);

        this.acceptButton.setOnClickListener(this);
        this.rejectButton.setOnClickListener(this);

        ChemplastDatabase db = new ChemplastDatabase(this.context);
        SQLiteDatabase sqldb = db.getWritableDb();

    }

    class ChangeAppointmentTask extends AsyncTask<Boolean, Void, String> {

        String rentadorCode;
        String email;
        String password = "";
        String notes;

        /**
         * Returns "1" or "0" for the state it sent when the call succeeds. It returns "error" for
         * an empty or error-prefixed response, unparseable JSON or a missing IdCita field.
         */
        protected String sendChange(Boolean... param) {

            String estado = "";
            if (param[0]) {
                estado = "1";
            } else {
                estado = "0";
            }

            String apikey = "YOUR_API_KEY";
            // The notes arrive already encoded from onPreExecute, so they are appended as they
            // are, while the other strings are encoded here.
            String response = HttpClient.get("https://services.events.example/ivent/CambiaCita/" + apikey + "?email=" + Uri.encode(email) + "&xeriacode=" + Uri.encode(rentadorCode) + "&idcita=" + appointmentId + "&estado=" + estado + "&notas=" + notes + "&passext=" + Uri.encode(password));
            if (response.equals("") || response.startsWith("error")) {
                return "error";
            } else {

                ChemplastDatabase db = new ChemplastDatabase(context);
                SQLiteDatabase sqldb = db.getWritableDb();
                JSONObject obj = null;
                try {
                    obj = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return "error";
                }

                // The returned appointment is saved with IdCita as its key field.
                Cita cita = ChemplastDatabase.jsonToObject(Cita.class, obj);
                try {
                    db.save(cita, Cita.class.getField("IdCita"));
                    return estado;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    return "error";
                }

            }
        }

        @Override
        protected String doInBackground(Boolean... param) {
            return sendChange(param);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // Both buttons are disabled so a second request cannot start while one runs; they are
            // re-enabled only on error.
            acceptButton.setEnabled(false);
            rejectButton.setEnabled(false);
            // These are read on the UI thread before the background work starts; they hold the
            // values stored by the accreditation dialog's Accept.
            this.rentadorCode = Config.rentadorCode;
            this.email = Config.email;
            this.password = Config.password;
            this.notes = Uri.encode(notesField.getText().toString());
        }

        @Override
        protected void onPostExecute(String response) {

            progressBar.setVisibility(View.GONE);

            // sendChange returns either "error" or the state string, so "1" maps to true and "0"
            // to false.
            if (response.startsWith("error")) {
                Toast.makeText(context, context.getString(R.string.error_peticion_cita), Toast.LENGTH_LONG).show();
                acceptButton.setEnabled(true);
                rejectButton.setEnabled(true);
            } else {
                Toast.makeText(context, context.getString(R.string.ok_cambio_cita), Toast.LENGTH_LONG).show();
                // The dialog closes before the listener hears the outcome; a reject passes false.
                dismiss();
                changeListener.onChanged(response.equals("1"));
            }

        }

    }

    public interface ChangeListener {
        public void onChanged(Boolean value);
    }

}
