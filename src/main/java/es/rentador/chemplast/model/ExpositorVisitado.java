/*
 * A row holding nothing but an exhibitor id, IdExpositor.
 */
package es.rentador.chemplast.model;

public class ExpositorVisitado extends Tabla {
    public int IdExpositor;
}
