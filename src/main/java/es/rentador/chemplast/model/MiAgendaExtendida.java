/*
 * MiAgenda plus display texts: exhibitor name and location, and event name, location and type.
 */
package es.rentador.chemplast.model;

public class MiAgendaExtendida extends MiAgenda {
    public String NombreExpositor;
    public String UbicacionExpositor;
    public String NombreEvento;
    public String UbicacionEvento;
    public String TipoEvento;
}
