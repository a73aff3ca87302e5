/*
 * Tests of the participants list and the chat with networking on. Each test logs in through
 * Networking.login and opens an option by its title with Networking.choose. The helpers row and
 * names read rows through the adapter's getView rather than from the laid-out ListView, so they
 * see the adapter's current, possibly filtered, data without a layout pass. The chat test then
 * follows a sent message into the separate Conversations activity. As in the other networking
 * tests, TIENE_NETWORKING is copied when the instance is built and is written back after each
 * test, and the login is forgotten.
 */
package es.rentador.chemplast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.chemplast.networking.ConversationsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParticipantsTest {

    private final boolean networking = Config.TIENE_NETWORKING;

    @Before
    public void networkingOn() {
        Config.TIENE_NETWORKING = true;
    }

    @After
    public void restore() {
        Config.TIENE_NETWORKING = networking;
        Networking.forgetLogin();
    }

    /**
     * A null convertView makes the adapter inflate a new row on each call, so two calls for one
     * position return two separate views.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The names come back in adapter order, so they reflect any search or favourites filter in
     * force.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.lblParticipanteNombre)).getText().toString());
        }
        return names;
    }

    @Test
    public void listSearchFavouriteAndGoToExhibitor() {
        MainActivity main = Networking.login("visitante@correo.example", "visita2019");
        Networking.choose(main, "Participantes");
        ListView list = (ListView) main.findViewById(R.id.lvParticipantes);
        // Both participants are listed, in the adapter's order, before any search is made.
        assertEquals(Arrays.asList("Andrés Molina Sanz", "Marta Soler"), names(list));

        Menu menu = ((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        MenuItem searchItem = menu.findItem(R.id.participantes_action_search);
        // The search item is expanded first, as a tap would, so that its action view is the live
        // SearchView.
        searchItem.expandActionView();
        SearchView search = (SearchView) searchItem.getActionView();
        // With false the query is not submitted; the list is expected to filter as the text
        // changes.
        search.setQuery("Soler", false);
        assertEquals(Arrays.asList("Marta Soler"), names(list));
        Spanned name = (Spanned) ((TextView) row(list, 0).findViewById(R.id.lblParticipanteNombre)).getText();
        // Exactly one bold span must exist, and it must cover just the matched word.
        StyleSpan[] bold = name.getSpans(0, name.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("Soler", name.subSequence(name.getSpanStart(bold[0]), name.getSpanEnd(bold[0])).toString());

        // The participant is marked as favourite; the query is then cleared so that only the
        // favourites filter below narrows the list.
        row(list, 0).findViewById(R.id.chkParticipanteFavorito).performClick();
        search.setQuery("", false);
        // performIdentifierAction fires the menu item as if the user had chosen it.
        menu.performIdentifierAction(R.id.lisParticipantes_favoritas, 0);
        assertEquals(Arrays.asList("Marta Soler"), names(list));
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.chkParticipanteFavorito)).isChecked());

        row(list, 0).findViewById(R.id.btnParticipanteIRaExpositor).performClick();
        // Running the looper lets the fragment transaction finish before the fragment is looked up
        // by its tag.
        FairSteps.idle();
        Fragment card = Networking.shown(main, "expositor");
        assertTrue(Startup.visibleTexts(card.getView()).toString(),
                Startup.visibleTexts(card.getView()).contains("Polímeros Levante"));
    }

    @Test
    public void chatSendsAMessageThatConversacionesLists() {
        MainActivity main = Networking.login("visitante@correo.example", "visita2019");
        Networking.choose(main, "Participantes");
        ListView list = (ListView) main.findViewById(R.id.lvParticipantes);
        row(list, 0).findViewById(R.id.btnParticipanteIRaConversacion).performClick();
        FairSteps.idle();

        View chat = Networking.shown(main, "conversacion").getView();
        // The nanoTime suffix makes the text unique, so a message left by an earlier run cannot
        // satisfy the checks below.
        String text = "Hola Andres, nos vemos? " + System.nanoTime();
        ((EditText) chat.findViewById(R.id.txtConversacionMensaje)).setText(text);
        View send = chat.findViewById(R.id.btnConversacionEnviar);
        send.performClick();
        // The send button is enabled again once the send has finished, so the test waits for that
        // before reading the list.
        Startup.idleUntil(() -> send.isEnabled());
        ListView messages = (ListView) chat.findViewById(R.id.lvConversacion);
        // In this list each row is itself a TextView, and the last row is the newest message.
        TextView last = (TextView) row(messages, messages.getAdapter().getCount() - 1);
        assertEquals(text, last.getText().toString());
        // The mask keeps only the horizontal part of the gravity; a message the user sent is
        // right-aligned.
        assertEquals(Gravity.RIGHT, last.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // The addressee gets it from the stand-in.
        assertTrue(HttpClient.get("https://servicespanel.eventos.example/APIC/DameConversaciones?clave=x"
                + "&user=compras@correo.example&password=compra2019").contains(text));

        // Conversaciones starts a separate activity, so that activity is built from the intent
        // recorded on the main activity's shadow.
        Networking.choose(main, "Conversaciones");
        ConversationsActivity conversations = Robolectric.buildActivity(ConversationsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView chats = (ListView) conversations.findViewById(R.id.lvConversaciones);
        List<String> listed = new ArrayList<String>();
        for (int i = 0; i < chats.getAdapter().getCount(); i++) {
            listed.add(((TextView) row(chats, i).findViewById(android.R.id.text1)).getText().toString());
        }
        // contains() is used because the order of conversations is not checked.
        assertTrue(listed.toString(), listed.contains("Andrés Molina Sanz"));
    }
}
