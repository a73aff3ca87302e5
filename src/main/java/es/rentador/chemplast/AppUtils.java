package es.rentador.chemplast;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppUtils {

    /**
     * Convertimos los valores de ancho y alto de las propiedades height y width de un layout para
     * poder converitrlos a pantallas con diferente resolucion
     */
    public static int dpToPx(Context c, float dp) {
        Resources r = c.getResources();
        // The cast truncates toward zero: 3dp at a density of 1.5 is 4.5px and becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                r.getDisplayMetrics()
        );
    }

    /**
     * Returns epoch milliseconds from the "/Date(ms+hhmm)/" form. For example, "/Date(1000+0200)/"
     * gives 1000. The offset is dropped, not applied. Blank, "null" or unparseable input gives 0,
     * so 0 also stands for "no date".
     */
    public static long parseJsonDate(String json_data) {

        if (json_data.trim().equals("")) return 0;
        if (json_data.trim().equals("null")) return 0;

        String millis = json_data.replaceAll("^/Date\\(", "");
        millis = millis.replace("/", "");
        millis = millis.replace(")", "");

        // Quitamos el desfase horario (+hhmm) cuando viene
        if (millis.indexOf('+') != -1) millis = millis.substring(0, millis.indexOf('+'));

        try {
            return Long.valueOf(millis);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Checkea si tenemos conexion de datos activa
     */
    public static Boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // All three checks must pass. Having no active network counts as offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }
        if (!activeNetworkInfo.isConnected()) {
            return false;
        }
        if (!activeNetworkInfo.isAvailable()) {
            return false;
        }

        return true;
    }

    /**
     * Cambia las cadenas encontradas en entrada por comparacionBusqueda añadiendoles tags de inicio y fin
     */
    public static String wrapMatches(String texto, String searchString, String ApertTag, String CloseTag) {

        // Empty text or an empty search term returns an empty string, not the original text.
        if ((texto.equals("")) || (searchString.equals(""))) return "";

        int index = -1;
        int index_previo = 0;
        int offset = 0;

        StringBuilder texto_destino = new StringBuilder(texto);

        do {

            // Matches are found in accent-stripped, upper-cased copies of both, but the tags go into
            // the original. Positions only line up while that copy has the same length as texto.
            index = AppUtils.removeAccents(texto).toUpperCase().indexOf(AppUtils.removeAccents(searchString).toUpperCase(), index_previo);
            if (index != -1) {

                // offset counts the tag characters already inserted and shifts copy positions into
                // texto_destino. With "<b>" and "</b>", the second match lands 7 characters later
                // than in texto.
                texto_destino.insert(index + offset, ApertTag);
                // Searching resumes after the end of the match, so matches never overlap.
                index_previo = index + searchString.length();
                offset += ApertTag.length();

                texto_destino.insert(index_previo + offset, CloseTag);
                offset += CloseTag.length();


            }

        } while (index != -1);


        return texto_destino.toString();
    }

    public static List<Date> getEventDates() {

        List<Date> dates = new ArrayList<>();
        // Adds one date per day from FECHA_EVENTO, and the end is exclusive. A start and end three
        // days apart give three dates. An end at or before the start gives an empty list. Each
        // step is a fixed 86,400,000 ms.
        long dayMillis = 24 * 60 * 60 * 1000;

        long initialTime = Config.FECHA_EVENTO.getTime();
        long endTime = Config.FECHA_EVENTO_FIN.getTime();
        long currentTime = initialTime;

        while (currentTime < endTime) {

             dates.add(new Date(currentTime));
            currentTime+=dayMillis;

        }
        return dates;

    }

    /**
     * Esconde el teclado
     */
    public static void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reading data from IN Stream and write to OUT STREAM
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {

        // Copies in 1024-byte chunks until end of stream and writes only the bytes actually read.
        // A read or write error is passed on to the caller, as out may be partly written. Neither
        // stream is flushed or closed here.
        byte[] buffer = new byte[1024];
        int read;
        while (true) {
            read = in.read(buffer, 0, buffer.length);
            if (read == -1)
                break;
            out.write(buffer, 0, read);
        }

    }

    /**
     * Altura de la ventana de nuestro dispositivo
     */
    public static int getScreenHeight(Context context) {
        return ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
    }

    public static long getLocalTimeMillis()
    {
        Calendar c = Calendar.getInstance();
        // Shifts UTC millis by the zone's offset at this instant, e.g. +7,200,000 at UTC+2. The
        // result reads as local wall-clock time, not a true instant.
        return c.getTimeInMillis() + c.getTimeZone().getOffset(c.getTimeInMillis());
    }

    public static String removeAccents(String texto) {
        // The input is lower-cased first. A null input returns null.
        if (texto == null) {
            return null;
        }
        texto = texto.toLowerCase();
        texto = texto.replace("á", "a");
        texto = texto.replace("é", "e");
        texto = texto.replace("í", "i");
        texto = texto.replace("ó", "o");
        texto = texto.replace("ú", "u");

        return texto;
    }

    public static String getDataDir(Context context)
    {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();

        int flags = 0;
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Returns null when the package lookup fails.
            return null;
        }

        return pi.applicationInfo.dataDir;
    }

    /**
     * Expects "yyyy-MM-dd", optionally followed by a space and a time that is appended unchanged.
     * "yyyy-MM-dd HH:mm" becomes "EEE, dd MMM HH:mm" in the default locale. Without a time, the
     * result ends in a space. A blank or unparseable date gives "".
     */
    public static String formatDateTime(String datetime) {

        if (datetime.trim().equals("")) return "";

        String datetime_array[] = datetime.split(" ");
        String date ="";
        date = datetime_array[0];
        String time = "";
        // Only the second space-separated token is kept. Anything after a further space is
        // dropped.
        if (datetime.contains(" ")) time = datetime.split(" ")[1];

        SimpleDateFormat date_format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat ui_format = new SimpleDateFormat("EEE, dd MMM");

        String ui_date = "";
        try {

            Date date_date = date_format.parse(date);
            ui_date = ui_format.format(date_date);

        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        return ui_date + " " + time;

    }

    /***
     * Devuelve un objeto List con las fechas (string) que comprende el evento en el formato indicado
     */
    public static List<String> formatEventDates(String formato) {

        List<String> fechas = new ArrayList<>();

        long dayMillis = 24 * 60 * 60 * 1000;

        long initialTime = Config.FECHA_EVENTO.getTime();
        long endTime = Config.FECHA_EVENTO_FIN.getTime();
        long currentTime = initialTime;

        while (currentTime < endTime) {

            // Uses the same end-exclusive daily stepping as getEventDates. Each day is formatted
            // with the given SimpleDateFormat pattern.
            fechas.add(new SimpleDateFormat(formato).format(new Date(currentTime)));
            currentTime+=dayMillis;

        }

        return fechas;

    }

    /**
     * Obtenemos el idioma principal de la aplicación definido en strings.xml
     */
    public static String getAppLanguage(Context context){
        return context.getString(R.string.idioma_app);
    }

    /**
     * Obtenemos el idioma secundario de la aplicación definido en strings.xml
     */
    public static String getSecondaryLanguage(Context context){
        return context.getString(R.string.idioma_app_secundario);
    }




}
