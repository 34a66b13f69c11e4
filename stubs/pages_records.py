# Stand-in backend pages (see backend.py): the member's records (UserGetRecord), built from what the
# backend's other clients, which are not the app, leave on the account: shop counters (points given or
# taken, parking tickets issued), car park exits (ticket uses), pick-up kiosks and e7Box lockers. Their
# side is reached at /stand-in/<Page>.php, as the carrier's is for SMS. Used coupons come from the
# coupon pages' state, user['CouponUses'] = [{CouponPK, UsedTime}] of DATA['Coupons'], when present.
# Names and texts are in data_records.json.
RECORDS = DATA['Records']


def record_shop(pk):
	return next(s for s in DATA['Shops'] if s['ShopPK'] == pk)


def record_lot(pk):
	return next(l['LocationName'] for l in DATA['Locations'] if l['LocationPK'] == pk)


def record_log(user, key, pk, **fields):
	log = user.setdefault(key, [])
	log.append(dict({pk: str(len(log) + 1)}, **fields))
	return log[-1]


@page
def ShopCounter(f):	# a shop's counter gives (Point > 0) or takes points, and issues a ticket of TicketDay days
	user, shop = ACCOUNTS[f['UserID']], record_shop(f['ShopPK'])
	diff = int(f.get('Point', 0))
	if user['Point'] + diff < 0:
		return {'Flag': 'F'}
	if diff:
		user['Point'] += diff
		record_log(user, 'PointLog', 'LogPK', UseTypeStr=RECORDS['PointUseTypes'][diff > 0], DiffPoint=diff,
			LeftPoint=user['Point'], FromShopName=shop['ShopName'], LogTime=now())
	if f.get('TicketDay'):
		expire = time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(clock() + RECORDS['TicketValidDays'] * 86400))
		record_log(user, 'Tickets', 'TicketPK', TicketDay=int(f['TicketDay']), ShopPK=shop['ShopPK'], BuildTime=now(),
			ExpireTime=expire, LocationPK=shop['LocationPK'], Uses=[])
	return {'Flag': 'T'}


@page
def LotExit(f):	# a car park's exit takes a use of the member's first ticket valid there
	user = ACCOUNTS[f['UserID']]
	ticket = next((t for t in user.get('Tickets', []) if f['LocationPK'] in t['LocationPK'] and t['ExpireTime'] > now()), None)
	if ticket:
		ticket['Uses'].append(now())
	return {'Flag': 'T' if ticket else 'F'}


@page
def PickupKiosk(f):	# a pick-up kiosk scans the member's child's card
	record_log(ACCOUNTS[f['UserID']], 'PickupLog', 'PickupRecordPK', PickupKioskName=RECORDS['PickupKiosks'][f['KioskPK']],
		ScanTime=now(), PickupStatusStr=RECORDS['PickupStatus'][f['Status']], ChildBirthday=f['ChildBirthday'])
	return {'Flag': 'T'}


@page
def LockerBox(f):	# the member stores in or takes from an e7Box locker
	box = RECORDS['Boxes'][f['BoxPK']]
	kind, size = box['Lockers'][f['LockerName']]
	record_log(ACCOUNTS[f['UserID']], 'BoxLog', 'RecordPK', LogTime=now(), BoxLocationName=record_lot(box['LocationPK']),
		BoxName=box['BoxName'], LockerName=f['LockerName'], UseTypeStr=RECORDS['LockerUses'][f['UseType']],
		LockerTypeStr=kind, LockerSizeStr=size)
	return {'Flag': 'T'}


@page
def UserGetRecord(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	coupons = []
	for use in user.get('CouponUses', []):
		c = next(c for c in DATA['Coupons'] if c['CouponPK'] == use['CouponPK'])
		coupons.append(dict({k: c[k] for k in ('ShopPK', 'Title', 'Content', 'OriPrice', 'NowPrice', 'PicName', 'PicUrl')},
			ShopName=record_shop(c['ShopPK'])['ShopName'], UsedTime=use['UsedTime']))
	tickets = [{'TicketPK': t['TicketPK'], 'TicketDay': t['TicketDay'], 'UsedCounter': len(t['Uses']),
		'ShopName': record_shop(t['ShopPK'])['ShopName'], 'BuildTime': t['BuildTime'], 'ExpireTime': t['ExpireTime'],
		'TicketLocationList': [{'LocationName': record_lot(pk)} for pk in t['LocationPK']], 'TicketUsedTimeList': t['Uses']}
		for t in user.get('Tickets', [])]
	return envelope(user, StatusCode=1, CouponArr=coupons[::-1], PointArr=user.get('PointLog', [])[::-1],
		ParkingTicketArr=tickets[::-1], PickupArr=user.get('PickupLog', [])[::-1], BoxRecordArr=user.get('BoxLog', [])[::-1])
