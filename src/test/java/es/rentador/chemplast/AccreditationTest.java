/*
 * A Robolectric test of the accreditation flow, run with Config.TIENE_ACREDITACION forced on. It
 * opens the Acreditacion option, tries a code the service rejects and then one it accepts. It then
 * checks the saved preferences and the screen with name, code and QR image. The helper types into
 * the dialog and waits for a toast, so each step's result is read from the toast text.
 */
package es.rentador.chemplast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccreditationTest {

    /**
     * Read once per test instance, before accreditationOn changes it. Config keeps the flag in a
     * static field that other tests share, so restore puts this value back.
     */
    private final boolean accreditation = Config.TIENE_ACREDITACION;

    @Before
    public void accreditationOn() {
        Config.TIENE_ACREDITACION = true;
    }

    @After
    public void restore() {
        Config.TIENE_ACREDITACION = accreditation;
        // Runs after every test, pass or fail, so no login carries into the next one.
        Networking.forgetLogin();
    }

    /** Types the e-mail and code into the dialog, taps "Asociar" and waits for its toast. */
    private static String associate(Dialog dialog, String email, String code) {
        // Resetting first makes the wait below stop at this click's toast rather than an earlier
        // one.
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.txtDialogoAsociaAcreditacionEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.txtDialogoAsociaAcreditacionLocalizador)).setText(code);
        dialog.findViewById(R.id.btnDialogoAsociaAcreditacionAsociar).performClick();
        Startup.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void associatingShowsNameCodeAndQrWhileAWrongCodeShowsTheError() {
        MainActivity main = Startup.mainActivity();
        Networking.choose(main, "Acreditacion");
        Dialog dialog = ShadowDialog.getLatestDialog();
        View accept = dialog.findViewById(R.id.btnDialogoAsociaAcreditacionAceptar);

        assertEquals(main.getString(R.string.error_asociando_acreditacion),
                associate(dialog, "compras@correo.example", "RC-20190009"));
        assertFalse(accept.isEnabled());

        assertEquals(main.getString(R.string.asociar_acreditacion_correcta),
                associate(dialog, "marta.soler+expo@polimeros-levante.example", "RC-20190003"));
        // Accept is tapped only after the second, successful association; FairSteps.idle lets the
        // resulting work finish before the checks.
        accept.performClick();
        FairSteps.idle();

        assertFalse(dialog.isShowing());
        SharedPreferences prefs = main.getSharedPreferences(Config.PACKAGE, 0);
        assertEquals("RC-20190003", prefs.getString("RentadorCode", ""));
        assertEquals("marta.soler+expo@polimeros-levante.example", prefs.getString("Email", ""));
        View screen = Networking.shown(main, "Acreditacion").getView();
        assertEquals("Marta Soler", ((TextView) screen.findViewById(R.id.lblAcreditacionNombre)).getText().toString());
        assertEquals("RC-20190003", ((TextView) screen.findViewById(R.id.lblAcreditacionLocalizador)).getText().toString());
        ImageView qr = (ImageView) screen.findViewById(R.id.imgAcreditacionQR);
        // ImageLoader shows Config.ID_ICONO_NO_IMAGE until the image arrives, so the wait is for a
        // drawable not created from that resource.
        Startup.idleUntil(() -> qr.getDrawable() != null
                && shadowOf(qr.getDrawable()).getCreatedFromResId() != Config.ID_ICONO_NO_IMAGE);
        assertTrue(qr.getDrawable() != null);
        assertNotEquals(Config.ID_ICONO_NO_IMAGE, shadowOf(qr.getDrawable()).getCreatedFromResId());
    }
}
