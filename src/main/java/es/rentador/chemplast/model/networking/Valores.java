package es.rentador.chemplast.model.networking;

import android.content.Context;

import es.rentador.chemplast.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Valores {
    public static List<String> LISTA_VALORES_AREAS_INTERES_IDIOMA;

    public static List<String> LISTA_VALORES_AREAS_INTERES_ESP;

    public static List<String> LISTA_VALORES_SECTOR_IDIOMA;

    public static List<String> LISTA_VALORES_SECTOR_ESP;

    /**
     * Fills the area lists from R.array.areas_perfil, whose first entry ("Todas") means no area.
     * MainActivity.loadSectors fills the sector lists from the Sector rows.
     */
    public static void carga(Context context) {
        List<String> areas = Arrays.asList(context.getResources().getStringArray(R.array.areas_perfil));
        LISTA_VALORES_AREAS_INTERES_IDIOMA = new ArrayList<String>(areas);
        LISTA_VALORES_AREAS_INTERES_ESP = new ArrayList<String>(areas);
    }
}
