/*
 * Row type holding just one IdSector besides the inherited _id.
 */
package es.rentador.chemplast.model;

public class SectorFavorito extends Tabla {
    public int IdSector;
}
