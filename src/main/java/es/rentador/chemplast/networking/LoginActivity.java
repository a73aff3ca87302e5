/*
 * Login screen that checks the form and then signs in over HTTP with one of two background tasks,
 * chosen by Config.TIENE_LOGIN_CON_PASSWORD: a profile login or a contact login. Each task fetches
 * and parses the JSON reply off the UI thread and writes local tables. Its onPostExecute then sets
 * Config values and preferences and opens MainActivity, or marks the password as wrong. While a
 * request runs, contactTask or perfilTask is non-null, and attemptLogin refuses to start another
 * until onPostExecute or onCancelled clears it.
 */
package es.rentador.chemplast.networking;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.rentador.chemplast.AppUtils;
import es.rentador.chemplast.Config;
import es.rentador.chemplast.HttpClient;
import es.rentador.chemplast.MainActivity;
import es.rentador.chemplast.R;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.Cita;
import es.rentador.chemplast.model.UserContact;
import es.rentador.chemplast.model.networking.MatchMakingCheck;
import es.rentador.chemplast.model.networking.Perfil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form views and at most one running login task; the tasks are inner classes so they can
 * reset these fields and drive the views.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Set by attemptLogin on the password login path; reset to null in onContactLoaded or
     * onCancelled.
     */
    private ContactLoginTask contactTask = null;
    /**
     * Same role for the profile login path; a non-null value blocks new attempts.
     */
    private PerfilLoginTask perfilTask = null;
    private AutoCompleteTextView emailView;
    private EditText passwordView;
    private CheckBox rememberPassword;
    private View progressView;
    private View formView;
    /**
     * Given a click listener and made visible only when the contact login reports a required
     * version other than "1.0".
     */
    private Button btnLoginoDescargaUltimoApp;
    private TextView lblOlvidoPassword;

    /**
     * Binds views and listeners, and restores stored credentials only when RecordarUsuario is
     * true, which this class writes only after a successful login with the box ticked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        emailView = (AutoCompleteTextView) findViewById(R.id.login_email);


        lblOlvidoPassword = (TextView) findViewById(R.id.lblLoginOlvidoPassword);
        String urlOlvidoPassword = "https://panel.example/event/en/Account/forgotpassword";
        // The label is hidden only when the URL string is empty; with the value above it is shown.
        int visibilidad = (urlOlvidoPassword.equals("")) ? View.GONE : View.VISIBLE;
        lblOlvidoPassword.setVisibility(visibilidad);
        lblOlvidoPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url2Go = "https://panel.example/event/en/Account/forgotpassword";

                // startActivity throws when no app can handle the view intent; the click then does
                // nothing.
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2Go));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    // no browser available: ignored
                }
            }
        });

        rememberPassword = (CheckBox) findViewById(R.id.login_recordar_password);

        passwordView = (EditText) findViewById(R.id.login_password);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the custom login action or on IME_NULL, which a hardware Enter key
                // sends; returning true consumes the event, false leaves other actions to the
                // default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        SharedPreferences prefs = getSharedPreferences(Config.PACKAGE, MODE_PRIVATE);

        // Pre-fills both fields and ticks the box, so a remembered user can log in with one tap.
        if (prefs.getBoolean("RecordarUsuario", false)) {
            String pass = prefs.getString("Password", "");
            String mail = prefs.getString("Email", "");
            passwordView.setText(pass);
            emailView.setText(mail);
            rememberPassword.setChecked(true);
        }

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        btnLoginoDescargaUltimoApp = (Button) findViewById(R.id.btnLoginBtnDescargaUltimaVersion);

        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        // Runs on every attempt, even one refused just below, so unticking the box wipes the
        // stored credentials at once; each edit is committed separately.
        if (!rememberPassword.isChecked()) {
            SharedPreferences prefs = getSharedPreferences(Config.PACKAGE, MODE_PRIVATE);

            prefs.edit().putBoolean("RecordarUsuario", false).commit();
            prefs.edit().putString("Email", "").commit();
            prefs.edit().putString("Password", "").commit();
        }

        // Only one login request runs at a time; a second tap while a task is active is ignored.
        if (perfilTask != null) {
            return;
        }
        if (contactTask != null) {
            return;
        }


        // Reset errors.
        emailView.setError(null);
        passwordView.setError(null);

        String email = emailView.getText().toString();
        String password = passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // An empty password passes this check; a non-empty one needs more than four characters, so
        // "abcd" fails and "abcde" passes.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordView.setError(getString(R.string.error_invalid_password));
            focusView = passwordView;
            cancel = true;
        }

        // Email is checked after the password, so when both are bad focusView ends on the email
        // field.
        if (TextUtils.isEmpty(email)) {
            emailView.setError(getString(R.string.error_field_required));
            focusView = emailView;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailView.setError(getString(R.string.error_invalid_email));
            focusView = emailView;
            cancel = true;
        }

        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {
            focusView.requestFocus();
        } else {


            // Without a network no task starts, and the progress view stays hidden.
            if (AppUtils.isNetworkAvailable(this)) {
                showProgress(true);
                // True selects the contact endpoint with its TieneCitas syncs; false selects the
                // profile endpoint.
                if (Config.TIENE_LOGIN_CON_PASSWORD) {
                    contactTask = new ContactLoginTask(this, email, password);
                    // The array's runtime type must be Void[], since doInBackground casts its
                    // Object[] argument back to Void[].
                    contactTask.execute(new Void[0]);
                } else {
                    perfilTask = new PerfilLoginTask(this, email, password);
                    perfilTask.execute(new Void[]{null});
                }
            } else {
                Toast.makeText(this, getString(R.string.internet_requerido), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only checks for an '@', so "a@b" passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        return password.length() > 4;
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // From API 13 both views fade over the short animation time; visibility is set before the
        // fade and again in onAnimationEnd, so the final state still holds after the fade ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);

                }
            });
        } else {
            // Older APIs swap visibility directly, with no animation.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Profile login: doInBackground calls requestPerfil off the UI thread, and onPostExecute hands
     * its Perfil, or null on any failure, to onPerfilLoaded.
     */
    public class PerfilLoginTask extends AsyncTask {


        private final String email;
        private final String password;
        private Context context;
        private String registrationIdKey = "registration_id";

        PerfilLoginTask(Context context, String email, String password) {
            this.email = email;
            this.password = password;
            this.context = context;
        }

        /**
         * Returns null when the reply is empty, starts with "error" or is not valid JSON;
         * otherwise it returns the parsed Perfil, which is also stored as the only row of the
         * perfil table.
         */
        protected Perfil requestPerfil(Void... params) {

            SharedPreferences prefs = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
            // An empty push id is sent when none has been stored under registration_id.
            String registrationId = prefs.getString(registrationIdKey, "");

            // Email and password are URL-encoded, so a '+' in an address reaches the server as %2B
            // rather than a space.
            final String URL = "https://panel.example/APIC/login?clave=YOUR_ACCESS_KEY" +
                    "&user=" + Uri.encode(email) + "&password=" + Uri.encode(password)
                    + "&pushid=" + registrationId + "&tipo=Android";
            String result = HttpClient.get(URL);

            final ChemplastDatabase db = new ChemplastDatabase(context);

            Perfil perfil = null;

            if (!result.equals("") && !result.startsWith("error")) {
                JSONObject responseMain = null;
                try {
                    responseMain = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                perfil = ChemplastDatabase.jsonToObject(Perfil.class, responseMain);

                try {
                    // Clearing the table first leaves at most one profile row after save.
                    db.getWritableDb().execSQL("delete from perfil");
                    // getField throws only if Perfil lacks a public IdPerfil, which it declares.
                    db.save(perfil, Perfil.class.getField("IdPerfil"));
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                }
            }

            return perfil;


        }

        /**
         * Runs on the UI thread; clearing perfilTask first allows a retry after either outcome.
         */
        protected void onPerfilLoaded(Perfil perfil) {
            perfilTask = null;
            showProgress(false);
            if (perfil != null) {
                Config.roles = perfil.Roles;
                Config.ID_PERFIL_NETWORKING = perfil.IdPerfil;
                Config.ID_CONTACTO_LOGIN = perfil.IdUsuario;
                // es un login correcto
                for (ImageView v : Config.NETWORKING_LOCKS) {
                    v.setVisibility(View.GONE);
                }

                // Roles holds '|'-separated names: "A|B" splits into two, so multiRole is true;
                // "A" gives one and false.
                if (perfil.Roles.split("\\|").length > 1) {
                    Config.multiRole = true;
                } else {
                    Config.multiRole = false;
                }

                if (!Config.email.toLowerCase().trim().equals(email.toLowerCase().trim())) {
                    // Se ha cambiado de usuario. Hay que borrar las conversaciones y los participantes!
                    ChemplastDatabase db = new ChemplastDatabase(context);
                    SQLiteDatabase writableDatabase = db.getWritableDb();

                    // Participants are removed only when multi-role networking is configured;
                    // conversations are removed in every user change.
                    if (Config.TIENE_NETWORKING_MULTIROLE) {
                        // Hay que borrar también los participantes almacenados localmente
                        writableDatabase.execSQL("delete from participante");
                    }
                    writableDatabase.execSQL("delete from conversacion");

                }

                // These keys are written on every successful profile login, so Email is kept in
                // preferences even when the box is unticked.
                SharedPreferences prefs = context.getSharedPreferences(Config.PACKAGE, MODE_PRIVATE);
                prefs.edit().putString("RentadorCode", perfil.RentadorCode).commit();
                prefs.edit().putInt("IdContacto", perfil.IdUsuario).commit();
                prefs.edit().putString("NombreContacto", perfil.Nombre).commit();
                prefs.edit().putString("Email", email).commit();
                prefs.edit().putString("QR", perfil.QR).commit();

                // Only with the box ticked are the password and RecordarUsuario stored, which
                // onCreate reads to pre-fill the form.
                if (rememberPassword.isChecked()) {
                    prefs.edit().putBoolean("RecordarUsuario", true).commit();
                    prefs.edit().putString("Email", email).commit();
                    prefs.edit().putString("Password", password).commit();
                }

                // Updating Config.email after the comparison above makes it the reference for the
                // next login.
                Config.email = email;
                Config.password = password;

                Config.actualizaEntidadesConLogin(context);

                // Finishing before starting MainActivity takes the login screen off the back
                // stack.
                finish();
                Intent i = new Intent(LoginActivity.this, MainActivity.class);

                startActivity(i);
            } else {
                // A null profile covers network, server and parse failures alike, all shown as a
                // wrong password.
                passwordView.setError(getString(R.string.error_incorrect_password));
                passwordView.requestFocus();
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return requestPerfil((Void[]) objects);
        }

        @Override
        protected void onCancelled() {
            perfilTask = null;
            showProgress(false);
        }

        @Override
        protected void onPostExecute(Object o) {
            onPerfilLoaded((Perfil) o);
        }
    }

    /**
     * Password-based contact login with the same threading as PerfilLoginTask; it also syncs Cita
     * and MatchMakingCheck rows when the reply reports TieneCitas.
     */
    public class ContactLoginTask extends AsyncTask {
        private Context context;
        private final String email;
        private final String password;
        private String registrationIdKey = "registration_id";

        ContactLoginTask(Context context, String email, String password) {
            this.email = email;
            this.password = password;
            this.context = context;
        }

        /**
         * Returns null for a reply that is empty, starts with "error", is not JSON or lacks a
         * boolean TieneCitas; otherwise it returns the parsed UserContact.
         */
        protected UserContact requestContact(Void... params) {

            SharedPreferences prefs = context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
            // Here the push id is URL-encoded before it goes into the query string.
            String registrationId = Uri.encode(prefs.getString(registrationIdKey, ""));

            final String URL = "https://api.example/ivent/ValidaRentadorCode/YOUR_ACCESS_KEY/" +
                    "?email=" + Uri.encode(email) + "&passext=" + Uri.encode(password) + "&pushid=" + registrationId;
            String result = HttpClient.get(URL);

            final ChemplastDatabase db = new ChemplastDatabase(context);

            UserContact contact = null;
            boolean tieneCitas = false;

            if (!result.equals("") && !result.startsWith("error")) {
                JSONObject responseMain = null;

                try {
                    responseMain = new JSONObject(result);
                    // getBoolean throws when TieneCitas is missing or not a boolean, and that case
                    // also ends as a failed login.
                    tieneCitas = responseMain.getBoolean("TieneCitas");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                contact = ChemplastDatabase.jsonToObject(UserContact.class, responseMain);
                // Every accepted reply wipes the cita table, whether TieneCitas is true or false.
                db.getWritableDb().execSQL("delete from cita");
            }

            // se lanzan las sincronizaciones en segundo plano

            String soloAceptadas = (Config.TIENE_SOLO_CITAS_ACEPTADAS) ? "&soloaceptadas=1" : "";

            // tieneCitas stays false for failed replies, so the syncs run only after a reply with
            // TieneCitas true; each SyncConfig pairs a new model instance with its download URL,
            // and the Cita URL adds the accepted-only flag when Config.TIENE_SOLO_CITAS_ACEPTADAS
            // is set.
            if (tieneCitas) {
                db.syncAll(java.util.Collections.singletonList(new ChemplastDatabase.SyncConfig(new Cita(), "",
                        "https://api.example/ivent/DameCitas/YOUR_ACCESS_KEY" +
                                "?passext=" +
                                Uri.encode(password) + "&email=" + Uri.encode(email) + soloAceptadas, "", true)));

                db.syncAll(java.util.Collections.singletonList(new ChemplastDatabase.SyncConfig(new MatchMakingCheck(), "",
                        "https://api.example/ivent/DameMatchMakingCheck/YOUR_ACCESS_KEY" +
                                "?pwd=" +
                                Uri.encode(password) + "&email=" + Uri.encode(email), "", true)));

            }

            return contact;
        }

        /**
         * Runs on the UI thread; it clears contactTask and hides the progress view before looking
         * at the result.
         */
        protected void onContactLoaded(UserContact contact) {
            contactTask = null;
            showProgress(false);
            if (contact != null) {
                // es un login correcto
                if (rememberPassword.isChecked()) {
                    SharedPreferences prefs = context.getSharedPreferences(Config.PACKAGE, MODE_PRIVATE);
                    prefs.edit().putBoolean("RecordarUsuario", true).commit();
                    prefs.edit().putString("Email", email).commit();
                    prefs.edit().putString("Password", password).commit();
                }
                Config.email = email;
                Config.password = password;
                // The AndroidVersion from the reply becomes the required version checked below.
                Config.VERSION_REQUERIDA = contact.AndroidVersion;
                Config.ID_CONTACTO_LOGIN = contact.ContactId;
                // The version gate applies only when Config.VERSION_OBLIGATORIA is set and the
                // reply gave a non-empty version.
                if (Config.VERSION_OBLIGATORIA && !Config.VERSION_REQUERIDA.equals("")) {
                    // The match is exact string equality, so "1.1" and even "1.0.0" keep the user
                    // on this screen with the download button shown.
                    if (!"1.0".equals(contact.AndroidVersion)) {
                        // hay una nueva versión que se debe forzar el download
                        btnLoginoDescargaUltimoApp.setVisibility(View.VISIBLE);
                        btnLoginoDescargaUltimoApp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens Config.URL_DESCARGA_APP in a browser so the required
                                // version can be fetched.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.URL_DESCARGA_APP));
                                startActivity(browserIntent);
                            }
                        });

                    } else {
                        // la versión instalada es la requerida

                        Config.actualizaEntidadesConLogin(context);

                        finish();
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);

                        startActivity(i);
                    }

                } else {

                    // no se exige una versión concreta. Se puede continuar
                    Config.actualizaEntidadesConLogin(context);

                    // Same exit as the version-match branch: finishing first keeps the login
                    // screen off the back stack.
                    finish();
                    Intent i = new Intent(LoginActivity.this, MainActivity.class);

                    startActivity(i);
                }
            } else {
                // A null contact covers network, server and parse failures alike, all shown as a
                // wrong password.
                passwordView.setError(getString(R.string.error_incorrect_password));
                passwordView.requestFocus();
            }
        }


        @Override
        protected Object doInBackground(Object[] objects) {
            return requestContact((Void[]) objects);
        }

        @Override
        protected void onCancelled() {
            contactTask = null;
            showProgress(false);
        }

        @Override
        protected void onPostExecute(Object o) {
            onContactLoaded((UserContact) o);
        }
    }

}
