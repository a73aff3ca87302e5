/*
 * A named module holding the doubles posx, posy, x, y, lx, ly and angulo, and the int lp.
 */
package es.rentador.chemplast.model;

public class Modulo extends Tabla {
    public String Nombre;
    public double posx;
    public double posy;
    public double x;
    public double y;
    public double lx;
    public double ly;
    public double angulo;
    public int lp;
}
