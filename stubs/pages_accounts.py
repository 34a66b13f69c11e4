# Stand-in backend pages (see backend.py): sign-up, SMS check, login, forgotten password, loading,
# password change, profile and feedback. Members that the operator made (a VIP with Auth 17, a
# shop's staff with UserType 2) come from data.json.
def new_account(uid, pwd, tel, user_type, auth, device=''):
	ACCOUNTS[uid] = {'UserID': uid, 'Pwd': pwd, 'Tel': tel, 'UserType': user_type, 'Auth': auth,
		'RegTime': now(), 'LastLoginTime': now(), 'LastLoginDevice': device, 'Name': '', 'Gender': 'M',
		'Birthday': None, 'Mail': '', 'CarNo': [], 'Point': 0, 'TmpPwd': None, 'TmpPwdTime': 0, 'RegID': '',
		'ValidNum': '%06d' % random.randint(0, 999999)}
	return ACCOUNTS[uid]


for m in DATA.get('Members', []):
	new_account(m['UserID'], m['Pwd'], m['UserID'], m['UserType'], m['Auth'])


@page
def UserRegister(f):
	uid = f['UserID']
	if uid in ACCOUNTS:
		return {'Flag': 'F', 'Message': 'User ID already exist!'}
	user = new_account(uid, f['UserPwd'], f['Tel'], f['UserType'], f['Auth'], f.get('DeviceID', ''))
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
	pwd = f.get('UserPwd', '')
	if pwd == user['Pwd']:
		flag = 'T'
	elif user['TmpPwd'] and pwd == user['TmpPwd']:
		flag = 'M' if clock() - user['TmpPwdTime'] < 3600 else 'E'
	else:
		return {'Flag': 'F', 'LoginFlag': 'F', 'Message': 'Wrong password', 'Session': ''}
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


def decoys(key, answer):
	# Three made-up choices beside the answer, so that no other member's data is shown.
	if key in ('LastLoginTime', 'RegTime'):
		t = time.mktime(time.strptime(answer, '%Y-%m-%d %H:%M:%S'))
		return [time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(t - d * 86400 - d * 3671)) for d in (3, 17, 45)]
	if key == 'LastLoginDevice':
		return [str(uuid.uuid4()) for _ in range(3)]
	if key == 'CarNo':
		return ['%s-%04d' % (random.choice(['ABC', 'KLM', 'XYZ']), random.randint(0, 9999)) for _ in range(3)]
	return ['09%08d' % random.randint(0, 99999999) for _ in range(3)]


@page
def UserGetPwdForgetInf(f):
	user = ACCOUNTS.get(f['UserID'])
	if user is None:
		return {'Flag': 'F', 'StatusCode': -3}
	if user['UserType'] not in ('0', '1'):
		return {'Flag': 'F', 'StatusCode': -4}
	if user['TmpPwd'] and clock() - user['TmpPwdTime'] < 3600:
		return {'Flag': 'F', 'StatusCode': -5, 'ValidTmpPwd': user['TmpPwd']}
	reply = {'Flag': 'T', 'StatusCode': 1}
	for arr, key, _ in QUIZ:
		answer = quiz_answer(user, key)
		reply[arr] = sorted([answer] + decoys(key, answer))
	return reply


@page
def UserCheckPwdForgetInf(f):
	user = ACCOUNTS.get(f['UserID'])
	if user is None:
		return {'StatusCode': -3, 'GenTempPwd': ''}
	if any(f.get(sel) != quiz_answer(user, key) for _, key, sel in QUIZ):
		return {'StatusCode': 2, 'GenTempPwd': ''}
	user['TmpPwd'] = '%08d' % random.randint(0, 99999999)
	user['TmpPwdTime'] = clock()
	return {'StatusCode': 1, 'GenTempPwd': user['TmpPwd']}


def version_tuple(v):
	return tuple(int(x) for x in v.split('.') if x.isdigit())


@page
def UserLoadingBasicInf(f):
	user = session_user(f)
	app = DATA['App']
	locations = [{k: l[k] for k in ('LocationPK', 'LocationName', 'Longitude', 'Latitude', 'Addr')}
		for l in DATA.get('Locations', []) if l.get('EnablePhotoFindCar') == 'T']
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
	return len([m for m in DATA.get('Messages', []) if m['MsgPK'] not in user.setdefault('ReadMsg', {})])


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
