/*
 * A personal agenda entry with exhibitor id, event id and date-time.
 */
package es.rentador.chemplast.model;

import java.util.Date;

public class MiAgenda extends Tabla {
    public int IdMiAgenda;
    public int IdExpositor;
    public int IdEvent;
    public Date FechaHora;
}
