/*
 * Shows a code field and a notes field for a cita. On Accept it builds a MatchMakingCheck from the
 * logged-in contact, the cita's destination contact, the code and the notes. It then inserts the
 * check locally, starts MatchMakingSync and hands the check to the listener. A code passed in is
 * shown read-only and stored in Codigo; with an empty one the field is editable and the typed
 * value goes to CodigoManual.
 */
package es.rentador.chemplast.networking;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import es.rentador.chemplast.Config;
import es.rentador.chemplast.R;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.CitaExtendida;
import es.rentador.chemplast.model.networking.MatchMakingCheck;

import java.util.Date;

/**
 * Confirms a cita with the other party's code, scanned or, when the code is empty, typed, and
 * notes. The check is stored with IdCita 0, so that MatchMakingSync uploads it and sets the cita
 * the service answers.
 */
public class CheckCitaDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private CitaExtendida cita;
    private String code;
    private EditText codeField;
    private EditText notesField;
    /**
     * Must be set before either button is tapped, because onClick calls it directly.
     */
    private CheckListener checkListener;

    public CheckCitaDialog(Context context, CitaExtendida cita, String code) {
        super(context);
        this.context = context;
        this.cita = cita;
        this.code = code;
    }

    public void setCheckListener(CheckListener checkListener) {
        this.checkListener = checkListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.confirmar_cita);
        setContentView(R.layout.dialog_check_cita);

        this.codeField = (EditText) findViewById(R.id.txtDialogoCheckCitaCodigo);
        this.notesField = (EditText) findViewById(R.id.txtDialogoCheckCitaNotas);
        this.codeField.setText(code);
        // code must not be null; the field can be edited only when no code came in.
        this.codeField.setEnabled(code.equals(""));
        findViewById(R.id.btnDialogoCheckCitaAceptar).setOnClickListener(this);
        findViewById(R.id.btnDialogoCheckCitaCancelar).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnDialogoCheckCitaAceptar:
                // Trimming means a code of only spaces counts as empty: the required error shows
                // and the dialog stays open.
                String typedCode = codeField.getText().toString().trim();
                if (typedCode.equals("")) {
                    codeField.setError(context.getString(R.string.error_field_required));
                    break;
                }
                MatchMakingCheck check = new MatchMakingCheck();
                check.IdContacto = Config.ID_CONTACTO_LOGIN;
                check.IdContactoCita = cita.IdContactoDestino;
                // The branch follows the constructor's code, not the field. So a passed-in code
                // always lands in Codigo, and only a typed one lands in CodigoManual.
                if (code.equals("")) {
                    check.CodigoManual = typedCode;
                } else {
                    check.Codigo = code;
                }
                check.Fecha = new Date();
                check.Notas = notesField.getText().toString();

                ChemplastDatabase db = new ChemplastDatabase(context);
                db.getWritableDb();
                // Inserted before the sync starts, so that MatchMakingSync can find the row to
                // upload.
                db.insert(check);
                new MatchMakingSync(context, db).execute();

                // The row keeps IdCita 0 until the service answers; the listener shows the check
                // under its cita now.
                check.IdCita = cita.IdCita;
                dismiss();
                checkListener.onCheckAdded(check);
                break;

            case R.id.btnDialogoCheckCitaCancelar:
                dismiss();
                // Cancel stores nothing and only tells the listener.
                checkListener.onCheckCancelled();
                break;
        }
    }

    public interface CheckListener {
        public void onCheckAdded(MatchMakingCheck check);

        public void onCheckCancelled();
    }

}
