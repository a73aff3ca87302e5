/*
 * A person listed under an exhibitor by IdExpositor, with position, e-mail, LinkedIn, Twitter and
 * Facebook profiles, and a change date.
 */
package es.rentador.chemplast.model;

import java.util.Date;

public class ContactoExpositor extends Tabla {
    public int IdContactoExpositor;
    public int IdExpositor;
    public String Nombre;
    public String Cargo;
    public String Email;
    public String LinkedIn;
    public String Twitter;
    public String Facebook;
    public Date FechaModificacion;
}
