#!/usr/bin/env python3
"""Stand-in for the Kuaizhan back end and the KzPush push server, which can't be had.

Port 80: the Kuaizhan hosts (www/app/pv/api/club.kuaizhan.com and the site's own host), by path.
Port 1818: the push server (JSON bodies). Answers come from state only: site.json (the site's
data) and what this server issued or stored (tokens, users, devices, counters, acks, uploads).
GET /_state shows it; POST /_state merges a JSON object into the site data; POST /_reset reloads
site.json and clears the rest. Usage: python3 server.py [SITE_JSON [HOST [PORT [PUSH_PORT [CERT KEY]]]]]
With CERT and KEY (PEM files), the push server speaks HTTPS.
"""
import email.parser, email.policy, hashlib, io, json, os, secrets, ssl, sys, threading, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

ARGS = sys.argv[1:] + [None] * 6
SITE_FILE = ARGS[0] or os.path.join(os.path.dirname(os.path.abspath(__file__)), 'site.json')
LOCK = threading.Lock()  # one request at a time reads or changes the state
SITE, S, FILES = {}, {}, {}  # site data; the state /_state shows; upload bytes by number


def reset():
    with open(SITE_FILE, encoding='utf-8') as f:
        SITE.clear(); SITE.update(json.load(f))
    FILES.clear(); S.clear()
    S.update(counters={}, accessTokens={}, devices={}, pushTokens={}, usersByDevice={}, acks=[], uploads=[])


def merge(dst, src):  # deep merge of objects; other values replace
    for k, v in src.items():
        if isinstance(v, dict) and isinstance(dst.get(k), dict): merge(dst[k], v)
        else: dst[k] = v


def make_gif(w=16, h=16):
    """A two-colour checked GIF. 7-bit LZW codes (8 bits wide), a clear code every 100 pixels
    so the width never grows: each code is one byte."""
    px = [(x // 4 + y // 4) % 2 for y in range(h) for x in range(w)]
    data = bytes(sum(([128] + px[i:i + 100] for i in range(0, len(px), 100)), []) + [129])
    blocks = b''.join(bytes([len(data[i:i + 255])]) + data[i:i + 255] for i in range(0, len(data), 255))
    size = w.to_bytes(2, 'little') + h.to_bytes(2, 'little')
    palette = bytes([255, 255, 255, 0, 120, 215]) + bytes(3 * 126)
    return b'GIF89a' + size + b'\xf6\0\0' + palette + b',\0\0\0\0' + size + b'\0\x07' + blocks + b'\0;'


def make_apk():  # an APK is a zip; this one only names the version it stands for
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w') as z:
        z.writestr('stub.txt', 'site %s versioncode %s\n' % (SITE['siteId'], SITE['version']['versioncode']))
    return buf.getvalue()


def sign_ok(b):  # md5 hex of str(accessId) + accessKey + str(timestamp), for the known access id
    p, aid, ts = SITE['push'], b.get('accessId'), b.get('timestamp')
    return str(aid) == str(p['accessId']) and ts is not None and \
        b.get('sign') == hashlib.md5(f"{aid}{p['accessKey']}{ts}".encode()).hexdigest()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):  # quiet unless STUB_LOG is set
        if os.environ.get('STUB_LOG'): sys.stderr.write('stub: ' + fmt % args + '\n')

    def send(self, code, body=b'', ctype='application/json; charset=utf-8'):
        if not isinstance(body, bytes): body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype); self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        if self.command != 'HEAD': self.wfile.write(body)

    def err(self, code, msg, ret=None):
        self.send(code, {'ret': ret or code, 'msg': msg})

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.raw.decode()).items()}

    def handle_any(self):
        u = urlsplit(self.path)
        self.q = {k: v[0] for k, v in parse_qs(u.query).items()}
        self.raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        parts = [unquote(p) for p in u.path.split('/') if p]
        try:
            with LOCK:
                if u.path == '/_state':
                    if self.command == 'POST': merge(SITE, json.loads(self.raw or b'{}'))
                    return self.send(200, dict(S, site=SITE))
                if (self.command, u.path) == ('POST', '/_reset'): reset(); return self.send(200, {'ret': 0})
                return (self.push if self.server.push else self.kuaizhan)(self.command, u.path, parts)
        except (ValueError, KeyError, TypeError, AttributeError) as e:
            return self.err(400, 'bad request: %r' % e)

    do_GET = do_POST = do_DELETE = do_HEAD = handle_any

    # ---- Kuaizhan hosts (port 80) ----
    def kuaizhan(self, m, path, parts):
        site, toks = SITE['siteId'], S['accessTokens']
        if path == '/site/ajax-site-public-info':  # ClubService.getNaviInfo -> NaviInfo
            if self.q.get('site_id') != site: return self.send(200, {'ret': 1, 'msg': 'no such site'})
            return self.send(200, {'ret': 0, 'data': {'fontUrl': SITE['fontUrl'], 'siteName': SITE['siteName'],
                                                      'navaDataDetail': {'menuItemList': SITE['menuItemList']}}})
        if (m, path) == ('POST', '/club/apiv1/union/app-wx-login'):  # -> the access token, a JSON string
            f = self.form()
            if f.get('site_id') != site: return self.err(404, 'no such site', 1)
            if not f.get('code'): return self.err(400, 'no code')
            token = secrets.token_hex(16)
            toks[token] = 'wx-' + f['code']
            return self.send(200, json.dumps(token).encode())
        if path == '/passport/main/api/app/users/me':  # -> UserInfo of an issued token
            if self.q.get('access_token') not in toks: return self.err(401, 'not signed in')
            return self.send(200, {'userDetail': {'userId': toks[self.q['access_token']]}})
        what = 'version' if len(parts) == 3 and parts[0] == 'app' and parts[2] == 'check-site-version' else \
            'loading' if len(parts) == 4 and parts[:3] == ['app', 'config', 'loading'] else None
        if what:  # ApplicationService.checkVersion / getLoadingInfo: the app's request token is wanted
            if self.headers.get('X-APP-Request-Token') != SITE['appRequestToken']:
                return self.err(403, 'bad X-APP-Request-Token')
            if site not in parts: return self.err(404, 'no such site', 1)
            return self.send(200, SITE[what])
        if (m, path) == ('POST', '/newInc'):  # statistics: count per traceId, traceKey
            f = self.form()
            if not f.get('traceId') or not f.get('traceKey'): return self.err(400, 'traceId, traceKey wanted')
            c = S['counters'].setdefault(f['traceId'], {})
            c[f['traceKey']] = c.get(f['traceKey'], 0) + 1
            return self.send(200, ctype='text/plain')
        if (m, path) == ('POST', '/club/apiv1/me/upload'): return self.upload()
        if parts[:1] == ['uploads'] and len(parts) == 3:
            f = FILES.get(parts[1])
            if not f or f[0] != parts[2]: return self.err(404, 'no such upload')
            return self.send(200, f[2], f[1])
        if path == '/static/loading.gif': return self.send(200, make_gif(), 'image/gif')
        if path == '/static/app.apk': return self.send(200, make_apk(), 'application/vnd.android.package-archive')
        if path == '/static/iconfont.ttf':
            with open(SITE['fontFile'], 'rb') as fh: return self.send(200, fh.read(), 'font/ttf')
        for it in SITE['menuItemList']:  # the site's own pages: one per navigation item
            j = urlsplit(it.get('jumpUrl') or '')
            if j.netloc == self.headers.get('Host') and (j.path or '/') == path and m in ('GET', 'HEAD'):
                links = ''.join('<li><a href="%s">%s</a>' % (i['jumpUrl'], i['name']) for i in SITE['menuItemList'])
                return self.send(200, ('<!doctype html><meta charset="utf-8"><title>%s - %s</title><h1>%s</h1><ul>%s</ul>'
                                       % (it['name'], SITE['siteName'], it['name'], links)).encode(), 'text/html; charset=utf-8')
        self.err(404, 'no such path')

    def upload(self):  # multipart, field "file" -> {"data": URL of the stored file}
        ctype = self.headers.get('Content-Type', '')
        if not ctype.startswith('multipart/form-data'): return self.err(400, 'multipart/form-data wanted')
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b'Content-Type: ' + ctype.encode() + b'\r\n\r\n' + self.raw)
        part = next((p for p in msg.iter_parts() if p.get_param('name', header='content-disposition') == 'file'), None)
        if part is None or not part.get_filename(): return self.err(400, 'no "file" part')
        name, data = os.path.basename(part.get_filename()) or 'file', part.get_payload(decode=True) or b''
        cookie = dict(c.strip().split('=', 1) for c in self.headers.get('Cookie', '').split(';') if '=' in c)
        n = str(len(S['uploads']) + 1)
        url = 'http://%s/uploads/%s/%s' % (self.headers.get('Host', '127.0.0.1'), n, quote(name))
        FILES[n] = (name, part.get_content_type(), data)
        S['uploads'].append({'n': int(n), 'filename': name, 'type': part.get_content_type(), 'size': len(data),
                             'url': url, 'userId': S['accessTokens'].get(cookie.get('access_token'))})
        self.send(200, {'data': url})

    # ---- push server (port 1818): every call is signed ----
    def push(self, m, path, parts):
        b, devs = json.loads(self.raw or b'{}'), S['devices']
        if not sign_ok(b): return self.err(403, 'bad accessId or sign')
        if (m, path) == ('POST', '/api/v1/devices/device'):
            dev = secrets.token_hex(12)
            devs[dev] = {'accessId': str(b['accessId'])}
            return self.send(200, {'ret': 0, 'data': {'deviceToken': dev}})
        if (m, path) == ('POST', '/api/v1/tokens/token'):
            if b.get('clientId') not in devs: return self.err(403, 'unknown clientId')
            tok = secrets.token_hex(16)
            S['pushTokens'][tok] = {'deviceToken': b['clientId'], 'ttl': b.get('ttl')}
            return self.send(200, {'ret': 0, 'data': {'token': tok}})
        if b.get('deviceToken') not in devs: return self.err(403, 'unknown deviceToken')
        if (m, path) == ('POST', '/api/v1/stats/inc'):
            S['acks'].append({k: b.get(k) for k in ('pushId', 'deviceToken', 'receive')})
            return self.send(200, {'ret': 0})
        if path == '/api/v1/devices/user' and m in ('POST', 'DELETE'):
            if not b.get('userId'): return self.err(400, 'no userId')
            users = S['usersByDevice'].setdefault(b['deviceToken'], [])
            if m == 'POST' and b['userId'] not in users: users.append(b['userId'])
            if m == 'DELETE' and b['userId'] in users: users.remove(b['userId'])
            return self.send(200, {'ret': 0})
        self.err(404, 'no such path')


if __name__ == '__main__':
    reset()
    host, port, push_port = ARGS[1] or '127.0.0.1', int(ARGS[2] or 80), int(ARGS[3] or 1818)
    servers = [ThreadingHTTPServer((host, p), Handler) for p in (port, push_port)]
    servers[0].push, servers[1].push = False, True
    if ARGS[4]:
        tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        tls.load_cert_chain(ARGS[4], ARGS[5])
        servers[1].socket = tls.wrap_socket(servers[1].socket, server_side=True)
    threading.Thread(target=servers[1].serve_forever, daemon=True).start()
    sys.stderr.write('stub server: Kuaizhan on %s:%d, push on :%d\n' % (host, port, push_port))
    try: servers[0].serve_forever()
    except KeyboardInterrupt: pass
