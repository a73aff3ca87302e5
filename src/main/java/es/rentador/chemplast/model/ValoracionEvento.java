/*
 * Row pairing an IdEvent with an int Valor, plus _id.
 */
package es.rentador.chemplast.model;

public class ValoracionEvento extends Tabla {
    public int IdEvent;
    public int Valor;
}
