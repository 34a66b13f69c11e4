# Stand-in backend pages (see backend.py) for the "My" page: ID card (points, parking tickets), message
# center, nearby lots/shops/attractions, jokes and weather for the shake page; the push id's removal;
# and the shop counter's side that scans a member's ID QR (not a page of the app).


def tickets(user):
	result = []
	for t in user.setdefault('Tickets', []):
		expire = t['BuildTime'] + int(t['TicketDay']) * 86400
		shop = next(s for s in DATA['Shops'] if s['ShopPK'] == t['ShopPK'])
		result.append({'TicketDay': str(t['TicketDay']), 'ExpireUnixTime': expire,
			'ExpireTime': time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(expire)),
			'TicketLocationList': [{'LocationName': l['LocationName']} for l in DATA['Locations'] if l['LocationPK'] in shop['LocationPK']]})
	return result


@page
def UserGetMye7Inf(f):
	user = session_user(f)
	if user is None:
		return envelope(None)
	lat, lng = float(f['Latitude']), float(f['Longitude'])
	menu = DATA['ShakeMenu']
	near = {}
	for kind in ('Locations', 'Shops', 'Attractions'):
		near[kind] = [i for i in DATA[kind] if distance(lat, lng, i['Latitude'], i['Longitude']) <= menu['NearbyKm'] * 1000]
	nearest = min(sum(near.values(), []), key=lambda i: distance(lat, lng, i['Latitude'], i['Longitude']), default={})
	area = {k: nearest.get(k, '') for k in ('AreaCode', 'City', 'Area')}
	weather = DATA['Weather'].get(area['AreaCode'])
	read = user.setdefault('ReadMsg', {})
	jokes = [j for j in DATA['Jokes'] if j['JokePK'] not in user.setdefault('ReadJoke', [])]
	shown = {'附近停車場': near['Locations'], '附近商店': near['Shops'], '附近景點': near['Attractions'],
		'笑話': jokes, '在地天氣': weather}
	priority = sorted((p if shown[t] else 1000, t) for t, p in menu['Priority'])
	place = lambda i, pk, name: {pk: i[pk], name: i[name], 'Addr': i['Addr'], 'Longitude': str(i['Longitude']), 'Latitude': str(i['Latitude'])}
	return envelope(user, StatusCode=1, UnreadNum=unread(user), UserPoint=user['Point'], ServerCurrentUnixTime=int(clock()),
		MsgList=[dict(m, Read='1' if m['MsgPK'] in read else '0', ReadTime=read.get(m['MsgPK'], '')) for m in DATA['Messages']],
		LocationNum=len(near['Locations']), AttractionNum=len(near['Attractions']), ShopNum=len(near['Shops']), JokeNum=len(jokes),
		PriorityTypeArr=[t for _, t in priority], PriorityArr=[p for p, _ in priority],
		LocationArr=[dict(place(l, 'LocationPK', 'LocationName'), EmptySpotNum=lot_free(l['LocationPK'])) for l in near['Locations']],
		ShopArr=[place(s, 'ShopPK', 'ShopName') for s in near['Shops']],
		AttractionArr=[place(a, 'AttractionPK', 'AttractionName') for a in near['Attractions']],
		WeatherArr=weather or {'Temp': 0, 'Pressure': 0, 'Humidity': 0, 'WindSpeed': 0, 'UIDescription': '', 'WeatherIconUrl': ''},
		JokeArr=jokes, ParkingTicketArr=tickets(user), **area)


@page
def UserReadMessage(f):
	user = session_user(f)
	if user is None:
		return envelope(None)
	if not any(m['MsgPK'] == f['MsgPK'] for m in DATA['Messages']):
		return envelope(user, StatusCode=-1)
	user.setdefault('ReadMsg', {}).setdefault(f['MsgPK'], now())
	return envelope(user, StatusCode=1)


@page
def UserReadJoke(f):
	user = session_user(f)
	if user and f['JokePK'] not in user.setdefault('ReadJoke', []):
		user['ReadJoke'].append(f['JokePK'])
	return envelope(user, StatusCode=1 if user else -2)


@page
def UserUnregisterGCM(f):
	user = session_user(f)
	if user and user.get('RegID') == f['RegID']:
		user['RegID'] = ''
	return envelope(user, StatusCode=1 if user else -2)


@page
def ShopScanUserQR(f):
	# The shop counter's scanner reads Content= of a member's ID QR and gives points and/or a parking
	# ticket of TicketDay days, issued at BuildTime (Unix seconds, default now). Points go to the records' log.
	user = session_user({'Session': f['Content']})
	if user is None or not any(s['ShopPK'] == f['ShopPK'] for s in DATA['Shops']):
		return {'StatusCode': -3}
	record_point(user, int(f.get('Point', 0)), f['ShopPK'])
	if int(f.get('TicketDay', 0)) > 0:
		user.setdefault('Tickets', []).append({'TicketDay': int(f['TicketDay']), 'ShopPK': f['ShopPK'],
			'BuildTime': int(f.get('BuildTime') or time.time())})
	return {'StatusCode': 1, 'UserPoint': user['Point']}
