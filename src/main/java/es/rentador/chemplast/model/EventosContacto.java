/*
 * Links an event id to a contact id, with a type id, type text and order.
 */
package es.rentador.chemplast.model;

public class EventosContacto extends Tabla {
    public int IdEvento;
    public int IdContacto;
    public int IdTipo;
    public String Tipo;
    public int Orden;
}
