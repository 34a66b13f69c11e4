# Stand-in backend pages (see backend.py) for parking lots: the lot list (all, or a zone's), a lot's
# details, the guide from a car park's exits to a shop or attraction, and location-mark QR codes. The lots'
# areas, exits, marks, photos and maps are in ParkingLots (data_parking.json); free spaces are counted
# from SPOTS_TAKEN, the spaces taken in each area, which starts from the data's Taken.
import math

SPOTS_TAKEN = {a['AreaPK']: a['Taken'] for lot in DATA['ParkingLots'].values() for a in lot['Areas']}
MAP_HOST = 'http://app.parking-maps.example/maps/'


def lot_row(pk):
	return next(l for l in DATA['Locations'] if l['LocationPK'] == pk)


def area_free(area):
	return area['Spots'] - SPOTS_TAKEN[area['AreaPK']]


def lot_free(pk):
	lot = DATA['ParkingLots'][pk]
	if not lot['Areas']:
		return -1
	return lot_row(pk)['TotalSpots'] - sum(SPOTS_TAKEN[a['AreaPK']] for a in lot['Areas'])


def lot_area(lot, pk):
	return next(a for a in lot['Areas'] if a['AreaPK'] == pk)


def area_fields(area, prefix='Area'):
	return {prefix + 'X1': area['X1'], prefix + 'Y1': area['Y1'], prefix + 'X2': area['X2'], prefix + 'Y2': area['Y2'],
		'MapViewX': (area['X1'] + area['X2']) // 2, 'MapViewY': (area['Y1'] + area['Y2']) // 2}


def location_list(pks):
	rows = []
	for pk in pks:
		l = lot_row(pk)
		row = {k: l[k] for k in ('AreaCode', 'City', 'Area', 'LocationPK', 'LocationName', 'Addr', 'Longitude', 'Latitude',
			'EnableParkingDiscount', 'EnableFindCar', 'Enablee7Box')}
		row['EmptySpotNum'] = lot_free(pk)
		rows.append(row)
	return rows


@page
def UserGetLocationArea(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	return envelope(user, StatusCode=1, LocationAreaArr=location_list(l['LocationPK'] for l in DATA['Locations']))


@page
def UserGetPrefectureLocation(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	pks = DATA['PrefectureLocations'].get(f['PrefecturePK'])
	if pks is None:
		return envelope(user, StatusCode=-3)
	return envelope(user, StatusCode=1, LocationAreaArr=location_list(pks))


@page
def UserGetLocationInf(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	pk = f['LocationPK']
	if pk not in DATA['ParkingLots']:
		return envelope(user, StatusCode=-3)
	l, lot = lot_row(pk), DATA['ParkingLots'][pk]
	shops = [s for s in DATA['Shops'] if pk in s['LocationPK']]
	attractions = [a for a in DATA['Attractions'] if pk in a['LocationPK']]
	reply = envelope(user, StatusCode=1, EmptySpotNum=lot_free(pk),
		LocationPicArr=lot['Pics'], LocationPicUrlArr=['lot/' + p for p in lot['Pics']],
		ShopNum=len(shops), ShopPKArr=[s['ShopPK'] for s in shops], ShopNameArr=[s['ShopName'] for s in shops],
		AttractionNum=len(attractions), AttractionPKArr=[a['AttractionPK'] for a in attractions],
		AttractionNameArr=[a['AttractionName'] for a in attractions], VideoNum=len(lot['Videos']), VideoArr=lot['Videos'])
	for k in ('LocationName', 'Longitude', 'Latitude', 'Addr', 'Content', 'About', 'Website', 'Tel', 'EnableParkingDiscount',
			'EnableFindCar', 'Enablee7Box'):
		reply[k] = l[k]
	for k in ('MaxDiscountHR', 'ParkingExpireMin', 'ParkingPoint', 'EnableParkingDiscountStr', 'EnableFindCarStr', 'Enablee7BoxStr'):
		reply[k] = lot[k]
	return reply


def destination(kind, pk):
	key = {'SHOP': ('Shops', 'ShopPK', 'ShopName'), 'ATTRACTION': ('Attractions', 'AttractionPK', 'AttractionName')}.get(kind)
	if key is None:
		return None, None
	d = next((d for d in DATA[key[0]] if d[key[1]] == pk), None)
	return d, d and d[key[2]]


def lot_maps(lot):
	return {'LocationMapArr': lot['Maps'], 'LocationMapUrlArr': lot['Maps']}


@page
def UserGetGuideList(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	dest, name = destination(f['DestinationType'], f['PK'])
	if dest is None:
		return envelope(user, StatusCode=-3)
	items = []
	for pk in dest['LocationPK']:
		l, lot = lot_row(pk), DATA['ParkingLots'][pk]
		for acc in lot['Accesses']:
			ma = max(acc['MapAccesses'], key=lambda m: area_free(lot_area(lot, m['AreaPK'])))
			area = lot_area(lot, ma['AreaPK'])
			if area_free(area) <= 0:
				continue
			direct = f['DestinationType'] + ':' + f['PK'] in acc['DirectTo']
			car = lot['CarAccess']
			item = {'LocationPK': pk, 'LocationName': l['LocationName'], 'LocationLongitude': l['Longitude'],
				'LocationLatitude': l['Latitude'], 'LocationAddr': l['Addr'],
				'Distance': int(distance(acc['Latitude'], acc['Longitude'], dest['Latitude'], dest['Longitude'])),
				'AccessPK': acc['AccessPK'], 'AccessName': acc['AccessName'], 'AccessLongitude': acc['Longitude'],
				'AccessLatitude': acc['Latitude'], 'DirectArrived': 1 if direct else 0,
				'DirectArrivedText': '由' + acc['AccessName'] + '直達' + name if direct else '', 'MapAccessPK': ma['MapAccessPK'],
				'AccessTypeStr': acc['AccessTypeStr'], 'Floor': area['Floor'], 'Area': area['Area'],
				'CarAccessName': car['CarAccessName'], 'CarAccessLongitude': str(car['Longitude']),
				'CarAccessLatitude': str(car['Latitude']), 'ToAccessText': ma['ToAccessText'], 'LocationMap': area['LocationMap']}
			item.update(area_fields(area, 'MapArea'))
			item.update(lot_maps(lot))
			items.append(item)
	if not items:
		return envelope(user, StatusCode=-4)
	items.sort(key=lambda i: (-i['DirectArrived'], i['Distance']))
	return envelope(user, StatusCode=1, DestinationName=name, DestinationAddr=dest['Addr'],
		DestinationLongitude=dest['Longitude'], DestinationLatitude=dest['Latitude'], AccessArr=items)


@page
def UserGetGuideDetail(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	found = [(pk, lot, acc, ma) for pk, lot in DATA['ParkingLots'].items() for acc in lot['Accesses'] for ma in acc['MapAccesses']
		if acc['AccessPK'] == f['AccessPK'] and ma['MapAccessPK'] == f['MapAccessPK']]
	if not found:
		return envelope(user, StatusCode=-3)
	pk, lot, acc, ma = found[0]
	l, area = lot_row(pk), lot_area(lot, ma['AreaPK'])
	if area_free(area) <= 0:
		return envelope(user, StatusCode=-4)
	car = lot['CarAccess']
	car_area = lot_area(lot, car['AreaPK'])
	inf = {'IsOriAccess': 'T', 'MapAccessPK': ma['MapAccessPK'], 'LocationName': l['LocationName'], 'LocationAddr': l['Addr'],
		'AreaEmptySpotNum': area_free(area), 'LocationMap': area['LocationMap'], 'ToAccessText': ma['ToAccessText'],
		'MapX': ma['MapX'], 'MapY': ma['MapY'], 'AreaPK': area['AreaPK'], 'AccessTypeStr': acc['AccessTypeStr'],
		'Floor': area['Floor'], 'Area': area['Area'], 'CarMapAccessPK': car['CarAccessPK'], 'CarAccessText': car['CarAccessText'],
		'CarMapX': car['MapX'], 'CarMapY': car['MapY'], 'CarAccessPK': car['CarAccessPK'], 'CarAccessName': car['CarAccessName'],
		'CarAccessLongitude': car['Longitude'], 'CarAccessLatitude': car['Latitude'], 'CarAreaPK': car_area['AreaPK'],
		'CarArea': car_area['Area'], 'CarLocationMap': car_area['LocationMap'], 'CarAreaFloor': car_area['Floor'],
		'AccessName': acc['AccessName'], 'AccessLongitude': acc['Longitude'], 'AccessLatitude': acc['Latitude']}
	inf.update(area_fields(area))
	inf.update({'Car' + k: v for k, v in area_fields(car_area).items()})
	inf.update(lot_maps(lot))
	near = [a for a in lot['Areas'] if a is not area and area_free(a) > 0]
	near.sort(key=lambda a: (a['LocationMap'] != area['LocationMap'],
		math.hypot((a['X1'] + a['X2']) / 2 - ma['MapX'], (a['Y1'] + a['Y2']) / 2 - ma['MapY'])))
	inf['NearbyAreaInf'] = [dict(area_fields(a), AreaPK=a['AreaPK'], Area=a['Area'], AreaEmptySpotNum=area_free(a),
		LocationMap=a['LocationMap'], Floor=a['Floor']) for a in near]
	return envelope(user, StatusCode=1, AccessCurrentInf=inf)


@page
def UserGetLocationMarkQR(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-3)
	for pk, lot in DATA['ParkingLots'].items():
		mark = lot['Marks'].get(f['QRContent'])
		if mark:
			area = lot_area(lot, mark['AreaPK'])
			arr = {'LocationPK': pk, 'LocationName': lot_row(pk)['LocationName'], 'MarkName': mark['MarkName'],
				'MapX': mark['MapX'], 'MapY': mark['MapY'], 'LocationMap': area['LocationMap'],
				'LocationMapUrl': MAP_HOST + area['LocationMap'], 'Floor': area['Floor'], 'Area': area['Area']}
			arr.update(area_fields(area, 'MapArea'))
			return envelope(user, StatusCode=1, MarkArr=arr)
	return envelope(user, StatusCode=-1)
