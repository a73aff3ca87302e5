/*
 * An event with Spanish and English name and description, start and end, place, type, access,
 * sponsor and logo URL, plus FkParent, a deletion flag, order, classification and change date.
 */
package es.rentador.chemplast.model;

import java.util.Date;

public class Evento extends Tabla {
    public int IdEvent;
    public String Nombre;
    public String NombreEn;
    public String Descripcion;
    public String DescripcionEn;
    public Date FechaInicio;
    public Date FechaFin;
    public String Ubicacion;
    public String Tipo;
    public String TipoAcceso;
    public String PatrocinadoPor;
    public String UrlLogotipo;
    public boolean TieneValoracion;
    /**
     * Rating, comments and questionnaire each have a Tiene flag and their own start and end dates.
     */
    public Date ValoracionInicio;
    public Date ValoracionFin;
    public double ValoracionMedia;
    public boolean TieneComentarios;
    public boolean TieneCuestionario;
    public Date ComentariosInicio;
    public Date ComentariosFin;
    public Date CuestionarioInicio;
    public Date CuestionarioFin;
    public int FkParent;
    public boolean Eliminado;
    public int Orden;
    public String Clasificacion1;
    public Date Modificado;
}
