package es.rentador.chemplast;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class ResourceUtils {

    /** Returns the raw resource {@code id} as UTF-8 text. */
    public static String readRaw(Context context, int id) throws IOException {
        InputStream in = context.getResources().openRawResource(id);
        try {
            return HttpClient.readAll(in);
        } finally {
            in.close();
        }
    }
}
