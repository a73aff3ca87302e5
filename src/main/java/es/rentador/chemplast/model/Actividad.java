/*
 * An exhibitor's activity, with Spanish and English title and description, a schedule text, image
 * and validation flags, and a change date.
 */
package es.rentador.chemplast.model;

import java.util.Date;

public class Actividad extends Tabla {
    public int IdActividad;
    public int IdExpositor;
    public String Titulo;
    public String TituloEn;
    public String Descripcion;
    public String DescripcionEn;
    public String Horario;
    public boolean TieneImagen1;
    public boolean Validada;
    public Date Modificada;
}
