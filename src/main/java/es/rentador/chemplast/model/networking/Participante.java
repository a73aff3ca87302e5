/*
 * Participante row with ids, the Nombre, Cargo and Empresa texts, the AreasInteres, Intereses and
 * Grupos strings, TieneFoto and TieneLogo flags and an IdTipo; base of ParticipanteConversacion
 * and ParticipanteExtendido.
 */
package es.rentador.chemplast.model.networking;

import es.rentador.chemplast.model.Tabla;

public class Participante extends Tabla {
    public int IdParticipante;
    public int IdPerfil;
    public int IdCuenta;
    public String Nombre;
    public String Cargo;
    public String Empresa;
    public String AreasInteres;
    public String Intereses;
    public String Grupos;
    public boolean TieneFoto;
    public boolean TieneLogo;
    public int IdTipo;
}
