/*
 * A message text with its id and change date, listed by MessagesActivity.
 */
package es.rentador.chemplast.model;

import java.util.Date;

public class Notificacion extends Tabla {
    public int IdNotificacion;
    public String Mensaje;
    public Date FechaModificacion;
}
