/*
 * A mutable holder for two strings named first and second.
 */
package es.rentador.chemplast;

class StringPair {
	String first, second;
}
