#!/usr/bin/env python3
"""Stand-in for the event web service (/ivent/..., also /api/...) and the networking API (/APIC/...) that the app
calls under the host names services.eventos.example, servicespanel.eventos.example, services.example,
services.events.example, services.eventhost.example, api.example and panel.example (see stubs/hosts).

It serves the rows of stubs/data/<Table>.json, the pages of stubs/data/pages.json and the images of stubs/data/img,
keeps every change (citas, checks, comments, ratings, messages, profiles) in memory and stores uploaded images
in stubs/run/uploads, so each start begins again from stubs/data. Keys starting with "_" are the stand-in's own (owners, credentials) and are never sent.
Event and cita times are wall-clock times sent as if they were UTC, as the app formats them in GMT.
Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, stubs/run/cert.pem and key.pem made by start.sh).
"""
import email.parser
import json
import os
import re
import shutil
import ssl
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA, RUN = os.path.join(HERE, 'data'), os.path.join(HERE, 'run')
UPLOADS = os.path.join(RUN, 'uploads')
T = {f[:-5]: json.load(open(os.path.join(DATA, f), encoding='utf-8'))
     for f in os.listdir(DATA) if f.endswith('.json') and f != 'pages.json'}
PAGES = json.load(open(os.path.join(DATA, 'pages.json'), encoding='utf-8'))
T.update(Comentario=[], Valoracion=[])
LOCK = threading.Lock()

TABLES = {'DameAppSettings': 'App', 'DameAppStrings': 'AppString', 'DameNotificaciones': 'Notificacion',
          'DameDatosAgenda': 'Agenda', 'DameDocsApp': 'Doc', 'DameEventosApp': 'Evento', 'DameExpositores': 'Expositor',
          'DameContactosApp': 'Contacto', 'DameModulos': 'Modulo', 'DameElementosDibujo': 'ElementoDibujo',
          'DameSectores': 'Sector', 'DameEventosContactosApp': 'EventosContacto',
          'DameContactosExpositor': 'ContactoExpositor', 'DameNoticias': 'Noticia', 'DameProductos': 'Producto',
          'DameExpositoresDestacados': 'ExpositorDestacado', 'DameActividades': 'Actividad',
          'DameAppImages': 'AppImage', 'DameAppSponsors': 'AppSponsor', 'DameWeather': 'Meteo'}
STAMPS = {'Notificacion': 'FechaModificacion', 'Actividad': 'Modificada', 'Expositor': 'FechaModificacion',
          'Contacto': 'FechaModificacion', 'Evento': 'Modificado', 'Noticia': 'Modificada', 'Producto': 'Modificado',
          'ContactoExpositor': 'FechaModificacion'}
VERSIONS = {'IOSVersion': '1.0', 'AndroidVersion': '1.0'}
QR_URL = 'http://services.eventos.example/img/qr.png?c='  # QR is the URL of the code's QR image, which the app loads


def ms(d):
    return int(re.search(r'-?\d+', d).group()) if d and d != 'null' else 0


def jdate(t):
    return '/Date(%d)/' % t


def public(row):
    return {k: v for k, v in row.items() if not k.startswith('_')}


def next_id(table, key):
    return max([r[key] for r in T[table]] + [0]) + 1


def contact(q):
    """The Contacto whose e-mail (email or user) matches with its code (xeriacode) or password (passext, pwd, password)."""
    mail = (q.get('email') or q.get('user') or '').strip().lower()
    for c in T['Contacto']:
        if mail and c.get('_Email', '').lower() == mail and (
                (q.get('xeriacode') and q['xeriacode'] == c['_Codigo'])
                or any(q.get(k) and q[k] == c['_Password'] for k in ('passext', 'pwd', 'password'))):
            return c


def perfil(q):
    c = contact(q)
    return c and next((p for p in T['Perfil'] if p['IdUsuario'] == c['IdContacto']), None)


def participante(p):
    return next(x for x in T['Participante'] if x['IdPerfil'] == p['IdPerfil'])


def citas(c, q={}):
    return [r for r in T['Cita'] if c['IdContacto'] in (r['_IdContactoOrigen'], r['IdContactoDestino'])
            and (q.get('soloaceptadas') != '1' or r['Estado'] == 1)]


def fecha(q):
    """fecha as epoch ms, or "yyyy-MM-dd HH:mm" (or "yyyy-MM-dd" plus hora "HH:mm") read as wall-clock time."""
    f = (q.get('fecha', '') + ' ' + q.get('hora', '')).strip()
    if f.isdigit():
        return int(f)
    return int(datetime.strptime(f, '%Y-%m-%d %H:%M').replace(tzinfo=timezone.utc).timestamp() * 1000)


def conversacion(r, me):
    """A stored message as the participant me sees it: IdContacto is the other participant."""
    mine = r['_De'] == me
    return dict(public(r), IdContacto=r['IdContacto'] if mine else r['_De'], EnviasTu=mine)


def dame(table, q):
    rows, stamp = T[table], STAMPS.get(table)
    if stamp and q.get('f'):
        rows = [r for r in rows if ms(r[stamp]) > int(q['f'])]
    return [public(r) for r in rows]


def dame_citas(q, **_):
    c = contact(q)
    return [public(r) for r in citas(c, q)] if c else 'error: email o código no válidos'


def dame_checks(q, body=None, **_):
    """GET: the caller's checks. POST (a JSON array): stores them, each with the IdCita of its accepted cita."""
    c = contact(q)
    if not c:
        return 'error: email o contraseña no válidos'
    if body is None:
        return [public(r) for r in T['MatchMakingCheck'] if r['IdContacto'] == c['IdContacto']]
    rows, me = json.loads(body or '[]'), c['IdContacto']
    codes = {x['IdContacto']: x['_Codigo'] for x in T['Contacto'] if '_Codigo' in x}
    accepted = [x for x in citas(c) if x['Estado'] == 1]
    other = lambda x: x['_IdContactoOrigen'] if x['IdContactoDestino'] == me else x['IdContactoDestino']
    for r in rows:  # the cita is found by the other party's code, else by IdContactoCita (the cita's IdContactoDestino)
        r.pop('_id', None)
        r['IdCita'] = r.get('IdCita') or next((x['IdCita'] for x in accepted if codes.get(other(x), 0) in (r.get('Codigo'), r.get('CodigoManual'))), 0) \
            or next((x['IdCita'] for x in accepted if x['IdContactoDestino'] == r.get('IdContactoCita')), 0)
        r.update(IdMatchmakingCheck=next_id('MatchMakingCheck', 'IdMatchmakingCheck'), IdContacto=c['IdContacto'])
        T['MatchMakingCheck'].append(r)
    return rows


def pide_cita(q, **_):
    c = contact(q)
    e = next((x for x in T['Expositor'] if str(x['IdExpositor']) == q.get('idexpositor')), None)
    if not c or not e:
        return 'error: email, código o expositor no válidos'
    try:
        start = fecha(q)
    except ValueError:
        return 'error: fecha no válida'
    row = dict(IdCita=next_id('Cita', 'IdCita'), IdCuentaDestino=e['IdExpositor'], IdContactoDestino=0, Estado=0,
               Inicio=jdate(start), Fin=jdate(start + 30 * 60000), Notas=q.get('notas', ''), NotasComunicacion='',
               Lugar=e['Stand'], _IdContactoOrigen=c['IdContacto'])
    T['Cita'].append(row)
    return public(row)


def cambia_cita(q, **_):
    c = contact(q)
    r = c and next((x for x in citas(c) if str(x['IdCita']) == q.get('idcita')), None)
    if not r:
        return 'error: cita no encontrada'
    r['Estado'] = 1 if q.get('estado') == '1' else 2  # the app sends 1 to accept, 0 to reject; 2 is rejected
    if q.get('notas'):
        r['NotasComunicacion'] = q['notas']
    return public(r)


def valida(q, **_):
    c = contact(q)
    if not c:
        return 'error: email o código no válidos'
    return dict(VERSIONS, ContactId=c['IdContacto'], Nombre=c['NombreCompleto'], Empresa=c['Empresa2'],
                QR=QR_URL + c['_Codigo'], TieneCitas=bool(citas(c)))


def envia(table, field):
    def store(q, **_):
        if not any(str(e['IdEvent']) == q.get('idRegistro') for e in T['Evento']):
            return 'error: registro no encontrado'
        if field == 'valor' and not q.get('valor', '').isdigit():
            return 'error: valor no válido'
        T[table].append({k: q.get(k, '') for k in ('tabla', 'idRegistro', 'deviceid', field)})
        return 'ok'
    return store


def login(q, **_):
    p = perfil(q)
    return public(p) if p else 'error: usuario o contraseña incorrectos'


def dame_participantes(q, **_):
    p = perfil(q)
    return [public(x) for x in T['Participante'] if x['IdPerfil'] != p['IdPerfil']] if p else 'error: usuario o contraseña incorrectos'


def dame_conversaciones(q, **_):
    p = perfil(q)
    if not p:
        return 'error: usuario o contraseña incorrectos'
    me = participante(p)['IdParticipante']
    return [conversacion(r, me) for r in T['Conversacion'] if me in (r['_De'], r['IdContacto'])]


def envia_mensaje(q, **_):
    p = perfil(q)
    if not p or not q.get('mensaje') or not any(str(x['IdParticipante']) == q.get('idcontacto') for x in T['Participante']):
        return 'error: usuario, destinatario o mensaje no válidos'
    me = participante(p)['IdParticipante']
    row = dict(IdConversacion=next_id('Conversacion', 'IdConversacion'), IdContacto=int(q['idcontacto']), Estado=0,
               EnviasTu=True, Mensaje=q['mensaje'], Creada=jdate(int(time.time() * 1000)), FechaLeida=jdate(0), _De=me)
    T['Conversacion'].append(row)
    return conversacion(row, me)


def actualiza_intereses(q, **_):
    p = perfil(q)
    if not p:
        return 'error: usuario o contraseña incorrectos'
    p['DescripcionIntereses'] = participante(p)['Intereses'] = q.get('intereses', '')
    if q.get('subsector'):
        p['SubSector'] = q['subsector']
    return 'ok'


def sube(kind, flag):
    """Stores the multipart-uploaded image (field "imagen", else the first part) as Dame<kind>-<IdPerfil>."""
    def store(q, body=None, ctype='', **_):
        p = perfil(q)
        if not p or not body:
            return 'error: usuario o imagen no válidos'
        msg = email.parser.BytesParser().parsebytes(b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + body)
        parts = msg.get_payload() if msg.is_multipart() else []
        part = next((m for m in parts if m.get_param('name', header='content-disposition') == 'imagen'), parts[0] if parts else None)
        os.makedirs(UPLOADS, exist_ok=True)
        with open(os.path.join(UPLOADS, 'Dame%s-%d' % (kind, p['IdPerfil'])), 'wb') as f:
            f.write(part.get_payload(decode=True) if part else body)
        p[flag] = participante(p)[flag] = True
        return 'ok'
    return store


def imagen(method, q, rest):
    """DameLogo…/DameFoto…: an uploaded image for that id, else the stand-in's logo or photo."""
    i = rest[0] if rest else q.get('idc') or q.get('id') or '0'
    up = os.path.join(UPLOADS, '%s-%s' % (method, i))
    path = up if os.path.exists(up) else os.path.join(DATA, 'img', 'foto.png' if 'Foto' in method else 'logo.png')
    data = open(path, 'rb').read()
    return 'image/jpeg' if data[:2] == b'\xff\xd8' else 'image/png', data


IVENT = {'DameCitas': dame_citas, 'DameMatchMakingCheck': dame_checks, 'SubeMatchMakingCheck': dame_checks,
         'PideCita': pide_cita, 'CambiaCita': cambia_cita, 'ValidaRentadorCode': valida,
         'EnviaComentario': envia('Comentario', 'texto'), 'EnviaValoracion': envia('Valoracion', 'valor')}
APIC = {'login': login, 'DameParticipantes': dame_participantes, 'DameConversaciones': dame_conversaciones,
        'EnviaMensaje': envia_mensaje, 'ActualizaInteresesPerfil': actualiza_intereses,
        'SubeFotoUsuario': sube('FotoUsuario', 'TieneFoto'), 'SubeLogoUsuario': sube('LogoUsuario', 'TieneLogo')}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self, body=None):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        parts = [p for p in url.path.split('/') if p]
        head, method = (parts + ['', ''])[:2]
        rest = parts[3:] if head in ('ivent', 'api') else parts[2:]
        with LOCK:
            if head == 'pages' and method[:-5] in PAGES:
                out = 'text/html; charset=utf-8', PAGES[method[:-5]].encode('utf-8')
            elif head == 'img' and os.path.isfile(os.path.join(DATA, 'img', method)):
                out = 'image/png', open(os.path.join(DATA, 'img', method), 'rb').read()
            elif head in ('ivent', 'api', 'APIC') and re.match(r'Dame(Logo|Foto)', method):
                out = imagen(method, q, rest)
            elif head in ('ivent', 'api') and method in TABLES:
                out = dame(TABLES[method], q)
            elif head in ('ivent', 'api') and method in IVENT or head == 'APIC' and method in APIC:
                out = (IVENT if head != 'APIC' else APIC)[method](q, body=body, ctype=self.headers.get('Content-Type', ''))
            else:
                out = None
        if out is None:
            return self.send_error(404)
        if isinstance(out, str):
            out = 'text/plain; charset=utf-8', out.encode('utf-8')
        elif not isinstance(out, tuple):
            out = 'application/json; charset=utf-8', json.dumps(out).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', out[0])
        self.send_header('Content-Length', str(len(out[1])))
        self.end_headers()
        self.wfile.write(out[1])

    def do_POST(self):
        self.do_GET(self.rfile.read(int(self.headers.get('Content-Length') or 0)))


def serve(port, context=None):
    httpd = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    if context:
        httpd.socket = context.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=httpd.serve_forever, daemon=True).start()


if __name__ == '__main__':
    shutil.rmtree(UPLOADS, ignore_errors=True)  # every start begins from stubs/data
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(os.path.join(RUN, 'cert.pem'), os.path.join(RUN, 'key.pem'))
    serve(443, tls)
    serve(80)
    threading.Event().wait()
