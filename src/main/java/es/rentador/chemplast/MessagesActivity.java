/*
 * Reads every Notificacion from the local database, latest FechaModificacion first, and turns each
 * one into one text row. The rows go into a plain ListView that is built in code, with no layout
 * file.
 */
package es.rentador.chemplast;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.Notificacion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The synced notifications, newest first, one row each with its date and text.
 */
public class MessagesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.opcion_mensajes);

        ChemplastDatabase database = new ChemplastDatabase(this);
        database.getWritableDb();
        List<Notificacion> notificaciones = database.findWhere(Notificacion.class, "", " order by FechaModificacion desc ");

        // Uses the device's default time zone and a 24-hour clock, while ConversationsActivity
        // formats in GMT.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        List<String> rows = new ArrayList<String>();
        for (Notificacion notificacion : notificaciones) {
            // The date and the message share one simple_list_item_1 row, split by a newline.
            rows.add(format.format(notificacion.FechaModificacion) + "\n" + notificacion.Mensaje);
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
