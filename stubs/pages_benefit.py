# Stand-in backend pages (see backend.py): the coupon book (collected coupons, coupons added by QR, coupon
# uses and the coupon QR's encrypted content), shops, attractions, and local zones with their account bindings.
# No page of the app uses a coupon: the shop scans the member's coupon QR with its own system, so the uses
# come from data_benefit.json's CouponUsesMade, given to the account the first time it is seen here.
import base64


def coupon(pk):
	return next((c for c in DATA['Coupons'] if c['CouponPK'] == pk), None)


def shop(pk):
	return next((s for s in DATA['Shops'] if s['ShopPK'] == pk), None)


def attraction(pk):
	return next((a for a in DATA['Attractions'] if a['AttractionPK'] == pk), None)


def prefecture(pk):
	return next((p for p in DATA['Prefectures'] if p['PrefecturePK'] == pk), None)


def coupon_book(user):
	"""{'Collected': {CouponPK: [CouponID, AddTime]}, 'Held': [CouponPK added by QR]}; uses in user['CouponUses']."""
	if 'CouponBook' not in user:
		user['CouponBook'] = {'Collected': {}, 'Held': []}
		uses = user.setdefault('CouponUses', [])
		for made in DATA['CouponUsesMade']:
			if made['UserID'] == user['UserID']:
				c = coupon(made['CouponPK'])
				user['CouponBook']['Collected'].setdefault(c['CouponPK'], [uuid.uuid4().hex[:12], made['UsedTime']])
				uses.append(dict({k: c[k] for k in ('CouponPK', 'ShopPK', 'Title', 'Content', 'OriPrice', 'NowPrice',
					'PicName', 'PicUrl')}, ShopName=shop(c['ShopPK'])['ShopName'], UsedTime=made['UsedTime']))
	return user['CouponBook']


def coupon_item(user, c):
	s = shop(c['ShopPK'])
	collected = coupon_book(user)['Collected'].get(c['CouponPK'])
	t = now()
	valid = -1 if t < c['FromUseTime'] else -2 if t > c['ToUseTime'] else 1
	item = {k: c[k] for k in ('CouponPK', 'Title', 'Content', 'OriPrice', 'NowPrice', 'PicName', 'PicUrl', 'Note', 'ShopPK',
		'LocationNote', 'FromUseTime', 'ToUseTime', 'UseLimit')}
	item.update(ShopName=s['ShopName'], ShopAddr=s['Addr'], ShopTel=s['Tel'], Latitude=s['Latitude'], Longitude=s['Longitude'],
		CouponValid=valid, Collect=1 if collected else 0, CouponID=collected[0] if collected else '',
		AddTime=collected[1] if collected else '',
		UsedNum=len([u for u in user['CouponUses'] if u['CouponPK'] == c['CouponPK']]))
	return item


@page
def UserCouponList(f):
	user = session_user(f)
	if user is None:
		return envelope(None)
	held = coupon_book(user)['Held']
	return envelope(user, CouponArr=[coupon_item(user, c) for c in DATA['Coupons'] if c['Public'] or c['CouponPK'] in held])


@page
def UserAddQRCoupon(f):
	user = session_user(f)
	if user is None:
		return envelope(None)
	c = next((c for c in DATA['Coupons'] if c['QRContent'] == f['QRContent']), None)
	if c is None:
		return envelope(user, Flag='F', Message='Coupon not exist')
	book = coupon_book(user)
	if c['CouponPK'] in book['Collected']:
		return envelope(user, Flag='F', Message='Coupon already exist')
	book['Collected'][c['CouponPK']] = [uuid.uuid4().hex[:12], now()]
	if c['CouponPK'] not in book['Held']:
		book['Held'].append(c['CouponPK'])
	return envelope(user, CouponArr=[coupon_item(user, c)])


@page
def UserCouponCollect(f):
	user = session_user(f)
	if user is None:
		return envelope(None, UpdateCollect=0)
	c = coupon(f['CouponPK'])
	collected = coupon_book(user)['Collected']
	if c is None:
		return envelope(user, Flag='F', UpdateCollect=0)
	if f['Collected'] == '1':
		collected.setdefault(c['CouponPK'], [uuid.uuid4().hex[:12], now()])
	else:
		collected.pop(c['CouponPK'], None)
	return envelope(user, UpdateCollect=1 if c['CouponPK'] in collected else 0,
		CouponID=collected[c['CouponPK']][0] if c['CouponPK'] in collected else '')


@page
def EncryptionData(f):
	user = session_user(f)
	if user is None:
		return envelope(None, EncodedData='')
	return envelope(user, EncodedData=base64.urlsafe_b64encode(f['Content'].encode('utf-8')).decode('ascii').rstrip('='))


def shop_area(pks=None):
	return [{k: s[k] for k in ('AreaCode', 'City', 'Area', 'ShopPK', 'ShopName', 'Addr', 'Longitude', 'Latitude', 'EnableTicket',
		'EnablePoint', 'EnableShopDiscount')} for s in DATA['Shops'] if pks is None or s['ShopPK'] in pks]


def attraction_area(pks=None):
	return [dict({k: a[k] for k in ('AreaCode', 'City', 'Area', 'AttractionPK', 'AttractionName', 'Addr', 'Longitude', 'Latitude')},
		EmptySpotNum=-1) for a in DATA['Attractions'] if pks is None or a['AttractionPK'] in pks]


def lots_of(pks):
	lots = [l for l in DATA['Locations'] if l['LocationPK'] in pks]
	return {'LocationNum': len(lots), 'LocationPKArr': [l['LocationPK'] for l in lots], 'LocationNameArr': [l['LocationName'] for l in lots]}


@page
def UserGetShopArea(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	return envelope(user, StatusCode=1, ShopAreaArr=shop_area())


@page
def UserGetPrefectureShop(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	p = prefecture(f['PrefecturePK'])
	if p is None:
		return envelope(user, StatusCode=-3)
	return envelope(user, StatusCode=1, ShopAreaArr=shop_area(p['ShopPK']))


@page
def UserGetShopInf(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	s = shop(f['ShopPK'])
	if s is None:
		return envelope(user, StatusCode=-3)
	return envelope(user, StatusCode=1, GuideAvailable='T' if s['LocationPK'] else 'F', **lots_of(s['LocationPK']),
		**{k: s[k] for k in ('ShopName', 'Longitude', 'Latitude', 'Addr', 'Content', 'About', 'Website', 'Tel', 'ShopPicArr', 'ShopPicUrlArr')})


@page
def UserGetAttractionArea(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	return envelope(user, StatusCode=1, AttractionAreaArr=attraction_area())


@page
def UserGetPrefectureAttraction(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	p = prefecture(f['PrefecturePK'])
	if p is None:
		return envelope(user, StatusCode=-3)
	return envelope(user, StatusCode=1, AttractionAreaArr=attraction_area(p['AttractionPK']))


@page
def UserGetAttractionInf(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	a = attraction(f['AttractionPK'])
	if a is None:
		return envelope(user, StatusCode=-3)
	shops = [shop(pk) for pk in a['ShopPK']]
	return envelope(user, StatusCode=1, GuideAvailable='T' if a['LocationPK'] else 'F', **lots_of(a['LocationPK']),
		ShopNum=len(shops), ShopPKArr=[s['ShopPK'] for s in shops], ShopNameArr=[s['ShopName'] for s in shops],
		VideoNum=len(a['VideoArr']), **{k: a[k] for k in ('AttractionName', 'Longitude', 'Latitude', 'Addr', 'Content', 'About',
		'Website', 'Tel', 'AttractionPicArr', 'AttractionPicUrlArr', 'VideoArr')})


@page
def UserGetPrefectureArea(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	return envelope(user, StatusCode=1, PrefectureArr=[{k: p[k] for k in ('AreaCode', 'City', 'Area', 'PrefecturePK', 'PrefectureName',
		'Addr', 'Longitude', 'Latitude', 'Icon', 'IconUrl')} for p in DATA['Prefectures']])


@page
def UserGetPrefectureDetail(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	p = prefecture(f['PrefecturePK'])
	if p is None:
		return envelope(user, StatusCode=-3)
	bound = user.setdefault('PrefectureBind', {}).get(p['PrefecturePK'])
	return envelope(user, StatusCode=1, isBind='T' if bound else 'F', UserBindAccount=bound or '', FunctionList=p['FunctionList'],
		PrefectureDetailArr={k: p[k] for k in ('PrefectureName', 'Longitude', 'Latitude', 'Addr', 'AreaCode', 'MainPic', 'MainPicUrl')})


@page
def UserAddPrefectureBind(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	p = prefecture(f['PrefecturePK'])
	if p is None or not f['PrefectureAccount'].strip():
		return envelope(user, StatusCode=-4)
	user.setdefault('PrefectureBind', {})[p['PrefecturePK']] = f['PrefectureAccount'].strip()
	return envelope(user, StatusCode=1, BindAccount=user['PrefectureBind'][p['PrefecturePK']])
