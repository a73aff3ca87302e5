/*
 * Tests of the rules of ChemplastDatabase.syncAll, run against a local HttpServer, and of
 * HttpClient's reply when a request fails. The handler records each request's raw query in
 * lastQuery and answers with whatever reply holds at that moment; both fields are volatile because
 * the server's thread and the test thread share them. setUp builds two sync configs, notifications
 * keyed on FechaModificacion and sectors with no timestamp column, then opens a fresh database.
 * Each test sets reply, syncs one config and checks the query sent and the rows stored.
 */
package es.rentador.chemplast;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.ChemplastDatabase.SyncConfig;
import es.rentador.chemplast.model.Doc;
import es.rentador.chemplast.model.Notificacion;
import es.rentador.chemplast.model.Sector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules of ChemplastDatabase.syncAll against a small in-test web service, and HttpClient's failure reply. */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

    private HttpServer server;
    /** What the service answers; null answers 404. */
    private volatile String reply;
    /** The query string of the last request ("" when it had none). */
    private volatile String lastQuery;
    private ChemplastDatabase db;
    private SyncConfig notes;
    private SyncConfig sectors;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads back the actual one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String q = exchange.getRequestURI().getRawQuery();
            // A request without a query is recorded as "" so that tests can compare strings.
            lastQuery = q == null ? "" : q;
            byte[] body = reply == null ? new byte[0] : reply.getBytes("UTF-8");
            // A length of -1 tells HttpServer to send no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The second argument names the timestamp column; an empty name means the table has none.
        notes = new SyncConfig(new Notificacion(), "FechaModificacion", url("/DameNotificaciones"), "", true);
        sectors = new SyncConfig(new Sector(), "", url("/DameSectores"), "", true);
        // Clearing the static handle makes the new ChemplastDatabase open this test's fresh app
        // database.
        ChemplastDatabase.database = null;
        db = new ChemplastDatabase(RuntimeEnvironment.getApplication());
        db.prepareDatabase();
        // Opening the writable database here creates the tables before the first sync.
        db.getWritableDb();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void sync(SyncConfig config) {
        db.syncAll(Collections.singletonList(config));
    }

    /**
     * The timestamp uses the /Date(ms)/ form, and mensaje is inserted into the JSON unescaped, so
     * it must not contain quotes.
     */
    private static String nota(int id, String mensaje, long ms) {
        return "{\"IdNotificacion\": " + id + ", \"Mensaje\": \"" + mensaje + "\", \"FechaModificacion\": \"/Date(" + ms + ")/\"}";
    }

    private static String sector(int id, String nombre) {
        // Codigo is "0" followed by the id, so an id of 3 gives "03".
        return "{\"Codigo\": \"0" + id + "\", \"IdPadre\": 0, \"DescripcionEn\": \"" + nombre + "\", \"DescripcionEs\": \"" + nombre
                + "\", \"DescripcionGa\": \"\", \"DescripcionFr\": \"\", \"DescripcionPt\": \"\", \"DescripcionCa\": \"\", \"IdSector\": " + id + "}";
    }

    private List<String> rows(String sql) {
        return db.queryValues(String.class, sql);
    }

    @Test
    public void secondSyncSendsTheNewestLocalTimestampAndAddsOnlyTheNewerRows() {
        reply = "[" + nota(1, "Uno", 1000) + "," + nota(2, "Dos", 2000) + "]";
        sync(notes);
        // With an empty table, the first sync sends f=0.
        assertEquals("f=0", lastQuery);

        // The service answers the rows changed since f: row 2 changed, row 3 is new.
        reply = "[" + nota(2, "Dos bis", 2500) + "," + nota(3, "Tres", 3000) + "]";
        sync(notes);
        // 2000 is the newest FechaModificacion stored after the first sync (1000 and 2000). Row 2
        // is then updated in place rather than duplicated.
        assertEquals("f=2000", lastQuery);
        assertEquals(Arrays.asList("Uno", "Dos bis", "Tres"), rows("select Mensaje from Notificacion order by IdNotificacion"));
    }

    @Test
    public void tableWithNoTimestampColumnIsReplacedWhole() {
        reply = "[" + sector(1, "Uno") + "," + sector(2, "Dos") + "]";
        sync(sectors);
        reply = "[" + sector(3, "Tres") + "]";
        sync(sectors);
        // A table without a timestamp column is requested with no query at all.
        assertEquals("", lastQuery);
        // The whole table is replaced, so only the last reply's row remains.
        assertEquals(Arrays.asList("Tres"), rows("select DescripcionEs from Sector"));
    }

    @Test
    public void replyThatFailsToLoadRollsTheTableBack() {
        reply = "[" + sector(1, "Uno") + "," + sector(2, "Dos") + "]";
        sync(sectors);
        reply = "[" + nota(1, "Uno", 1000) + "]";
        sync(notes);

        // The second row lacks its columns: the delete and the first row are undone.
        reply = "[" + sector(3, "Tres") + ", {\"IdSector\": 4}]";
        // The reply's second row lacks the sector columns, so the load fails.
        sync(sectors);
        assertEquals(Arrays.asList("Uno", "Dos"), rows("select DescripcionEs from Sector order by IdSector"));
        // A non-numeric id makes this load fail as well.
        reply = "[" + nota(2, "Dos", 2000) + ", {\"IdNotificacion\": \"x\"}]";
        sync(notes);
        // Row 2 is not kept, and the existing row 1 survives.
        assertEquals(Arrays.asList("Uno"), rows("select Mensaje from Notificacion"));
    }

    @Test
    public void excludedLastColumnIsLeftOutOfTheLoad() {
        SyncConfig docs = new SyncConfig(new Doc(), "", url("/DameDocs"), "", true);
        // The reply carries no MIMEType key; with that column excluded, the row still loads.
        docs.excludedColumns = Collections.singletonList("MIMEType");
        reply = "[{\"Titulo\": \"Guia\", \"Descripcion\": \"\", \"FechaDoc\": \"/Date(1000)/\", \"UrlLogo\": \"\", \"Url\": \"\"}]";
        sync(docs);
        assertEquals(Arrays.asList("Guia"), rows("select Titulo from Doc"));
    }

    @Test
    public void failedRequestAnswersEmptyAndLeavesTheTable() throws Exception {
        reply = null;
        // A 404 answer comes back as an empty string for both GET and POST.
        assertEquals("", HttpClient.get(url("/DameNada")));
        assertEquals("", HttpClient.post(url("/DameNada"), "[]"));
        int closedPort;
        // Closing the socket frees its port, so a request to that port finds no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("", HttpClient.get("http://127.0.0.1:" + closedPort + "/DameSectores"));

        // A sync that gets no reply keeps the rows it has, even for a table that is replaced whole.
        reply = "[" + sector(1, "Uno") + "]";
        sync(sectors);
        reply = null;
        // The empty reply from the 404 leaves the table as it was, although this table is
        // otherwise replaced whole.
        sync(sectors);
        assertEquals(Arrays.asList("Uno"), rows("select DescripcionEs from Sector"));
    }
}
