/*
 * Participante row plus an EsFavorito boolean; other fields inherited.
 */
package es.rentador.chemplast.model.networking;

public class ParticipanteExtendido extends Participante {
    public boolean EsFavorito;
}
