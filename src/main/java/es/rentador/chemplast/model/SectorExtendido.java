/*
 * Sector row plus an EsFavorito boolean; all other fields inherited.
 */
package es.rentador.chemplast.model;

public class SectorExtendido extends Sector {
    public boolean EsFavorito;
}
