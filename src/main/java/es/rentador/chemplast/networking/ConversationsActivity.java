/*
 * Runs one grouped SQL query that inner-joins participants to their Conversacion rows, so
 * participants without messages are left out, and skips ids found in ConversacionEliminada. For
 * each participant it gets the message count, the latest Creada, and that message's Estado and
 * EnviasTu. A row shows the name, then the company, count and last date. A tap adds a
 * ConversacionFragment over the list and puts it on the back stack, so Back returns here.
 */
package es.rentador.chemplast.networking;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.chemplast.ModulesActivity;
import es.rentador.chemplast.R;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.networking.ParticipanteConversacion;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

/**
 * The participants one has conversations with, newest first, leaving out the removed ones. A tap
 * opens the conversation over the list.
 */
public class ConversationsActivity extends ModulesActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversaciones);
		setTitle(R.string.opcion_conversaciones);

		ChemplastDatabase database = new ChemplastDatabase(this);
		database.getWritableDb();
		// The bare Estado and EnviasTu come from the row holding max(Creada), as SQLite does for
		// a single max().
		final List<ParticipanteConversacion> conversaciones = database.findRaw(
				"select participante.*, conversacion.Estado as UltimoEstado, conversacion.EnviasTu as UltimoEnviasTu,"
				+ " count(*) as NumeroMensajes, max(conversacion.Creada) as UltimaFecha"
				+ " from participante inner join conversacion on conversacion.IdContacto=participante.IdParticipante"
				+ " where participante.IdParticipante not in (select IdContacto from ConversacionEliminada)"
				+ " group by participante.IdParticipante order by UltimaFecha desc",
				ParticipanteConversacion.class);

		// Formats in GMT rather than the device's time zone, unlike MessagesActivity.
		final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		ListView listView = (ListView) findViewById(R.id.lvConversaciones);
		// simple_list_item_2 has text1 and text2. Passing text1 as the field id lets the base
		// getView find a TextView before both texts are overwritten.
		listView.setAdapter(new ArrayAdapter<ParticipanteConversacion>(this, android.R.layout.simple_list_item_2,
				android.R.id.text1, conversaciones) {
			@Override
			public View getView(int pos, View view, ViewGroup parent) {
				view = super.getView(pos, view, parent);
				ParticipanteConversacion conversacion = getItem(pos);
				((TextView) view.findViewById(android.R.id.text1)).setText(conversacion.Nombre);
				((TextView) view.findViewById(android.R.id.text2)).setText(conversacion.Empresa + " · "
						+ conversacion.NumeroMensajes + " · " + df.format(conversacion.UltimaFecha));
				return view;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// add rather than replace keeps the list under the fragment. The tag and the
				// back-stack name are both conversacion.
				getSupportFragmentManager().beginTransaction()
						.add(R.id.containerConversaciones,
								ConversacionFragment.newInstance(conversaciones.get(pos).IdParticipante), "conversacion")
						.addToBackStack("conversacion").commit();
			}
		});
	}
}
