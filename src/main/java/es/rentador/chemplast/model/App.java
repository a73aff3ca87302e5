/*
 * Holds the official agenda id and one URL per menu screen, from the start page and conferences to
 * documents and voting.
 */
package es.rentador.chemplast.model;

public class App extends Tabla {
    public int IdAgendaOficial;
    public String URLInicio;
    public String URLConferencias;
    public String URLPonentes;
    public String URLAgenda;
    public String URLPatrocinadores;
    public String URLExpositores;
    public String URLProductos;
    public String URLActividades;
    public String URLNoticias;
    public String URLPlano;
    public String URLMenu3;
    public String URLMenu4;
    public String URLMenu5;
    public String URLRedesSociales;
    /**
     * URLFicha is the only URL here with an English variant beside it.
     */
    public String URLFichaEn;
    public String URLFicha;
    public String URLComite;
    public String URLMensajes;
    public String URLDocumentos;
    public String URLVotacion;
}
