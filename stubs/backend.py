#!/usr/bin/env python3
# Stand-in for the app's backend (https://app.parking-service.example/api/, http://app.service.example/app/)
# and for its picture and map hosts, which cannot be had on this machine. It keeps its state in memory,
# reads its catalogue from stubs/data*.json (data.json: the shared lots, shops and attractions), serves the files under stubs/static/ by path, and takes the
# pages of each area of the app from stubs/pages_*.py (run in this module's namespace).
# Usage: backend.py CERTDIR  (listens on 443 with CERTDIR/server.crt and server.key, and on 80)
import glob, json, os, random, ssl, sys, threading, time, uuid
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = {}
for name in sorted(glob.glob(os.path.join(HERE, 'data*.json'))):
	DATA.update(json.load(open(name, encoding='utf-8')))
STATIC = os.path.join(HERE, 'static')
LOCK = threading.Lock()
ACCOUNTS = {}	# UserID -> account
SESSIONS = {}	# Session -> UserID
OUTBOX = {}	# phone number -> last SMS text the stand-in "sent"
FEEDBACK = []
PAGES = {}


def page(f):
	PAGES[f.__name__] = f
	return f


CLOCK = [0]	# seconds the stand-in's clock runs ahead (GET /stand-in/clock?advance=N)


def clock():
	return time.time() + CLOCK[0]


def now():
	return time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(clock()))


def session_user(form):
	uid, since = SESSIONS.get(form.get('Session', ''), (None, 0))
	return ACCOUNTS.get(uid) if clock() - since < 86400 else None	# a session lasts a day


def envelope(user, **fields):
	ok = 'T' if user else 'F'
	reply = {'SessionFlag': ok, 'SessionMessage': '1' if user else '0', 'SessionMsg': '' if user else 'Session expired',
		'Flag': ok, 'Message': ''}
	reply.update(fields)
	return reply


def send_sms(tel, code):
	OUTBOX[tel] = '【e7.NET認證簡訊】您的驗證碼:' + code + '，請於App中輸入。'


def new_session(user):
	token = uuid.uuid4().hex
	SESSIONS[token] = (user['UserID'], clock())
	return token


for name in sorted(glob.glob(os.path.join(HERE, 'pages_*.py'))):
	exec(compile(open(name, encoding='utf-8').read(), name, 'exec'))


class Handler(BaseHTTPRequestHandler):
	protocol_version = 'HTTP/1.1'

	def reply(self, code, body, ctype):
		self.send_response(code)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def do_GET(self):
		path = urlparse(self.path).path
		if path.endswith('/PingPage.php'):
			return self.reply(200, b'OK', 'text/plain')
		if path.startswith('/stand-in/sms/'):	# the carrier's side: the last SMS sent to a number
			text = OUTBOX.get(path.rsplit('/', 1)[1])
			return self.reply(200 if text else 404, (text or '').encode('utf-8'), 'text/plain; charset=utf-8')
		if path == '/stand-in/clock':	# lets a run pass the stand-in's time, e.g. for what expires
			CLOCK[0] += int(parse_qs(urlparse(self.path).query)['advance'][0])
			return self.reply(200, str(clock()).encode(), 'text/plain')
		file = os.path.normpath(os.path.join(STATIC, path.lstrip('/')))
		if not file.startswith(STATIC) or not os.path.isfile(file):
			return self.reply(404, b'Not found', 'text/plain')
		with open(file, 'rb') as fp:
			self.reply(200, fp.read(), 'image/png' if file.endswith('.png') else 'image/jpeg')

	def do_POST(self):
		name = os.path.basename(urlparse(self.path).path)[:-len('.php')]
		body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8')
		form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
		if name not in PAGES:
			return self.reply(404, b'Not found', 'text/plain')
		with LOCK:
			result = PAGES[name](form)
		self.reply(200, json.dumps(result, ensure_ascii=False).encode('utf-8'), 'application/json; charset=utf-8')

	def log_message(self, fmt, *args):
		pass


def serve(server):
	threading.Thread(target=server.serve_forever, daemon=True).start()


if __name__ == '__main__':
	certs = sys.argv[1]
	https = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
	context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
	context.load_cert_chain(os.path.join(certs, 'server.crt'), os.path.join(certs, 'server.key'))
	https.socket = context.wrap_socket(https.socket, server_side=True)
	serve(https)
	serve(ThreadingHTTPServer(('127.0.0.1', 80), Handler))
	print('backend stand-in ready', flush=True)
	threading.Event().wait()
