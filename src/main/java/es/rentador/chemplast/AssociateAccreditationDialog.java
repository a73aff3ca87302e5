/*
 * Lets the user link an accreditation by entering an email and a locator code, checks them against
 * the events service in the background and, on success, replaces the locally stored appointments.
 * The Associate button starts AssociateTask, and its onPostExecute stores the returned contact,
 * the code and the normalized email in the dialog's fields and enables Accept. Accept then writes
 * those values to shared preferences and to Config before notifying the AcceptListener, so it must
 * follow a successful association. Cancel only dismisses the dialog and calls the optional
 * CancelListener.
 */
package es.rentador.chemplast;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.Cita;
import es.rentador.chemplast.model.UserContact;

import org.json.JSONException;
import org.json.JSONObject;

public class AssociateAccreditationDialog extends Dialog implements View.OnClickListener {

    private Button associateButton;
    private Button acceptButton;
    private Button cancelButton;
    private TextView urlLabel;
    private EditText emailField;
    private EditText locatorField;
    private ProgressBar progressBar;

    private CancelListener cancelListener;
    private AcceptListener acceptListener;

    /**
     * These are set only by AssociateTask.onPostExecute after a successful response; until then
     * contact and rentadorCode are null and email is empty.
     */
    private UserContact contact;
    private String code;
    private String email = "";
    private String rentadorCode;
    private Context context;

    public AssociateAccreditationDialog(Context context, String code) {
        super(context);
        this.context = context;
        this.code = code;
    }

    protected void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    protected void setAcceptListener(AcceptListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnDialogoAsociaAcreditacionAsociar:
                // These locals shadow the fields of the same name, and the fields stay unchanged
                // until the request succeeds. The email is trimmed but the code is only
                // upper-cased, and if either is empty the click does nothing and shows no message.
                String email = emailField.getText().toString().trim();
                String rentadorCode = locatorField.getText().toString().toUpperCase();
                if (!email.equals("") && !rentadorCode.equals("")) {
                    AssociateTask associateTask = new AssociateTask(context);
                    AssociationRequest request = new AssociationRequest();
                    request.rentadorCode = rentadorCode;
                    request.email = email;
                    associateTask.execute(request);
                }
                break;

            case R.id.btnDialogoAsociaAcreditacionAceptar:
                // Accept is enabled only after a successful association, so contact is set by the
                // time this runs. Each value is written and committed in its own edit.
                SharedPreferences prefs = context.getSharedPreferences(Config.PACKAGE, Context.MODE_PRIVATE);
                prefs.edit().putString("RentadorCode", this.rentadorCode).commit();
                prefs.edit().putInt("IdContacto", this.contact.ContactId).commit();
                prefs.edit().putString("NombreContacto", this.contact.Nombre).commit();
                prefs.edit().putString("Email", this.email).commit();
                prefs.edit().putString("QR", this.contact.QR).commit();
                // ChangeAppointmentDialog's task reads these Config copies to identify the user.
                Config.rentadorCode = this.rentadorCode;
                Config.email = this.email;
                this.acceptListener.onAccept();
                this.dismiss();
                break;

            case R.id.btnDialogoAsociaAcreditacionCancelar:
                // The dialog is dismissed before the listener runs, and the listener may be
                // absent.
                this.dismiss();
                if (this.cancelListener != null) this.cancelListener.onCancel();
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_asocia_acreditacion);

        this.associateButton = (Button) findViewById(R.id.btnDialogoAsociaAcreditacionAsociar);
        this.acceptButton = (Button) findViewById(R.id.btnDialogoAsociaAcreditacionAceptar);
        this.cancelButton = (Button) findViewById(R.id.btnDialogoAsociaAcreditacionCancelar);
        // It stays disabled until AssociateTask succeeds, which keeps the Accept branch from
        // reading a null contact.
        this.acceptButton.setEnabled(false);
        this.urlLabel = (TextView) findViewById(R.id.lblDialogoAsociaAcreditacionURL);
        this.emailField = (EditText) findViewById(R.id.txtDialogoAsociaAcreditacionEmail);
        this.locatorField = (EditText) findViewById(R.id.txtDialogoAsociaAcreditacionLocalizador);
        this.progressBar = (ProgressBar) findViewById(R.id.pbDialogoAsociaAcreditacion);
        this.associateButton.setOnClickListener(this);
        this.acceptButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);

        this.urlLabel.setText(Config.inscripcionURL);
        Linkify.addLinks(this.urlLabel, Linkify.ALL);
    }

    /**
     * Runs the validation and the appointment download off the UI thread, while onPreExecute and
     * onPostExecute show and hide the dialog's progress bar.
     */
    class AssociateTask extends AsyncTask<AssociationRequest, Void, UserContact> {

        private Context context;
        private String registrationKey = "registration_id";
        private AssociationRequest request;

        AssociateTask(Context context) {
            this.context = context;
        }

        @Override
        protected UserContact doInBackground(AssociationRequest... param) {

            String apikey = "YOUR_API_KEY";
            request = param[0];
            SharedPreferences prefs = this.context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
            // The push registration id is read from the GCM preferences; when it is absent, an
            // empty string is sent as pushid.
            String registrationId = prefs.getString(registrationKey, "");
            String response = HttpClient.get("https://services.events.example/ivent/ValidaRentadorCode/" + apikey + "/?email=" + Uri.encode(param[0].email) + "&xeriacode=" + Uri.encode(param[0].rentadorCode) + "&pushid=" + registrationId);
            UserContact contact = null;
            boolean tieneCitas = false;

            ChemplastDatabase db = new ChemplastDatabase(this.context);

            // An empty body, or one that starts with "error", counts as failure: contact stays
            // null and tieneCitas stays false, so nothing is deleted or synced.
            if (!response.equals("") && !response.startsWith("error")) {

                JSONObject obj = null;
                // Invalid JSON, or a missing or non-boolean TieneCitas, makes the task return null
                // and leaves the cita table untouched.
                try {
                    obj = new JSONObject(response);
                    tieneCitas = obj.getBoolean("TieneCitas");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
                contact = ChemplastDatabase.jsonToObject(UserContact.class, obj);
                // Existing appointments are cleared only after the response has parsed, so the
                // sync below starts from an empty table.
                db.getWritableDb().execSQL("delete from cita");

            }

            if (tieneCitas) {
                String strsoloaceptadas = "";
                // When this build flag is set, the list request asks only for accepted
                // appointments.
                if (Config.TIENE_SOLO_CITAS_ACEPTADAS) {
                    strsoloaceptadas = "&soloaceptadas=1";
                }
                // A single Cita sync config points at DameCitas, using the same encoded code and
                // email.
                db.syncAll(java.util.Collections.singletonList(new ChemplastDatabase.SyncConfig(new Cita(),
                        "",
                        "https://services.events.example/ivent/DameCitas/" + apikey + "?xeriacode=" + Uri.encode(param[0].rentadorCode) + "&email=" + Uri.encode(param[0].email) + strsoloaceptadas,
                        "",
                        true)));
            }

            return contact;

        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(UserContact contact) {

            progressBar.setVisibility(View.GONE);

            // The message starts as the error text and switches to the success text only when a
            // contact came back.
            int message = R.string.error_asociando_acreditacion;

            if (contact != null) {

                AssociateAccreditationDialog.this.contact = contact;
                AssociateAccreditationDialog.this.rentadorCode = request.rentadorCode;
                AssociateAccreditationDialog.this.email = request.email.toLowerCase();
                acceptButton.setEnabled(true);
                acceptButton.setBackgroundColor(AssociateAccreditationDialog.this.context.getResources().getColor(R.color.LightGreen));
                message = R.string.asociar_acreditacion_correcta;

            }

            Toast.makeText(this.context, this.context.getString(message), Toast.LENGTH_LONG).show();

        }

    }

    public interface AcceptListener {
        public void onAccept();
    }

    public interface CancelListener {
        public void onCancel();
    }

}
