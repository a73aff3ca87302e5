/*
 * Checks the documents screen shown when Config.TIENE_DOCS is on. It covers the list order,
 * search, queuing a DownloadManager request when a row is tapped, and delivery of the completion
 * broadcast to a newly opened list. restore() turns the flag off after each test.
 */
package es.rentador.chemplast;

import static es.rentador.chemplast.FairSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DocsTest {

    @After
    public void restore() {
        Config.TIENE_DOCS = false;
    }

    @Test
    public void docsListNewestFirstSearchAndQueueTheDownload() {
        Config.TIENE_DOCS = true;
        MainActivity activity = Startup.mainActivity();
        ListView list = (ListView) open(activity, "Docs").getView().findViewById(R.id.lvDocs);
        assertEquals(Arrays.asList("Programa de congresos", "Guía del visitante"), names(list));
        search(activity, R.id.docs_action_search, "servicios");
        assertEquals(Arrays.asList("Guía del visitante"), names(list));

        tapRow(list, 0);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // The tap queues exactly one download request.
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = null;
        // Request ids come from the shadow download manager, so the first ten ids are scanned for
        // the queued one.
        for (long id = 0; request == null && id < 10; id++) {
            request = downloads.getRequest(id);
        }
        assertEquals("http://services.eventos.example/pages/guia.html", shadowOf(request).getUri().toString());
        assertEquals("text/html", shadowOf(request).getMimeType().toString());

        // A new list (none of its rows tapped) hears the download's completion, alone.
        open(activity, "Docs");
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).getId());
        assertEquals(1, shadowOf(activity.getApplication()).getReceiversForIntent(done).size());
        // The broadcast carries the queued request's id; idle() lets the registered receiver
        // handle it.
        activity.sendBroadcast(done);
        idle();
    }
}
