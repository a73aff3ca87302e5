/*
 * Abstract base that gives each subclass a public int _id.
 */
package es.rentador.chemplast.model;

public abstract class Tabla {
    public int _id;
}
