/*
 * A contact with a type id, names, Empresa2, Cargo, notes, a photo flag and a modification date.
 */
package es.rentador.chemplast.model;

import java.util.Date;

public class Contacto extends Tabla {
    public int IdContacto;
    public int IdTipo;
    public String NombreCompleto;
    public String Apellidos;
    public String Empresa2;
    public String Cargo;
    public String Notas;
    public boolean TieneFoto;
    public Date FechaModificacion;
}
