/*
 * An exhibitor's product: Spanish and English description and web text, brand, logo, new,
 * ecological and removed flags, sector code and id, and a change date.
 */
package es.rentador.chemplast.model;

import java.util.Date;

public class Producto extends Tabla {
    public int IdProducto;
    public int IdExpositor;
    public String Descripcion;
    public String DescripcionEn;
    public String TextoWeb;
    public String TextoWebEn;
    public String Marca;
    public boolean TieneLogo;
    public boolean EsNuevo;
    public boolean EsEcologico;
    public boolean Eliminada;
    public String CodigoSector;
    public int IdSector;
    public Date Modificado;
}
