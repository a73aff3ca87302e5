/*
 * A row whose only field is the exhibitor id IdExpositor.
 */
package es.rentador.chemplast.model;

public class ExpositorFavorito extends Tabla {
    public int IdExpositor;
}
