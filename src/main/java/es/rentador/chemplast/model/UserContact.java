/*
 * Contact row with ContactId, Nombre, Empresa, two version strings and QR.
 */
package es.rentador.chemplast.model;

public class UserContact extends Tabla {
    public int ContactId;
    public String Nombre;
    public String Empresa;
    public String IOSVersion;
    public String AndroidVersion;
    public String QR;
}
