/*
 * Row type holding only an IdContacto besides the inherited _id.
 */
package es.rentador.chemplast.model.networking;

import es.rentador.chemplast.model.Tabla;

public class ConversacionEliminada extends Tabla {
    public int IdContacto;
}
