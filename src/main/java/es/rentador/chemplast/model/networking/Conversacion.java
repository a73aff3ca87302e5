/*
 * Conversacion row with two ids, an int Estado, an EnviasTu flag, the Mensaje text and the Creada
 * and FechaLeida dates; LoginActivity empties its table on a user change.
 */
package es.rentador.chemplast.model.networking;

import es.rentador.chemplast.model.Tabla;

import java.util.Date;

public class Conversacion extends Tabla {
    public int IdConversacion;
    public int IdContacto;
    public int Estado;
    public boolean EnviasTu;
    public String Mensaje;
    public Date Creada;
    public Date FechaLeida;
}
