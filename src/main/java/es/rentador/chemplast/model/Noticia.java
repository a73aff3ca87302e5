/*
 * A news item with an exhibitor id, Spanish and English title and description, an image flag,
 * AmpliarNoticia text, validation and change date.
 */
package es.rentador.chemplast.model;

import java.util.Date;

public class Noticia extends Tabla {
    public int IdNoticia;
    public int IdExpositor;
    public String Titulo;
    public String TituloEn;
    public String Descripcion;
    public String DescripcionEn;
    public boolean TieneImagen1;
    public String AmpliarNoticia;
    public boolean Validada;
    public Date Modificada;
}
