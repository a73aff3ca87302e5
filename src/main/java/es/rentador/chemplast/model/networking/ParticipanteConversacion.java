/*
 * Participante plus UltimoEstado, UltimoEnviasTu, NumeroMensajes and UltimaFecha summary fields.
 */
package es.rentador.chemplast.model.networking;

import java.util.Date;

public class ParticipanteConversacion extends Participante {
    public int UltimoEstado;
    public boolean UltimoEnviasTu;
    public int NumeroMensajes;
    public Date UltimaFecha;
}
