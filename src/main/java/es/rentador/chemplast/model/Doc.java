/*
 * A document: title, description, date, logo URL, document URL and its MIME type.
 */
package es.rentador.chemplast.model;

import java.util.Date;

public class Doc extends Tabla {
    public String Titulo;
    public String Descripcion;
    public Date FechaDoc;
    public String UrlLogo;
    public String Url;
    public String MIMEType;
}
