/*
 * Noticia carrying the NombreExpositor text as one more column.
 */
package es.rentador.chemplast.model;

public class NoticiaExpositor extends Noticia {
    public String NombreExpositor;
}
