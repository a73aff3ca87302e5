/*
 * Actividad carrying one more column, NombreExpositor, beside the inherited fields.
 */
package es.rentador.chemplast.model;

public class ActividadExpositor extends Actividad {
    public String NombreExpositor;
}
