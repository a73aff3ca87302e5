/*
 * An exhibitor with Spanish and English description, full address, hall and stand, web, e-mail,
 * phone and social links, logo and agenda flags, type, sector, order and change date.
 */
package es.rentador.chemplast.model;

import java.util.Date;
import java.util.List;

public class Expositor extends Tabla {
    public int IdExpositor;
    public String NombreComercial;
    public String Descripcion;
    public String DescripcionEn;
    public String Direccion;
    public String CodigoPostal;
    public String Poblacion;
    public String Provincia;
    public String Pais;
    public String Pabellon;
    public String Stand;
    public String Web;
    public String Email;
    public String Telefono;
    public String Linkedin;
    public String Twitter;
    public String Facebook;
    public boolean TieneLogo;
    public boolean TieneAgenda;
    public int Tipo;
    public String Sector;
    public int Orden;
    public Date FechaModificacion;
    /**
     * Unlike the scalar fields above, these two hold lists of other model objects.
     */
    public List<Actividad> Actividades;
    public List<ContactoExpositor> Contactos;
}
