/*
 * Row type holding only an IdParticipante besides the inherited _id.
 */
package es.rentador.chemplast.model.networking;

import es.rentador.chemplast.model.Tabla;

public class ParticipanteFavorito extends Tabla {
    public int IdParticipante;
}
