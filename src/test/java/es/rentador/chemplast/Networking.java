package es.rentador.chemplast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;

import es.rentador.chemplast.networking.LoginActivity;

import org.robolectric.Robolectric;

/** The user's steps around the networking login, shared by the networking tests. */
class Networking {

    /**
     * Chooses the drawer option with this key, as a tap on its row does, and runs the looper. The
     * activities started before (the first option's) are forgotten.
     */
    static void choose(MainActivity activity, String key) {
        shadowOf(activity).clearNextStartedActivities();
        for (MenuOption option : Config.opcionesMenu) {
            if (option.key.equals(key)) {
                activity.selectOption(option);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + key);
    }

    static Fragment shown(MainActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Chooses Participantes while logged out, which opens LoginActivity. */
    static LoginActivity openLogin(MainActivity activity) {
        choose(activity, "Participantes");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Fills the form (with "remember" ticked) and taps the login button. */
    static void submit(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.login_recordar_password)).setChecked(true);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Starts the MainActivity that a finished login opened, and waits for its startup sync. */
    static MainActivity reopen(LoginActivity login) {
        Startup.idleUntil(() -> login.isFinishing());
        Intent intent = shadowOf(login).getNextStartedActivity();
        Config.opcionesMenu.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Startup.idleUntil(() -> !Config.opcionesMenu.isEmpty());
        return activity;
    }

    /** Logs in through the profile form as a user does, and returns the reopened MainActivity. */
    static MainActivity login(String email, String password) {
        LoginActivity login = openLogin(Startup.mainActivity());
        submit(login, email, password);
        return reopen(login);
    }

    /** Forgets the login kept in statics, as a new process would. */
    static void forgetLogin() {
        Config.email = "";
        Config.password = "";
        Config.rentadorCode = "";
        Config.ID_CONTACTO_LOGIN = 0;
        Config.ID_PERFIL_NETWORKING = 0;
        Config.NOMBRE_CONTACTO_LOGIN = "";
        Config.QR_CONTACTO = "";
        Config.roles = "";
        Config.multiRole = false;
    }
}
