/*
 * Pairs an IdExpositorDestacado with an IdSector.
 */
package es.rentador.chemplast.model;

public class ExpositorDestacado extends Tabla {
    public int IdExpositorDestacado;
    public int IdSector;
}
