/*
 * A meeting with a destination account and contact: an Estado code, start and end times, two notes
 * and a place.
 */
package es.rentador.chemplast.model;

import java.util.Date;

public class Cita extends Tabla {
    public int IdCita;
    public int IdCuentaDestino;
    public int IdContactoDestino;
    public int Estado;
    public Date Inicio;
    public Date Fin;
    public String Notas;
    public String NotasComunicacion;
    public String Lugar;
}
