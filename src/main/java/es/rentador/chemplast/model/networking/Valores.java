package es.rentador.chemplast.model.networking;

import java.util.List;

public class Valores {
    public static List<String> LISTA_VALORES_AREAS_INTERES_IDIOMA;

    public static List<String> LISTA_VALORES_AREAS_INTERES_ESP;

    public static List<String> LISTA_VALORES_SECTOR_IDIOMA;

    public static List<String> LISTA_VALORES_SECTOR_ESP;
}
