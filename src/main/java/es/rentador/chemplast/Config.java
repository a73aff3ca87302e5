/*
 * Holds the app's global settings as static fields: service endpoint URLs, feature switches, and
 * session values such as email, password and code. It also builds two lists from them.
 * cargaEntidades fills ChemplastDatabase.syncTasks with one SyncConfig per synchronized entity,
 * enabling each according to the feature flags and login state. actualizaEntidadesConLogin later
 * rewrites the URLs of the login-dependent entries in that same list, so it needs cargaEntidades
 * to have run first. cargaOpcionesMenu rebuilds opcionesMenu from the flags and from URLs held in
 * Config.app. Most fields are mutable statics shared by the whole app, so a value changed at run
 * time, such as the login fields, affects every later call that reads it.
 */
package es.rentador.chemplast;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import es.rentador.chemplast.model.Actividad;
import es.rentador.chemplast.model.Agenda;
import es.rentador.chemplast.model.App;
import es.rentador.chemplast.model.ChemplastDatabase;
import es.rentador.chemplast.model.AppImage;
import es.rentador.chemplast.model.AppSponsor;
import es.rentador.chemplast.model.AppString;
import es.rentador.chemplast.model.Cita;
import es.rentador.chemplast.model.Contacto;
import es.rentador.chemplast.model.ContactoExpositor;
import es.rentador.chemplast.model.Doc;
import es.rentador.chemplast.model.ElementoDibujo;
import es.rentador.chemplast.model.Evento;
import es.rentador.chemplast.model.EventosContacto;
import es.rentador.chemplast.model.Expositor;
import es.rentador.chemplast.model.ExpositorDestacado;
import es.rentador.chemplast.model.ExpositorFavorito;
import es.rentador.chemplast.model.ExpositorVisitado;
import es.rentador.chemplast.model.Meteo;
import es.rentador.chemplast.model.MiAgenda;
import es.rentador.chemplast.model.Modulo;
import es.rentador.chemplast.model.Noticia;
import es.rentador.chemplast.model.Notificacion;
import es.rentador.chemplast.model.Producto;
import es.rentador.chemplast.model.Sector;
import es.rentador.chemplast.model.SectorFavorito;
import es.rentador.chemplast.model.ValoracionEvento;
import es.rentador.chemplast.model.networking.Conversacion;
import es.rentador.chemplast.model.networking.ConversacionEliminada;
import es.rentador.chemplast.model.networking.MatchMakingCheck;
import es.rentador.chemplast.model.networking.Participante;
import es.rentador.chemplast.model.networking.ParticipanteFavorito;
import es.rentador.chemplast.model.networking.Perfil;
import es.rentador.chemplast.networking.ConversationsActivity;
import es.rentador.chemplast.networking.NovedadesFragment;
import es.rentador.chemplast.networking.ParticipantesFragment;
import es.rentador.chemplast.networking.PerfilFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Archivo de configuración
 * Config.java
 */
public class Config {
    public static final boolean COPIA_BD = true;

    /**
     * Base of every WS_ endpoint below; each one appends a service path and WS_CLAVE to it, so
     * changing the host here moves all of them at once.
     */
    public static final String WS_URL = "https://services.eventos.example/ivent";
    /**
     * Key embedded in every endpoint URL: as a path segment for WS_URL services, and as the clave
     * query parameter for WS_NETW_URL services and for the participant and conversation URLs built
     * in cargaEntidades.
     */
    public static final String WS_CLAVE = "YOUR_API_KEY";

    public static final String WS_APP = WS_URL + "/DameAppSettings/" + WS_CLAVE;
    public static final String WS_APPSTRING = WS_URL + "/DameAppStrings/" + WS_CLAVE;
    public static final String WS_NOTIFICACION = WS_URL + "/DameNotificaciones/" + WS_CLAVE;
    /**
     * Endpoints that end in a slash, like this one, expect the caller to append one more path
     * segment after the key.
     */
    public static final String WS_CGM_REGISTRA_ID = WS_URL + "/PushRegistraid/" + WS_CLAVE + "/";

    /**
     * Ends in an open query parameter; cargaEntidades appends the URL-encoded city string resource
     * to it.
     */
    public static final String WS_METEO = WS_URL + "/DameWeather/" + WS_CLAVE + "?ciudad=";
    public static final String WS_APPIMAGE = WS_URL + "/DameAppImages/" + WS_CLAVE;
    public static final String WS_APPSPONSOR = WS_URL + "/DameAppSponsors/" + WS_CLAVE;

    public static final String WS_AGENDA = WS_URL + "/DameDatosAgenda/" + WS_CLAVE;

    public static final String WS_DOC = WS_URL + "/DameDocsApp/" + WS_CLAVE;

    public static final String WS_EVENTO = WS_URL + "/DameEventosApp/" + WS_CLAVE;
    public static final String WS_VALIDA_XERIACODE = WS_URL + "/ValidaRentadorCode/" + WS_CLAVE+"/";
    public static final String WS_CITA = WS_URL + "/DameCitas/" + WS_CLAVE;
    public static final String WS_PIDE_CITA = WS_URL + "/PideCita/" + WS_CLAVE;
    public static final String WS_EXPOSITOR = WS_URL + "/DameExpositores/" + WS_CLAVE;
    public static final String WS_EXPOSITOR_LOGO = WS_URL + "/DameLogoExpositor/" + WS_CLAVE + "/";
    public static final String WS_CONTACTO = WS_URL + "/DameContactosApp/" + WS_CLAVE;
    public static final String WS_CONTACTO_FOTO = WS_URL + "/DameFotoContacto/" + WS_CLAVE + "/";

    public static final String WS_MODULO = WS_URL + "/DameModulos/" + WS_CLAVE;
    public static final String WS_ELEMENTODIBUJO = WS_URL + "/DameElementosDibujo/" + WS_CLAVE;
    /**
     * Already carries a query string, so any extra parameter added to this URL must start with an
     * ampersand, not a question mark.
     */
    public static final String WS_SECTOR = WS_URL + "/DameSectores/" + WS_CLAVE+"?l=2";
    public static final String WS_EVENTOSCONTACTO = WS_URL + "/DameEventosContactosApp/" + WS_CLAVE;
    public static final String WS_CONTACTOEXPOSITOR = WS_URL + "/DameContactosExpositor/" + WS_CLAVE;

    public static final String WS_NOTICIA = WS_URL + "/DameNoticias/" + WS_CLAVE;
    public static final String WS_NOTICIA_LOGO = WS_URL + "/DameLogoNoticia/" + WS_CLAVE+ "/";
    public static final String WS_PRODUCTO = WS_URL + "/DameProductos/" + WS_CLAVE;
    public static final String WS_PRODUCTO_LOGO = WS_URL + "/DameLogoProducto/" + WS_CLAVE+ "/";

    public static final String WS_EXPOSITORDESTACADO = WS_URL + "/DameExpositoresDestacados/" + WS_CLAVE;
    public static final String WS_ACTIVIDAD = WS_URL + "/DameActividades/" + WS_CLAVE;
    public static final String WS_ACTIVIDAD_LOGO = WS_URL + "/DameLogoActividad/" + WS_CLAVE+ "/";

    public static final String WS_DAME_CHECK_CITAS = WS_URL + "/DameMatchMakingCheck/" + WS_CLAVE;
    /**
     * This is the endpoint used for the MatchMakingCheck sync entry, with email and passext
     * appended as a query by both sync builders.
     */
    public static final String WS_CHECK_CITAS = WS_URL + "/SubeMatchMakingCheck/" + WS_CLAVE;

    public static final String WS_CAMBIA_CITA = WS_URL + "/CambiaCita/" + WS_CLAVE;

    public static final String WS_ENVIA_COMENTARIO = WS_URL + "/EnviaComentario/" + WS_CLAVE+ "/";
    public static final String WS_ENVIA_VALORACION = WS_URL + "/EnviaValoracion/" + WS_CLAVE+ "/";

    /**
     * Networking services take the key as a query parameter, so callers add further parameters
     * with an ampersand.
     */
    public static final String WS_NETW_URL = "https://servicespanel.eventos.example/APIC";

    public static final String WS_NETW_LOGIN = WS_NETW_URL + "/login?clave=" + WS_CLAVE;
    public static final String WS_NETW_ENVIA_MENSAJE = WS_NETW_URL + "/EnviaMensaje?clave=" + WS_CLAVE;
    public static final String WS_NETW_PERFIL_FOTO = WS_NETW_URL + "/DameFotoUsuario?clave=" + WS_CLAVE;
    public static final String WS_NETW_PERFIL_LOGO = WS_NETW_URL + "/DameLogoUsuario?clave=" + WS_CLAVE;
    public static final String WS_NETW_PERFIL_SUBE_FOTO = WS_NETW_URL + "/SubeFotoUsuario?clave=" + WS_CLAVE;
    public static final String WS_NETW_PERFIL_SUBE_LOGO = WS_NETW_URL + "/SubeLogoUsuario?clave=" + WS_CLAVE;
    public static final String WS_NETW_PERFIL_ACTUALIZA_INTERESES = WS_NETW_URL + "/ActualizaInteresesPerfil?clave=" + WS_CLAVE;

    public static final String URL_TWITTER = "https://twitter.com/sampleexpo";
    public static final String URL_YOUTUBE = "https://www.youtube.com/channel/YOUR_CHANNEL_ID";
    public static final String URL_SOLICITA_BAJA = "https://servicespanel.eventos.example/af2019/en/myprofile/requestoptout";
    public static final String URL_CHANGE_PASSWORD = "https://servicespanel.eventos.example/af2019/en/Account/ChangePassword";
    public static final String URL_OLVIDO_PASSWORD = "https://servicespanel.eventos.example/af2019/en/Account/forgotpassword";
    public static final String URL_INSTAGRAM = "https://www.instagram.com/sampleexpo/";
    public static final String URL_LINKEDIN = "https://www.linkedin.com/company/sample-expo";
    public static final String URL_FACEBOOK = "";

    /**
     * The plan scale and font factors are mutable, unlike the fixed adjustment offsets next to
     * them, so they can be changed at run time.
     */
    public static int FACTOR_ESCALA_PLANO =3;
    public static final float AJUSTE_PLANO_X = 0;
    public static final float AJUSTE_PLANO_Y = 0;
    public static int FACTOR_FUENTE_PLANO = 5;

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static boolean hayPlayServices = false;

    public static int ID_ICONO_NO_IMAGE = R.drawable.ic_no_image_custom;

    public static String PACKAGE = "es.rentador.chemplast";

    public static String URL_DESCARGA_APP="https://play.google.com/store/apps/details?id=es.rentador.chemplast";
    public static String URL_HOME = "file:android_asset/pages/home/index.html";
    public static boolean ABRIR_DRAWER_SIEMPRE = true;
    public static String SIZE_IMAGENES = "300";
    public static int THEME = R.style.Theme_AppCompat_Light;

    public static boolean VERSION_OBLIGATORIA = true;
    public static String VERSION_REQUERIDA = "";

    public static String NOMBRE_CONTACTO_LOGIN="";

    public static String QR_CONTACTO="";
    public static String URL_PLANO_IMAGEN = "";
    /**
     * Chooses between the image-based plan screen and the drawn-plan fragment in
     * cargaOpcionesMenu; with true, the image address comes from URL_PLANO_IMAGEN or
     * Config.app.URLPlano.
     */
    public static boolean PLANO_IMAGEN = true;

    public static final boolean BANNERSPONSOR = false;

    /**
     * Feature switches. Where cargaEntidades or cargaOpcionesMenu reads one, false disables that
     * entity's synchronization entry or leaves its menu entry out. Several of them are not read in
     * this class.
     */
    public static boolean TIENE_INSTAGRAM= true;
    public static boolean TIENE_TWITTER= true;
    public static boolean TIENE_FACEBOOK= false;
    public static boolean TIENE_YOUTUBE= true;
    public static boolean TIENE_LINKEDIN= true;
    public static boolean TIENE_REDES= true;
    public static boolean TIENE_DESCONECTAR= false;
    public static boolean TIENE_ACREDITACION= false;
    public static boolean TIENE_BOTON_PLANO_EXPO= false;
    public static boolean TIENE_BOTON_PLANO_CONFERENCIAS = false;
    public static boolean TIENE_PLANO= true;
    public static boolean TIENE_EXPOSITORES= true;
    public static boolean TIENE_PRODUCTOS= true;
    public static boolean TIENE_ACTIVIDADES= true;
    public static boolean TIENE_ACTIVIDADES_EXPOSITOR= true;
    public static boolean TIENE_CONFERENCIAS= true;
    public static boolean TIENE_COMO_LLEGAR_MENU= false;
    public static boolean TIENE_BOTON_COMPARTIR_EXPO= false;
    public static boolean TIENE_FORMULARIO_INSCRIPCION= false;
    public static boolean TIENE_COMENTARIOS_INICIO = false;
    public static boolean TIENE_MENSAJES= true;
    public static boolean TIENE_CONFIGURACION= true;
    public static boolean TIENE_NOTICIAS= true;
    public static boolean TIENE_INICIO= true;
    public static boolean TIENE_CARRUSEL= true;
    public static boolean TIENE_IMAGEN_INICIO= true;
    public static boolean TIENE_AHORA_INICIO= false;
    public static boolean TIENE_EXPOSITORES_INICIO= true;
    public static boolean TIENE_PONENTES= true;
    public static boolean TIENE_PERFIL= false;
    /**
     * Gates the whole networking menu group; TIENE_PERFIL and TIENE_NOVEDADES add their entries
     * only when this is also true.
     */
    public static boolean TIENE_NETWORKING= false;
    public static boolean TIENE_AGENDA= true;
    public static boolean TIENE_NETWORKING_MULTIROLE= false;
    /**
     * When false, cargaEntidades adds no MatchMakingCheck entry to the sync list at all, so
     * actualizaEntidadesConLogin has none to enable.
     */
    public static boolean TIENE_NETWORKING_CHECK_CITAS= false;
    public static boolean TIENE_LOGIN_VISITANTE= false;
    public static boolean TIENE_LOGIN_ACCESO= false;
    /**
     * When true, and both rentadorCode and email are set, cargaEntidades requests appointments
     * with passext and email instead of xeriacode. actualizaEntidadesConLogin does not read this
     * flag; it decides by whether password is empty.
     */
    public static boolean TIENE_LOGIN_CON_PASSWORD = false;
    public static boolean TIENE_CONFERENCIAS_INICIO = true;
    public static boolean TIENE_VOTACION_EN_INICIO = false;
    public static boolean ES_INICIO_WEB= false;
    public static boolean TIENE_COMO_LLEGAR_INICIO= false;
    public static boolean TIENE_ESPACIO_NEGOCIO= false;

    public static boolean TIENE_COMITE= false;
    public static boolean TIENE_FICHA= true;
    public static boolean TIENE_NOVEDADES= false;
    public static boolean TIENE_GEOFENCING= true;
    public static boolean GEOFENCE_ALCANZADO= false;
    public static boolean SIMULA_FECHAS= false;
    /**
     * When true, both sync builders add soloaceptadas=1 to the appointment URL, after the email
     * parameter.
     */
    public static boolean TIENE_SOLO_CITAS_ACEPTADAS= false;
    public static boolean TIENE_PATROCINADORES = true;
    public static boolean TIENE_CONFERENCIA_TIPO_PASE = true;
    public static boolean TIENE_FILTRO_CONFERENCIAS = true;
    public static boolean TITULO_CONFERENCIAS_TIPO = false;
    /**
     * Read for the exhibitor, activity and news menu entries. When false, each of them gets
     * filtro_sector=false in its Bundle, and the exhibitor entry also gets
     * filtro_sector_texto=false. When true, those keys are left unset.
     */
    public static boolean TIENE_FILTRO_SECTOR_EXPOSITORES = true;
    public static boolean TIENE_FILTRO_SECTOR_PRODUCTO = false;
    public static boolean TIENE_FILTRO_SECTOR_TEXTO = false;
    public static boolean TIENE_FILTRO_TIPO_PRODUCTO = false;
    public static boolean TIENE_FILTRO_PARTICIPANTES = false;
    public static boolean TIENE_DIAS_FALTAN= false;
    public static boolean TIENE_DOCS = false;
    public static boolean TIENE_CONTACTOS_EXPOSITOR_PARTICIPANTES = false;
    public static boolean TIENE_METEO = false;
    public static boolean MOSTRAR_STAND = true;
    public static boolean MOSTRAR_PABELLON = false;
    public static boolean MOSTRAS_DATOS_REDES_EXPOSITOR = true;
    public static boolean MOSTRAS_DATOS_DIRECCION_EXPOSITOR = true;

    public static boolean ACTUALIZA_ON_RESUME=true;

    public static boolean NOTICIAS_OFICIAL =false;
    /**
     * ACTIVIDADES_OFICIAL adds an Agenda menu entry filtered by Config.app.IdAgendaOficial;
     * NOTICIAS_OFICIAL is copied into the news entry's Bundle under noticias_oficial.
     */
    public static boolean ACTIVIDADES_OFICIAL =true;
    public static boolean multiRole =false;

    public static boolean notificacionPorSector =false;
    public static boolean pideSectores=false;
    public static final String WHERE_SECTOR = "  ";

    /**
     * Null until assigned elsewhere; nothing in this class creates the list.
     */
    public static List<ImageView> NETWORKING_LOCKS;

    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    public static long GMT_OFFSET = 60 * 60 * 1000;//1 hora
    public static String idioma="es";
    public static int ID_PONENTES=110;
    public static int ID_PERFIL_NETWORKING=0;
    public static int ID_CONTACTO_LOGIN=0;

    public static boolean primeraEjecucion=true;
    public static boolean agendaActiva=false;
    /**
     * Picks which fragment the MiAgenda menu entry opens: AgendaFragment when true,
     * MiAgendaFragment otherwise.
     */
    public static boolean AGENDA_EXPOSITORES=false;
    public static int ID_EXPOSITOR_AGENDA=0;

    public static String inscripcionURL="";
    public static String roles="";
    public static String email="";
    public static String password="";
    public static String rentadorCode="";
    /**
     * Wrapping Arrays.asList in an ArrayList makes the list resizable; it starts with the single
     * value 2.
     */
    public static List<Integer> TIPOS_AGENDA= new ArrayList<Integer>(Arrays.asList(2));

    /**
     * Server-provided settings. cargaOpcionesMenu reads many of its URL fields, so the menu gets
     * whatever values these fields hold when it runs.
     */
    public static App app=new App();

    /**
     * The Date constructor used here counts years from 1900 and months from zero, and it
     * interprets the values in the device's default time zone.
     */
    public static Date FECHA_EVENTO = new Date(119, 4, 7,  9, 30, 0);
    public static Date FECHA_EVENTO_FIN = new Date(119, 4, 9,  18, 30, 0);
    /**
     * cargaOpcionesMenu clears and refills this same list rather than replacing it, so any
     * reference to the list sees the new entries.
     */
    public static  List<MenuOption> opcionesMenu=new ArrayList<>();

    public static int SCAN_REQUEST_CODE=1001;


    /**
     * Builds the full synchronization list and publishes it to ChemplastDatabase.syncTasks, with
     * one SyncConfig per entity. The fifth argument, a boolean, follows the matching feature flag,
     * or the presence of login data for participants, conversations and appointments. Favourites,
     * visited exhibitors, MiAgenda, Perfil, ValoracionEvento and ConversacionEliminada are
     * registered with false.
     */
    public static void cargaEntidades(Context context) {
        // The new instance is discarded; only its construction matters here, and schemaReady is
        // raised right after it.
        new ChemplastDatabase(context);
        ChemplastDatabase.schemaReady=true;

        List<ChemplastDatabase.SyncConfig> sincronizaciones =
                new ArrayList<>();

        // Entries are appended in a fixed order, and the published list keeps that order.
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new App(), "", "", "", true));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new AppString(), "", "", "", true));
        // Both URLs are built even when email or password is empty; they are used only if the
        // check below finds both set.
        String urlParticipantes="https://servicespanel.eventos.example/APIC/DameParticipantes/?clave="+Config.WS_CLAVE+"&user="+ Uri.encode(Config.email) +"&password="+ Uri.encode(Config.password);
        String urlConversaciones="https://servicespanel.eventos.example/APIC/DameConversaciones/?clave="+Config.WS_CLAVE+"&user="+ Uri.encode(Config.email) +"&password="+ Uri.encode(Config.password);

        // Without both credentials the entries are still registered, with no URL and false, so
        // actualizaEntidadesConLogin can find them after login and set their url and enabled
        // fields.
        if (!Config.password.equals("") && !Config.email.equals("")) {
            sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Participante(), "", urlParticipantes, "", true));
            sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Conversacion(), "", urlConversaciones, "", true));
        } else {
            sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Participante(), "", "", "", false));
            sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Conversacion(), "", "", "", false));
        }
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new ParticipanteFavorito(), "", "", "", false));
        if ( Config.TIENE_NETWORKING_CHECK_CITAS ) {
            // Query order is email, then passext, the same string actualizaEntidadesConLogin
            // rebuilds later.
            String urlchecks = Config.WS_CHECK_CITAS+"?email=" + Uri.encode(Config.email) + "&passext=" + Uri.encode(Config.password);
            sincronizaciones.add( new ChemplastDatabase.SyncConfig(new MatchMakingCheck(), "", urlchecks, "", true));
        }

        // The city comes from a string resource and is URL-encoded before being appended to the
        // open ciudad parameter; unlike the login-dependent entries, this URL goes in the fourth
        // argument, not the third.
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Meteo(), "", "", Config.WS_METEO + Uri.encode(context.getString(R.string.ciudad)),  Config.TIENE_METEO));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new AppImage(), "", "", "", true));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new AppSponsor(), "", "", "", true));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Agenda(), "", "", "", Config.TIENE_AGENDA));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Doc(), "", "", "", Config.TIENE_DOCS));
        // Some entities pass a column name as the second argument, such as FechaModificacion,
        // Modificada or Modificado; the rest pass an empty string.
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Notificacion(), "FechaModificacion", "", "", Config.TIENE_MENSAJES));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Actividad(), "Modificada", "", "",Config.TIENE_ACTIVIDADES));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Actividad(), "Modificada", "", "", Config.TIENE_ACTIVIDADES));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new ElementoDibujo(), "", "", "", Config.TIENE_PLANO));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Expositor(), "FechaModificacion", "", "", Config.TIENE_EXPOSITORES));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Contacto(), "FechaModificacion", "", "", Config.TIENE_PONENTES));
        // Evento is the only entry built with a sixth argument, IdEvent.
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Evento(), "Modificado", "", "", Config.TIENE_CONFERENCIAS, "IdEvent"));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new ValoracionEvento(), "", "", "", false));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new EventosContacto(), "", "", "", Config.TIENE_PONENTES));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Modulo(), "", "", "", Config.TIENE_PLANO));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Noticia(), "Modificada", "", "", Config.TIENE_NOTICIAS));
        // Producto is the only entry whose transactional field is switched off here; every other
        // entry keeps the value its constructor sets.
        ChemplastDatabase.SyncConfig transaccion=new ChemplastDatabase.SyncConfig(new Producto(), "Modificado", "", "", Config.TIENE_EXPOSITORES);
        transaccion.transactional=false;
        sincronizaciones.add( transaccion);
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new ContactoExpositor(), "FechaModificacion", "", "", Config.TIENE_EXPOSITORES));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Sector(), "", "", "", true));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new ExpositorFavorito(), "", "", "", false));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new ExpositorVisitado(), "", "", "", false));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new SectorFavorito(), "", "", "", false));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new MiAgenda(), "", "", "", false));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new ExpositorDestacado(), "", "", "", Config.TIENE_EXPOSITORES));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Perfil(), "", "", "", false));
        sincronizaciones.add( new ChemplastDatabase.SyncConfig(new ConversacionEliminada(), "", "", "", false));
        String soloaceptadas="";
        if (TIENE_SOLO_CITAS_ACEPTADAS) {
            soloaceptadas = "&soloaceptadas=1";
        }
        if (!rentadorCode.equals("") && !email.equals("")) {
            if (TIENE_LOGIN_CON_PASSWORD) {
                sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Cita(), "", Config.WS_CITA + "?passext=" + Uri.encode(Config.password) + "&email=" + Uri.encode(Config.email) + soloaceptadas, "", true));
            } else {
                sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Cita(), "", Config.WS_CITA + "?xeriacode=" + Config.rentadorCode + "&email=" + Uri.encode(Config.email) + soloaceptadas, "", true));
            }
        } else {
            sincronizaciones.add( new ChemplastDatabase.SyncConfig(new Cita(), "", "", "", false));
        }
        // Published in one assignment once the list is complete, replacing any previous list;
        // actualizaEntidadesConLogin later edits the entries of this published list in place.
        ChemplastDatabase.syncTasks=sincronizaciones;
    }

    /**
     * Points the login-dependent entries already in ChemplastDatabase.syncTasks at fresh URLs and
     * enables them. Entries are changed in place and none are added, so cargaEntidades must have
     * run first: if syncTasks is null the loop throws NullPointerException, and a MatchMakingCheck
     * URL is applied only if an entry for it was registered.
     */
    public static void actualizaEntidadesConLogin(Context context) {
        List<ChemplastDatabase.SyncConfig> sincronizaciones = ChemplastDatabase.syncTasks;
        String urlParticipantes = "https://servicespanel.eventos.example/APIC/DameParticipantes/?clave=" + Config.WS_CLAVE + "&user=" + Uri.encode(Config.email) + "&password=" + Uri.encode(Config.password);
        String urlConversaciones = "https://servicespanel.eventos.example/APIC/DameConversaciones/?clave=" + Config.WS_CLAVE + "&user=" + Uri.encode(Config.email) + "&password=" + Uri.encode(Config.password);
        String soloaceptadas = "";
        if (TIENE_SOLO_CITAS_ACEPTADAS) {
            soloaceptadas = "&soloaceptadas=1";
        }
        // Defaults to the code-based appointment URL; a non-empty password switches it to the
        // passext form below. Example: password "p w" gives passext=p%20w.
        String urlcitas = Config.WS_CITA + "?xeriacode=" + Config.rentadorCode + "&email=" + Uri.encode(Config.email) + soloaceptadas;
        String urlchecks = Config.WS_CHECK_CITAS + "?email=" + Uri.encode(Config.email) + "&passext=" + Uri.encode(Config.password);
        if (!Config.password.equals("")) {
            urlcitas = Config.WS_CITA + "?email=" + Uri.encode(Config.email) + "&passext=" + Uri.encode(Config.password) + soloaceptadas;
        }

        // Each entry is tested against all four types independently. isAssignableFrom is true when
        // the entry's table class is the named type or a supertype of it.
        for (ChemplastDatabase.SyncConfig sincronizacion : sincronizaciones) {
            if (sincronizacion.table.getClass().isAssignableFrom(Cita.class)) {
                sincronizacion.url = urlcitas;
                // Enabled unconditionally, even if the credentials used in the URL are still
                // empty.
                sincronizacion.enabled = true;
            }
            if (sincronizacion.table.getClass().isAssignableFrom(Participante.class)) {
                sincronizacion.url = urlParticipantes;
                sincronizacion.enabled = true;
            }
            if (sincronizacion.table.getClass().isAssignableFrom(Conversacion.class)) {
                sincronizacion.url = urlConversaciones;
                sincronizacion.enabled = true;
            }
            if (sincronizacion.table.getClass().isAssignableFrom(MatchMakingCheck.class)) {
                sincronizacion.url = urlchecks;
                sincronizacion.enabled = true;
            }
        }
    }

    /**
     * Rebuilds the navigation menu from scratch; clearing it first means repeated calls do not
     * duplicate entries. Entries appear in the order of the checks below. The int argument is 0 or
     * 1 for each entry, and the boolean after it is true only for the networking group.
     */
    public static void cargaOpcionesMenu(Context context) {
        Config.opcionesMenu.clear();
        if (Config.TIENE_INICIO) {
            // ES_INICIO_WEB selects the bundled local page URL_HOME; otherwise the home entry
            // takes its URL from Config.app.URLInicio.
            if (Config.ES_INICIO_WEB) {
                Config.opcionesMenu.add(new MenuOption("Inicio", context.getString( R.string.opcion_inicio), R.drawable.ic_home, HomeActivity.class, 0, false, Config.URL_HOME));
            } else {
                Config.opcionesMenu.add(new MenuOption("Inicio", context.getString( R.string.opcion_inicio), R.drawable.ic_home, HomeActivity.class, 0, false, Config.app.URLInicio));
            }
        }
        if (Config.TIENE_AGENDA) {
            if (Config.AGENDA_EXPOSITORES) {
                Config.opcionesMenu.add(new MenuOption("MiAgenda", context.getString( R.string.opcion_mi_agenda), R.drawable.ic_agenda, AgendaFragment.class, 0, false, ""));

            } else {
                Config.opcionesMenu.add(new MenuOption("MiAgenda", context.getString( R.string.opcion_mi_agenda), R.drawable.ic_agenda, MiAgendaFragment.class, 0, false, ""));
            }
        }
        if (Config.TIENE_CONFERENCIAS) {
                // The first conference entry has no target class and an int argument of 0, while
                // the three after it have 1. Each of those three passes a filter on clasificacion1
                // that begins with " and ", so it can be appended to an existing condition.
                Config.opcionesMenu.add( new MenuOption(context.getString(R.string.opcion_congreso), context.getString(R.string.opcion_congreso), R.drawable.ic_conferencias, null, 0, false, app.URLConferencias, " "));
                Config.opcionesMenu.add( new MenuOption("Congreso de Química Aplicada e Industria 4.0", "Congreso de Química Aplicada e Industria 4.0", R.drawable.ic_conferencias, ConferenciasViewPagerFragment.class, 1, false, app.URLConferencias, " and clasificacion1='0' "));
                Config.opcionesMenu.add( new MenuOption("Congreso Europeo de Ingeniería del Plástico", "Congreso Europeo de Ingeniería del Plástico", R.drawable.ic_conferencias, ConferenciasViewPagerFragment.class, 1, false, app.URLConferencias, " and clasificacion1='105' "));
                Config.opcionesMenu.add( new MenuOption("Labtech Innovation Theatre", "Labtech Innovation Theatre", R.drawable.ic_conferencias, ConferenciasViewPagerFragment.class, 1, false, app.URLConferencias, " and clasificacion1='112'  "));
        }
        if (Config.TIENE_PONENTES) {
            Config.opcionesMenu.add( new MenuOption("Ponentes", context.getString( R.string.opcion_ponentes), R.drawable.ic_ponentes, PonentesFragment.class, 0, false, app.URLPonentes));

        }
        if (Config.ACTIVIDADES_OFICIAL) {
            Bundle parametros = new Bundle();
            parametros.putBoolean("filtro_sector", false);
            parametros.putBoolean("actividades_oficial", Config.ACTIVIDADES_OFICIAL);
            // Filters activities by exhibitor id; for example, an IdAgendaOficial of 7 gives " and
            // actividad.idexpositor=7 ".
            String filtro = " and actividad.idexpositor=" + Config.app.IdAgendaOficial + " ";

            Config.opcionesMenu.add( new MenuOption("Agenda", context.getString( R.string.opcion_agenda), R.drawable.ic_talleres, ExpositorListFragment.class, 0, false, app.URLAgenda, filtro, parametros));
        }
        // Added without any flag check, as are the Supporting_Partners, Media_Partners and
        // Contacto entries below.
        Config.opcionesMenu.add( new MenuOption("Nuestros_Partners", context.getString( R.string.opcion_nuestros_partners), R.drawable.ic_sponsors, WebFragment.class, 0, false, app.URLPatrocinadores,""));
        if (Config.TIENE_EXPOSITORES) {
            Bundle parametros = new Bundle();
            if (!Config.TIENE_FILTRO_SECTOR_EXPOSITORES) {
                parametros.putBoolean("filtro_sector", false);
                parametros.putBoolean("filtro_sector_texto", false);
            }
            // Restricts the exhibitor list to rows with expositor.tipo=2.
            Config.opcionesMenu.add( new MenuOption("Expositores", context.getString( R.string.opcion_expositores), R.drawable.ic_expositor, ExpositorListFragment.class, 0, false, app.URLExpositores," and expositor.tipo=2 ", parametros));
        }
        if (Config.TIENE_PRODUCTOS) {
            Config.opcionesMenu.add( new MenuOption(context.getString(R.string.opcion_productos), context.getString(R.string.opcion_productos), R.drawable.ic_producto, ProductosFragment.class, 1, false, app.URLProductos, " "));
        }
        if (Config.TIENE_ACTIVIDADES) {
            Bundle parametros = new Bundle();
            if (!Config.TIENE_FILTRO_SECTOR_EXPOSITORES) {
                parametros.putBoolean("filtro_sector", false);
            }
            Config.opcionesMenu.add( new MenuOption("Actividades", context.getString( R.string.opcion_actividades), R.drawable.ic_networking, ExpositorListFragment.class, 1, false, Config.app.URLActividades, "", parametros));
        }
        if (Config.TIENE_NOTICIAS) {
            Bundle parametros = new Bundle();
            if (!Config.TIENE_FILTRO_SECTOR_EXPOSITORES) {
                parametros.putBoolean("filtro_sector", false);
            }
            parametros.putBoolean("noticias_oficial", Config.NOTICIAS_OFICIAL);
            Config.opcionesMenu.add( new MenuOption("Noticias", context.getString(R.string.opcion_noticias), R.drawable.ic_noticias, ExpositorListFragment.class, 1, false, Config.app.URLNoticias, "", parametros));
        }
        if (Config.TIENE_PLANO) {
            if (Config.PLANO_IMAGEN) {
                // URL_PLANO_IMAGEN is used here only when it is non-empty and Config.app has no
                // usable URLPlano (app null, URLPlano null or empty). Otherwise
                // Config.app.URLPlano is used whenever it is non-null, even if empty, and
                // URL_PLANO_IMAGEN is the fallback.
                if (!Config.URL_PLANO_IMAGEN.equals("") && (Config.app == null || Config.app.URLPlano == null || Config.app.URLPlano.equals(""))) {
                    Config.opcionesMenu.add( new MenuOption("Plano", context.getString( R.string.opcion_plano), R.drawable.ic_plano, FloorPlanImageActivity.class, 0, false, Config.URL_PLANO_IMAGEN));
                } else {
                    String urlplano=Config.URL_PLANO_IMAGEN;
                    if (Config.app != null && Config.app.URLPlano != null) {
                        urlplano = Config.app.URLPlano;
                    }
                    Config.opcionesMenu.add( new MenuOption("Plano", context.getString( R.string.opcion_plano), R.drawable.ic_plano, FloorPlanImageActivity.class, 0, false, urlplano));
                }
            } else {
                // With PLANO_IMAGEN false, the menu opens FloorPlanFragment instead of the image
                // activity, with Config.app.URLPlano as its URL.
                Config.opcionesMenu.add( new MenuOption("Plano", context.getString( R.string.opcion_plano), R.drawable.ic_plano, FloorPlanFragment.class, 0, false, Config.app.URLPlano));
            }
        }

        Config.opcionesMenu.add( new MenuOption("Supporting_Partners", "Supporting Partners", R.drawable.ic_sponsors, WebFragment.class, 0, false, Config.app.URLMenu3,""));
        Config.opcionesMenu.add( new MenuOption("Media_Partners", context.getString( R.string.opcion_media_partners), R.drawable.ic_sponsors, WebFragment.class, 0, false, Config.app.URLMenu4,""));

        if (Config.TIENE_REDES) {
            Config.opcionesMenu.add( new MenuOption("Redes", context.getString( R.string.opcion_redes_sociales), R.drawable.ic_twitter, SocialNetworksActivity.class, 0, false, Config.app.URLRedesSociales));
        }

        // Comparing lower(grupo) makes the match ignore the letter case of the stored group name;
        // the Horarios, Como_llegar and Comite entries filter the same way.
        Config.opcionesMenu.add( new MenuOption("Contacto", context.getString( R.string.opcion_contacto), R.drawable.ic_contacto, FichaFragment.class, 0, false, Config.app.URLMenu5, " and lower(grupo)='contacto' "));

        // The English ficha URL is the default; an app language of es, in any letter case,
        // switches both Horarios and Como_llegar to the Spanish one.
        String fichaUrl=Config.app.URLFichaEn;
        if (AppUtils.getAppLanguage(context).toLowerCase().equals("es")) {
            fichaUrl=Config.app.URLFicha;
        }
        if (Config.TIENE_FICHA) {
            Config.opcionesMenu.add( new MenuOption("Horarios", context.getString( R.string.opcion_horarios), R.drawable.ic_horario, FichaFragment.class, 0, false, fichaUrl, " and lower(grupo)='horario' "));
            Config.opcionesMenu.add( new MenuOption("Como_llegar", context.getString( R.string.opcion_como_llegar), R.drawable.ic_como_llegar, FichaFragment.class, 0, false, fichaUrl, " and lower(grupo)='como_llegar' "));
        }
        if (Config.TIENE_COMITE) {
            Config.opcionesMenu.add( new MenuOption("Comite", context.getString(R.string.opcion_comite), R.drawable.ic_comite, FichaFragment.class, 0, false, Config.app.URLComite, " and lower(grupo)='comite' "));
        }
        // The Networking entry and its sub-entries are the only ones built with true as the sixth
        // argument.
        if (Config.TIENE_NETWORKING) {
            Config.opcionesMenu.add( new MenuOption("Networking", context.getString( R.string.opcion_networking), R.drawable.ic_networking, ParticipantesFragment.class, 0, true, ""));
            if (Config.TIENE_PERFIL) {
                Config.opcionesMenu.add( new MenuOption("Perfil", context.getString( R.string.opcion_perfil), R.drawable.ic_perfil, PerfilFragment.class, 1, true, ""));
            }
            Config.opcionesMenu.add( new MenuOption("Participantes", context.getString( R.string.opcion_participantes), R.drawable.ic_participantes, ParticipantesFragment.class, 1, true, ""));
            Config.opcionesMenu.add( new MenuOption("Conversaciones", context.getString( R.string.opcion_conversaciones), R.drawable.ic_conversaciones, ConversationsActivity.class, 1, true, ""));
            if (Config.TIENE_NOVEDADES) {
                Config.opcionesMenu.add( new MenuOption("Novedades", context.getString( R.string.opcion_novedades), R.drawable.ic_bombilla, NovedadesFragment.class, 1, true, ""));
            }
        }
        if (Config.TIENE_ACREDITACION) {
            Config.opcionesMenu.add( new MenuOption("Acreditacion", context.getString( R.string.opcion_acreditacion), R.drawable.ic_acreditacion, AccreditationFragment.class, 0, false, ""));
        }
        if (Config.TIENE_MENSAJES) {
            Config.opcionesMenu.add( new MenuOption("Mensajes", context.getString( R.string.opcion_mensajes), R.drawable.ic_campana, MessagesActivity.class, 0, false, Config.app.URLMensajes));
        }
        if (Config.TIENE_DOCS) {
            Config.opcionesMenu.add( new MenuOption("Docs", context.getString( R.string.opcion_docs), R.drawable.ic_documentos, DocsFragment.class, 0, false, Config.app.URLDocumentos));
        }
        if (Config.TIENE_COMO_LLEGAR_MENU) {
            Config.opcionesMenu.add( new MenuOption("ComoLlegar", context.getString( R.string.como_llegar), R.drawable.ic_mapa_small, DirectionsActivity.class, 0, false, ""));
        }
        if (Config.TIENE_DESCONECTAR) {
            Config.opcionesMenu.add( new MenuOption("cerrar_sesion", context.getString( R.string.opcion_cerrar_sesion), R.drawable.ic_desconectar, LogoutHandler.class, 0, false, ""));
        }
        if (Config.TIENE_CONFIGURACION) {
            Config.opcionesMenu.add( new MenuOption("Configuracion", context.getString( R.string.opcion_configuracion), R.drawable.ic_configuracion, SettingsActivity.class, 0, false, ""));
        }

    }



}
