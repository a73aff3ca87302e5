/*
 * Contacto carrying the Tipo text beside its numeric IdTipo.
 */
package es.rentador.chemplast.model;

public class ContactoExtendido extends Contacto {
    public String Tipo;
}
