package es.rentador.chemplast;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.Cita;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Diálogo para pedir una cita a un expositor en un día del evento, a una hora y con unas notas
 */
public class AppointmentDialog extends Dialog {

    private int idExpositor;
    private AppointmentListener appointmentListener;
    private Spinner daySpinner;
    private TimePicker timePicker;
    private EditText notesField;
    private ProgressBar progressBar;
    private Button acceptButton;
    private List<Date> dates;

    public AppointmentDialog(Context context, int idExpositor) {
        super(context);
        this.idExpositor = idExpositor;
    }

    public void setAppointmentListener(AppointmentListener appointmentListener) {
        this.appointmentListener = appointmentListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_appointment);

        daySpinner = (Spinner) findViewById(R.id.spnDialogoDias);
        timePicker = (TimePicker) findViewById(R.id.tpDialogoHora);
        notesField = (EditText) findViewById(R.id.txtDialogoCitaNotas);
        progressBar = (ProgressBar) findViewById(R.id.pbDialogoCita);
        acceptButton = (Button) findViewById(R.id.btnDialogoAceptar);

        // The labels and the dates share indices, so the spinner position indexes dates.
        dates = AppUtils.getEventDates();
        daySpinner.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.simple_dropdown_item_1line, AppUtils.formatEventDates("dd MMMM")));
        timePicker.setIs24HourView(true);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isNetworkAvailable(getContext())) {
                    new AppointmentTask().execute();
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    class AppointmentTask extends AsyncTask<Void, Void, Boolean> {

        String url;

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            acceptButton.setEnabled(false);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dates.get(daySpinner.getSelectedItemPosition()));
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            // Cita times travel as the fair's wall-clock time written as UTC, as the agenda shows them in GMT.
            long wallClock = calendar.getTimeInMillis() + calendar.getTimeZone().getOffset(calendar.getTimeInMillis());
            // A saved password stands in for the accreditation code.
            String credential = Config.password.equals("") ? "&xeriacode=" + Uri.encode(Config.rentadorCode) : "&passext=" + Uri.encode(Config.password);
            url = Config.WS_PIDE_CITA + "?email=" + Uri.encode(Config.email) + credential + "&idexpositor=" + idExpositor
                    + "&fecha=" + wallClock + "&notas=" + Uri.encode(notesField.getText().toString());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String response = HttpClient.get(url);
            if (response.equals("") || response.startsWith("error")) {
                return false;
            }
            try {
                Cita cita = ChemplastDatabase.jsonToObject(Cita.class, new JSONObject(response));
                ChemplastDatabase db = new ChemplastDatabase(getContext());
                db.getWritableDb();
                db.insert(cita);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean created) {
            progressBar.setVisibility(View.GONE);
            if (created) {
                dismiss();
                appointmentListener.onAppointmentCreated();
            } else {
                Toast.makeText(getContext(), getContext().getString(R.string.error_peticion_cita), Toast.LENGTH_LONG).show();
                acceptButton.setEnabled(true);
            }
        }
    }

    public interface AppointmentListener {
        void onAppointmentCreated();
    }
}
