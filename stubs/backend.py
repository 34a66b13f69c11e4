#!/usr/bin/env python3
# Stand-in for the app's backend (https://app.parking-service.example/api/, http://app.service.example/app/)
# and for its picture and map hosts, which cannot be had on this machine. It keeps its state in memory,
# reads its catalogue from stubs/data.json and serves the files under stubs/static/ by path.
# Usage: backend.py CERTDIR  (listens on 443 with CERTDIR/server.crt and server.key, and on 80)
import json, os, random, ssl, sys, threading, time, uuid
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = json.load(open(os.path.join(HERE, 'data.json'), encoding='utf-8'))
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


def now():
	return time.strftime('%Y-%m-%d %H:%M:%S')


def session_user(form):
	uid = SESSIONS.get(form.get('Session', ''))
	return ACCOUNTS.get(uid)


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
	SESSIONS[token] = user['UserID']
	return token


# ---- accounts ----

@page
def UserRegister(f):
	uid = f['UserID']
	if uid in ACCOUNTS:
		return {'Flag': 'F', 'Message': 'User ID already exist!'}
	user = {'UserID': uid, 'Pwd': f['UserPwd'], 'Tel': f['Tel'], 'UserType': f['UserType'], 'Auth': f['Auth'],
		'RegTime': now(), 'LastLoginTime': now(), 'LastLoginDevice': f.get('DeviceID', ''), 'Name': '', 'Gender': 'M',
		'Birthday': None, 'Mail': '', 'CarNo': [], 'Point': 0, 'TmpPwd': None, 'TmpPwdTime': 0, 'RegID': '',
		'ValidNum': '%06d' % random.randint(0, 999999)}
	ACCOUNTS[uid] = user
	send_sms(user['Tel'], user['ValidNum'])
	return {'Flag': 'T', 'Message': '', 'Session': new_session(user), 'SMSFlag': 'T'}


@page
def UserSMSValid(f):
	user = ACCOUNTS.get(f['UserID'])
	if user is None:
		return {'Flag': 'F', 'Message': 'Update failed'}
	if f['ValidNum'] != user['ValidNum']:
		return {'Flag': 'F', 'Message': 'Wrong ValidNum'}
	user['Auth'] = '13'
	return {'Flag': 'T', 'Message': ''}


@page
def UserSMSResend(f):
	user = ACCOUNTS.get(f['UserID'])
	if user is None:
		return {'Flag': 'F', 'Message': 'No user', 'StatusCode': -1}
	send_sms(user['Tel'], user['ValidNum'])
	return {'Flag': 'T', 'Message': '', 'StatusCode': 1}


@page
def UserLogin(f):
	user = ACCOUNTS.get(f['UserID'])
	if user is None:
		return {'Flag': 'F', 'LoginFlag': 'N', 'Message': 'No account', 'Session': ''}
	if f['UserPwd'] == user['Pwd']:
		flag = 'T'
	elif user['TmpPwd'] and f['UserPwd'] == user['TmpPwd']:
		flag = 'M' if time.time() - user['TmpPwdTime'] < 3600 else 'E'
	else:
		return {'Flag': 'F', 'LoginFlag': 'F', 'Message': 'Wrong password', 'Session': ''}
	if flag == 'M':
		user['Pwd'] = user['TmpPwd']
	if flag == 'E':
		return {'Flag': 'F', 'LoginFlag': 'E', 'Message': 'Temporary password expired', 'Session': ''}
	user['LastLoginTime'] = now()
	user['LastLoginDevice'] = f.get('DeviceID', '')
	return {'Flag': 'T', 'LoginFlag': flag, 'Message': '', 'Session': new_session(user)}


QUIZ = [('LastLoginTimeArr', 'LastLoginTime', 'SelectLastLoginTime'), ('RegTimeArr', 'RegTime', 'SelectRegTime'),
	('LastLoginDeviceArr', 'LastLoginDevice', 'SelectLastLoginDevice'), ('UserCarNoArr', 'CarNo', 'SelectUserCarNo'),
	('RegUserIDArr', 'UserID', 'SelectRegUserID')]


def quiz_answer(user, key):
	value = user[key]
	if key == 'CarNo':
		return value[0] if value else '無'
	return value


@page
def UserGetPwdForgetInf(f):
	user = ACCOUNTS.get(f['UserID'])
	if user is None:
		return {'Flag': 'F', 'StatusCode': -3}
	if user['UserType'] not in ('0', '1'):
		return {'Flag': 'F', 'StatusCode': -4}
	if user['TmpPwd'] and time.time() - user['TmpPwdTime'] < 3600:
		return {'Flag': 'F', 'StatusCode': -5, 'ValidTmpPwd': user['TmpPwd']}
	reply = {'Flag': 'T', 'StatusCode': 1}
	others = [u for u in ACCOUNTS.values() if u is not user]
	for arr, key, _ in QUIZ:
		options = {quiz_answer(user, key)}
		options.update(quiz_answer(u, key) for u in others[:3])
		options.add('以上皆非')
		reply[arr] = sorted(options)
	return reply


@page
def UserCheckPwdForgetInf(f):
	user = ACCOUNTS.get(f['UserID'])
	if user is None:
		return {'StatusCode': -3, 'GenTempPwd': ''}
	if any(f.get(sel) != quiz_answer(user, key) for _, key, sel in QUIZ):
		return {'StatusCode': 2, 'GenTempPwd': ''}
	user['TmpPwd'] = '%08d' % random.randint(0, 99999999)
	user['TmpPwdTime'] = time.time()
	return {'StatusCode': 1, 'GenTempPwd': user['TmpPwd']}


def version_tuple(v):
	return tuple(int(x) for x in v.split('.') if x.isdigit())


@page
def UserLoadingBasicInf(f):
	user = session_user(f)
	app = DATA['App']
	locations = [{k: l[k] for k in ('LocationPK', 'LocationName', 'Longitude', 'Latitude', 'Addr')}
		for l in DATA['Locations'] if l.get('EnablePhotoFindCar') == 'T']
	if user is None:
		return envelope(None, PhotoFindCarLocationList=locations)
	if f.get('RegID'):
		user['RegID'] = f['RegID']
	version = version_tuple(f.get('Version', '0'))
	return envelope(user, UserType=user['UserType'], Auth=user['Auth'], BindLocation='', UserID=user['UserID'],
		Tel=user['Tel'], EncodedSessionQRContent=f['Session'], UserPoint=user['Point'], GCMFlag='T' if user['RegID'] else 'F',
		CanUpdate=version < version_tuple(app['NewestVersion']), NeedUpdate=version < version_tuple(app['MinVersion']),
		NewestVersion=app['NewestVersion'], NewestReleaseTime=app['NewestReleaseTime'],
		NewestReleaseNote=app['NewestReleaseNote'], UnreadNum=unread(user), HasCar=len(user['CarNo']) > 0,
		HasNewPhotoFindCar=user.get('HasNewPhotoFindCar', 'F'), PhotoFindCarLocationList=locations)


def unread(user):
	return len([m for m in DATA['Messages'] if m['MsgPK'] not in user.setdefault('ReadMsg', {})])


@page
def UserPwdCheck(f):
	user = session_user(f)
	return envelope(user, CheckOK='T' if user and f['Pwd'] == user['Pwd'] else 'F')


@page
def UserPwdModify(f):
	user = session_user(f)
	if user:
		user['Pwd'] = f['NewPwd']
	return envelope(user, ModifyOK='T' if user else 'F')


@page
def UserGetRegData(f):
	user = session_user(f)
	if user is None:
		return envelope(None)
	return envelope(user, **{k: user[k] for k in ('Name', 'Gender', 'Birthday', 'Tel', 'Mail', 'UserID')})


@page
def UserUpdateRegData(f):
	user = session_user(f)
	if user:
		user.update(Name=f['Name'], Gender=f['Gender'], Birthday=f['Birthday'] or None, Mail=f['Email'])
	return envelope(user)


@page
def UserGetAppFunctionList(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	return envelope(user, StatusCode=1, FunctionList=DATA['AppFunctions'])


@page
def UserAddAdvice(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	FEEDBACK.append(dict(f, UserID=user['UserID'], Time=now()))
	return envelope(user, StatusCode=1)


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
