/*
 * Cita with one extra text column, Empresa; CheckCitaDialog receives this type.
 */
package es.rentador.chemplast.model;

public class CitaExtendida extends Cita {
    public String Empresa;
}
