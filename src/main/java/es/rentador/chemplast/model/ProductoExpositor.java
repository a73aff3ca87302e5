/*
 * Producto carrying NombreExpositor as one extra text field.
 */
package es.rentador.chemplast.model;

public class ProductoExpositor extends Producto {
    public String NombreExpositor;
}
