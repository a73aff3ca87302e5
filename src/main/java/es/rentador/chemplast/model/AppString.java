/*
 * A text entry carrying its description, language, group and Orden number.
 */
package es.rentador.chemplast.model;

public class AppString extends Tabla {
    public String Texto;
    public String Descripcion;
    public String Idioma;
    public String Grupo;
    public int Orden;
}
