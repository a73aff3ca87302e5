/*
 * Perfil row built from the login JSON by PerfilLoginTask, which keeps it as the only stored row;
 * Roles is split on '|', and IdPerfil, IdUsuario, Nombre and QR are copied into Config or
 * preferences.
 */
package es.rentador.chemplast.model.networking;

import es.rentador.chemplast.model.Tabla;

public class Perfil extends Tabla {
    public int IdPerfil;
    public int IdUsuario;
    public String RentadorCode;
    public String Nombre;
    public String Empresa;
    public String Sector;
    public String SubSector;
    public String Roles;
    public boolean TieneLogo;
    public boolean TieneFoto;
    public String QR;
    public String DescripcionIntereses;
}
