package es.rentador.chemplast;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import es.rentador.chemplast.networking.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The user's steps around the networking login, shared by the networking tests. */
class Networking {

    /**
     * Chooses the drawer option with this key, as a tap on its row does, and runs the looper. The
     * activities started before (the first option's) are forgotten.
     */
    static void choose(MainActivity activity, String key) {
        shadowOf(activity).clearNextStartedActivities();
        FairSteps.open(activity, key);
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
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Startup.idleUntilDrawerBuilt(activity);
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

    /** Writes the login that MainActivity restores at start, as an earlier login leaves it. */
    static void savedLogin(String code, int idContacto, String email, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Config.PACKAGE, 0).edit()
                .putString("RentadorCode", code).putInt("IdContacto", idContacto)
                .putString("Email", email).putString("Password", password).commit();
    }

    /** Pages the appointments agenda (Mi agenda with AGENDA_EXPOSITORES) to this event day; returns its list. */
    static ListView agendaDay(MainActivity activity, int day) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pagerAgendaConExpositores);
        pager.setCurrentItem(day);
        FairSteps.idle();
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, day);
        return (ListView) page.getView().findViewById(R.id.lvAgendaExpositores);
    }

    /** The position of the cita with these notes in an agenda list, or -1. */
    static int citaRow(ListView list, String notes) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lblAgendaExpositoresNotas);
            if (row.getText().toString().equals(notes)) {
                return i;
            }
        }
        return -1;
    }
}
