# Stand-in backend pages (see backend.py): the member's records (UserGetRecord), built from what the
# backend's other clients, which are not the app, leave on the account when they scan the member's ID QR
# (Content, the session it shows): shop counters (points given or taken, parking tickets; ShopScanUserQR
# in pages_mye7.py), car park exits (a ticket's uses), pick-up kiosks and e7Box lockers, reached at
# /stand-in/<Page>.php. Used coupons come from the coupon pages' state, user['CouponUses'] =
# [{CouponPK, UsedTime, ...}] of DATA['Coupons']. Names and texts are in data_records.json.
RECORDS = DATA['Records']


def record_shop(pk):
	return next(s for s in DATA['Shops'] if s['ShopPK'] == pk)


def record_lot(pk):
	return next(l['LocationName'] for l in DATA['Locations'] if l['LocationPK'] == pk)


def record_time(t):
	return time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(t))


def record_log(user, key, pk, **fields):
	log = user.setdefault(key, [])
	log.append(dict({pk: str(len(log) + 1)}, **fields))


def record_point(user, diff, shop_pk):	# a shop gives (diff > 0) or takes points
	if diff:
		user['Point'] += diff
		record_log(user, 'PointLog', 'LogPK', UseTypeStr=RECORDS['PointUseTypes'][diff > 0], DiffPoint=diff,
			LeftPoint=user['Point'], FromShopName=record_shop(shop_pk)['ShopName'], LogTime=now())


def ticket_expire(t):
	return t['BuildTime'] + int(t['TicketDay']) * 86400


@page
def LotExit(f):	# a car park's exit takes a use of the member's first ticket valid there (tickets keep the real clock)
	user = session_user({'Session': f['Content']})
	ticket = next((t for t in user.get('Tickets', []) if f['LocationPK'] in record_shop(t['ShopPK'])['LocationPK']
		and time.time() < ticket_expire(t)), None)
	if ticket:
		ticket.setdefault('Uses', []).append(record_time(time.time()))
	return {'Flag': 'T' if ticket else 'F'}


@page
def PickupKiosk(f):	# a pick-up kiosk scans the member's child's card
	record_log(session_user({'Session': f['Content']}), 'PickupLog', 'PickupRecordPK', ScanTime=now(),
		PickupKioskName=RECORDS['PickupKiosks'][f['KioskPK']], PickupStatusStr=RECORDS['PickupStatus'][f['Status']],
		ChildBirthday=f['ChildBirthday'])
	return {'Flag': 'T'}


@page
def LockerBox(f):	# the member stores in or takes from an e7Box locker
	box = RECORDS['Boxes'][f['BoxPK']]
	kind, size = box['Lockers'][f['LockerName']]
	record_log(session_user({'Session': f['Content']}), 'BoxLog', 'RecordPK', LogTime=now(),
		BoxLocationName=record_lot(box['LocationPK']), BoxName=box['BoxName'], LockerName=f['LockerName'],
		UseTypeStr=RECORDS['LockerUses'][f['UseType']], LockerTypeStr=kind, LockerSizeStr=size)
	return {'Flag': 'T'}


@page
def UserGetRecord(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	coupons = []
	coupon_book(user)	# the uses that the shops already made (pages_benefit.py)
	for use in user['CouponUses']:
		c = next(c for c in DATA['Coupons'] if c['CouponPK'] == use['CouponPK'])
		coupons.append(dict({k: c[k] for k in ('ShopPK', 'Title', 'Content', 'OriPrice', 'NowPrice', 'PicName', 'PicUrl')},
			ShopName=record_shop(c['ShopPK'])['ShopName'], UsedTime=use['UsedTime']))
	tickets = [{'TicketPK': str(i + 1), 'TicketDay': t['TicketDay'], 'UsedCounter': len(t.get('Uses', [])),
		'ShopName': record_shop(t['ShopPK'])['ShopName'], 'BuildTime': record_time(t['BuildTime']),
		'ExpireTime': record_time(ticket_expire(t)), 'TicketUsedTimeList': t.get('Uses', []),
		'TicketLocationList': [{'LocationName': record_lot(pk)} for pk in record_shop(t['ShopPK'])['LocationPK']]}
		for i, t in enumerate(user.get('Tickets', []))]
	return envelope(user, StatusCode=1, CouponArr=coupons[::-1], PointArr=user.get('PointLog', [])[::-1],
		ParkingTicketArr=tickets[::-1], PickupArr=user.get('PickupLog', [])[::-1], BoxRecordArr=user.get('BoxLog', [])[::-1])
