# Stand-in backend pages (see backend.py) for spot reservation: a member's one reservation in a lot of
# ReserveLots (data_reserve.json), waiting for its time (1), waiting for the member's confirm (3), its spot
# being held by the lot (5), then held behind the lot's gate VS1ID (6); cancel; lapse after an hour.
RESERVES = {}	# UserID -> reservation
RESERVE_SEQ = iter(range(1, 1 << 31))
RESERVE_HOLD = 3	# seconds the lot takes to hold a spot after the confirm
RESERVE_WAIT = 3600	# an unconfirmed reservation, or a held spot not reached, lapses after this


def reserve_lot(pk):
	return next((lot for lot in DATA['ReserveLots'] if lot['LocationPK'] == pk), None)


def reserve_live(uid):
	r = RESERVES.get(uid)
	if r and time.time() > (r['Confirmed'] + RESERVE_HOLD if r['Spot'] else r['Time']) + RESERVE_WAIT:
		del RESERVES[uid]
		r = None
	return r


def reserve_status(r):
	if r['Spot']:
		return 5 if time.time() < r['Confirmed'] + RESERVE_HOLD else 6
	return 1 if time.time() < r['Time'] else 3


@page
def UserGetReserved(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	names = {l['LocationPK']: l['LocationName'] for l in DATA['Locations']}
	lots = [lot['LocationPK'] for lot in DATA['ReserveLots']]
	reply = envelope(user, StatusCode=1, HasReserved='F', ReservedPK='', LocationPK='', LocationName='', ReserveStatus=0,
		ReserveTime='', ConfirmTime='', Floor='', Area='', SpotNo='', VS1Mac='', VS1ID='',
		LocationPKArr=lots, LocationNameArr=[names[pk] for pk in lots])
	r = reserve_live(user['UserID'])
	if r:
		lot = reserve_lot(r['LocationPK'])
		status = reserve_status(r)
		spot = r['Spot'] if status == 6 else {}
		reply.update(HasReserved='T', ReservedPK=r['ReservedPK'], LocationPK=r['LocationPK'], LocationName=names[r['LocationPK']],
			ReserveStatus=status, ReserveTime=r['ReserveTime'], ConfirmTime=r['ConfirmTime'], Floor=spot.get('Floor', ''),
			Area=spot.get('Area', ''), SpotNo=spot.get('SpotNo', ''), VS1Mac=lot['VS1Mac'], VS1ID=lot['VS1ID'])
	return reply


@page
def UserAddReserve(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	if reserve_lot(f['ReserveLocationPK']) is None:
		return envelope(user, StatusCode=-5)
	try:
		start = time.mktime(time.strptime(f['ReserveTime'], '%Y-%m-%d %H:%M:%S'))
	except ValueError:
		return envelope(user, StatusCode=-6)
	if start < time.time() - 300:
		return envelope(user, StatusCode=-6)
	if start > time.time() + 30 * 86400:
		return envelope(user, StatusCode=-7)
	if reserve_live(user['UserID']):
		return envelope(user, StatusCode=-8)
	RESERVES[user['UserID']] = {'ReservedPK': str(next(RESERVE_SEQ)), 'LocationPK': f['ReserveLocationPK'],
		'ReserveTime': f['ReserveTime'], 'Time': start, 'ConfirmTime': '', 'Confirmed': 0, 'Spot': None}
	return envelope(user, StatusCode=1)


@page
def UserCancelReserve(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	if reserve_live(user['UserID']) is None:
		return envelope(user, StatusCode=-5)
	del RESERVES[user['UserID']]
	return envelope(user, StatusCode=1)


@page
def UserConfirmReserveSpot(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	r = reserve_live(user['UserID'])
	if r is None or reserve_status(r) != 3:
		return envelope(user, StatusCode=-5)
	held = [o['Spot']['SpotNo'] for uid, o in list(RESERVES.items()) if reserve_live(uid) and o['Spot'] and o['LocationPK'] == r['LocationPK']]
	free = [s for s in reserve_lot(r['LocationPK'])['Spots'] if s['SpotNo'] not in held]
	if not free:
		del RESERVES[user['UserID']]
		return envelope(user, StatusCode=-6)
	r.update(Spot=free[0], ConfirmTime=now(), Confirmed=time.time())
	return envelope(user, StatusCode=1)
