/*
 * Expositor carrying four booleans: EsFavorito, EsVisitado, EsDestacado and TieneDestacados.
 */
package es.rentador.chemplast.model;

public class ExpositorExtendido extends Expositor {
    public boolean EsFavorito;
    public boolean EsVisitado;
    public boolean EsDestacado;
    public boolean TieneDestacados;
}
