/*
 * A Tabla subclass that declares no fields of its own.
 */
package es.rentador.chemplast.model;

public class AppImage extends Tabla {
}
