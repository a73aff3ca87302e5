/*
 * Keeps the participant id from newInstance and, when the view is created, binds a CursorAdapter
 * to a raw query over that participant's Conversacion rows. Send starts SendMessageTask, which
 * calls the messaging service with the stored login. The JSON reply is inserted as a Conversacion
 * row, and the cursor is then replaced with a fresh query, so the new message is shown from the
 * local table.
 */
package es.rentador.chemplast.networking;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.chemplast.Config;
import es.rentador.chemplast.HttpClient;
import es.rentador.chemplast.MainActivity;
import es.rentador.chemplast.R;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.networking.Conversacion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation with one participant: its Conversacion rows by date, one's own on the right,
 * and a field to send a new message.
 */
public class ConversacionFragment extends Fragment {

	/**
	 * Set only by newInstance; it is not put into an arguments Bundle.
	 */
	private int idParticipante;
	private ChemplastDatabase database;
	private CursorAdapter adapter;
	private EditText messageField;
	private Button sendButton;

	public static ConversacionFragment newInstance(int idParticipante) {
		ConversacionFragment fragment = new ConversacionFragment();
		fragment.idParticipante = idParticipante;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_conversacion, container, false);
		messageField = (EditText) view.findViewById(R.id.txtConversacionMensaje);
		sendButton = (Button) view.findViewById(R.id.btnConversacionEnviar);
		database = new ChemplastDatabase(getActivity());

		// CursorAdapter needs an _id column, which is why loadMessages selects _id.
		adapter = new CursorAdapter(getActivity(), loadMessages(), 0) {
			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				TextView text = (TextView) view;
				text.setText(cursor.getString(cursor.getColumnIndex("Mensaje")));
				// EnviasTu is read as an integer: 1 marks one's own message, aligned right, and
				// any other value aligns left.
				boolean enviasTu = cursor.getInt(cursor.getColumnIndex("EnviasTu")) == 1;
				text.setGravity(Gravity.CENTER_VERTICAL | (enviasTu ? Gravity.RIGHT : Gravity.LEFT));
			}
		};
		((ListView) view.findViewById(R.id.lvConversacion)).setAdapter(adapter);

		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until onPostExecute runs, so a second tap can't send the same
				// text while a request is pending.
				sendButton.setEnabled(false);
				new SendMessageTask().execute(messageField.getText().toString());
			}
		});
		return view;
	}

	private Cursor loadMessages() {
		return database.getWritableDb().rawQuery(
				"select _id, Mensaje, EnviasTu from Conversacion where IdContacto=? order by Creada",
				new String[] { Integer.toString(idParticipante) });
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// ParticipantesFragment locks the drawer when it opens the conversation.
		if (getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).unlockDrawer();
	}

	/**
	 * The service answers the stored Conversacion row as JSON, or an error text.
	 */
	class SendMessageTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... param) {
			// The login and the message go as query parameters, each passed through Uri.encode.
			// The participant id is a plain number and needs no encoding.
			return HttpClient.get(Config.WS_NETW_ENVIA_MENSAJE + "&user=" + Uri.encode(Config.email)
					+ "&password=" + Uri.encode(Config.password) + "&idcontacto=" + idParticipante
					+ "&mensaje=" + Uri.encode(param[0]));
		}

		@Override
		protected void onPostExecute(String reply) {
			sendButton.setEnabled(true);
			// A reply that isn't JSON fails to parse. The toast shows and the typed text is kept,
			// so the user can try again.
			try {
				database.insert(ChemplastDatabase.jsonToObject(Conversacion.class, new JSONObject(reply)));
			} catch (JSONException e) {
				Toast.makeText(getActivity(), R.string.error_envio, Toast.LENGTH_LONG).show();
				return;
			}
			messageField.setText("");
			// changeCursor closes the previous cursor, and the new query includes the row just
			// inserted.
			adapter.changeCursor(loadMessages());
		}
	}
}
