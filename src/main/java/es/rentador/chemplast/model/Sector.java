/*
 * Sector row holding Codigo, IdPadre, six Descripcion string fields and IdSector, plus the
 * inherited _id.
 */
package es.rentador.chemplast.model;

public class Sector extends Tabla {
    public String Codigo;
    public int IdPadre;
    public String DescripcionEn;
    public String DescripcionEs;
    public String DescripcionGa;
    public String DescripcionFr;
    public String DescripcionPt;
    public String DescripcionCa;
    public int IdSector;
}
