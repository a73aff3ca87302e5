/*
 * Tests of the profile screen with the networking, profile and news options on; the flags are
 * copied and restored as in the other networking tests. Two tests go through the image picker:
 * clicking the image opens a dialog, the dialog's positive button leads to a capture intent, and
 * the test returns a bitmap as the camera result before pressing save. participant reads back what
 * the server holds for one participant by fetching the full participants list with another user's
 * credentials. The last test checks that the news screen lists only the exhibitors and
 * participants that match the logged-in profile.
 */
package es.rentador.chemplast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.networking.Perfil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private final boolean networking = Config.TIENE_NETWORKING;
    private final boolean perfil = Config.TIENE_PERFIL;
    private final boolean novedades = Config.TIENE_NOVEDADES;

    @Before
    public void networkingOn() {
        Config.TIENE_NETWORKING = true;
        Config.TIENE_PERFIL = true;
        Config.TIENE_NOVEDADES = true;
    }

    @After
    public void restore() {
        Config.TIENE_NETWORKING = networking;
        Config.TIENE_PERFIL = perfil;
        Config.TIENE_NOVEDADES = novedades;
        Networking.forgetLogin();
    }

    /** The stand-in's participant row for this id, as another participant gets it. */
    private static JSONObject participant(int id) throws Exception {
        // The list is fetched from the server with other credentials, so the check reads what the
        // server stored rather than the app's local copy.
        JSONArray rows = new JSONArray(HttpClient.get("https://servicespanel.eventos.example/APIC/DameParticipantes"
                + "?clave=x&user=compras@correo.example&password=compra2019"));
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getInt("IdParticipante") == id) {
                return rows.getJSONObject(i);
            }
        }
        // The test fails here instead of a null being returned when the id is absent.
        throw new AssertionError("no participant " + id);
    }

    @Test
    public void savedInterestsAndPhotoReachTheStandIn() throws Exception {
        // The e-mail and password hold characters that a query string must encode.
        MainActivity main = Networking.login("marta.soler+expo@polimeros-levante.example", "expo&2019");
        Networking.choose(main, "Perfil");
        // Networking.shown finds the fragment that is showing under the given tag.
        Fragment perfil = Networking.shown(main, "Perfil");

        // The nanoTime suffix makes the saved interests unique to this run.
        String interests = "Poliamidas y bioplasticos " + System.nanoTime();
        ((EditText) perfil.getView().findViewById(R.id.txtPerfilIntereses)).setText(interests);
        perfil.getView().findViewById(R.id.imgPerfilFoto).performClick();
        // The latest dialog is the one the image click opened; its positive button starts the
        // capture asserted below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FairSteps.idle();
        // The width varies from run to run, so a matching width in the upload shows that the image
        // came from this run; for example, a nanoTime ending in 23 gives a width of 63.
        int width = 40 + (int) (System.nanoTime() % 50);
        Bitmap photo = Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888);
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
        // The bitmap goes in the "data" extra, where an IMAGE_CAPTURE result carries its
        // thumbnail.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        perfil.getView().findViewById(R.id.btnPerfilGuardar).performClick();
        // Saving closes the profile screen once the upload ends, so the test waits until the
        // fragment is no longer added.
        Startup.idleUntil(() -> !perfil.isAdded());

        assertFalse(perfil.isAdded());
        assertEquals(interests, participant(3).getString("Intereses"));
        // The stored photo is read back over HTTP, and its width must match the bitmap that was
        // sent.
        BufferedImage uploaded = ImageIO.read(new URL("https://servicespanel.eventos.example/APIC/DameFotoUsuario?clave=x&id=3"));
        assertEquals(width, uploaded.getWidth());
    }

    @Test
    public void aLogoOnlySaveKeepsTheInterestsAndOutlivesLeavingTheScreen() throws Exception {
        MainActivity main = Networking.login("visitante@correo.example", "visita2019");
        Networking.choose(main, "Perfil");
        Fragment perfil = Networking.shown(main, "Perfil");

        // Only the logo is changed here; the interests field is left untouched.
        perfil.getView().findViewById(R.id.imgPerfilLogo).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FairSteps.idle();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        perfil.getView().findViewById(R.id.btnPerfilGuardar).performClick();
        // Moving to another screen right after saving makes the save task finish after its screen
        // is gone.
        Networking.choose(main, "Expositores");
        ChemplastDatabase db = new ChemplastDatabase(main);
        // TieneLogo becoming true on the stored profile shows that the save task has written the
        // profile.
        Startup.idleUntil(() -> db.findWhere(Perfil.class, "", "").get(0).TieneLogo);
        Thread.sleep(300); // the task posts its result to the screen it left just after storing the profile
        FairSteps.idle();
        // The interests held before the save must survive a save that changed only the logo.
        assertEquals("Compuestos reciclados para envase alimentario.", db.findWhere(Perfil.class, "", "").get(0).DescripcionIntereses);
    }

    @Test
    public void novedadesListsTheExhibitorsAndParticipantsThatMatchTheProfile() {
        MainActivity main = Networking.login("visitante@correo.example", "visita2019");
        Networking.choose(main, "Novedades");
        // Idling lets the news content load before its containers are read.
        FairSteps.idle();

        // visibleTexts skips hidden views, so items that are filtered out by being hidden do not
        // count.
        List<String> exhibitors = Startup.visibleTexts(main.findViewById(R.id.fichaNovedadesExpositoresContainer));
        assertTrue(exhibitors.toString(), exhibitors.contains("Polímeros Levante"));
        assertTrue(exhibitors.toString(), exhibitors.contains("Extrusión Técnica"));
        assertFalse(exhibitors.toString(), exhibitors.contains("Química Mediterránea"));
        List<String> participants = Startup.visibleTexts(main.findViewById(R.id.fichaNovedadesParticipantesContainer));
        assertTrue(participants.toString(), participants.contains("Marta Soler"));
        assertFalse(participants.toString(), participants.contains("Andrés Molina Sanz"));
    }
}
