/*
 * Row filled by a sync after a contact login whose reply has TieneCitas true; it holds four ids,
 * two code strings, a Fecha and Notas.
 */
package es.rentador.chemplast.model.networking;

import es.rentador.chemplast.model.Tabla;

import java.util.Date;

public class MatchMakingCheck extends Tabla {
    public int IdMatchmakingCheck;
    public int IdContacto;
    public int IdContactoCita;
    public int IdCita;
    public String Codigo;
    public String CodigoManual;
    public Date Fecha;
    public String Notas;
}
