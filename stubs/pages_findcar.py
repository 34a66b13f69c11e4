# Stand-in backend pages (see backend.py): car plates, find my car, find by a parking ticket and photo
# find-car; and the FTP server on app.service.example:21 that takes the find-car photos (Debian's
# python3-pyftpdlib, run in a thread, its files in a temp dir). The lots' gate system is not rebuilt:
# a car counts as parked when its plate is in ParkedCars (data_findcar.json), a ticket when it is in
# Tickets101. Reading the spot from a photo is not rebuilt either: the photo's record keeps the lot
# and plate it was given, and the spot reads 未辨識.
import logging, math, signal, tempfile
from pyftpdlib.authorizers import DummyAuthorizer
from pyftpdlib.handlers import FTPHandler
from pyftpdlib.servers import FTPServer

FTP_DIR = tempfile.TemporaryDirectory(prefix='findcar-ftp-')
signal.signal(signal.SIGTERM, lambda *args: sys.exit(0))	# so that the temp dir goes at the end
logging.getLogger('pyftpdlib').setLevel(logging.CRITICAL)


def start_ftp():
	authorizer = DummyAuthorizer()
	authorizer.add_user('FTP_USER', 'FTP_PASSWORD', FTP_DIR.name, perm='elradfmw')
	handler = type('PhotoHandler', (FTPHandler,), {'authorizer': authorizer})
	server = FTPServer(('127.0.0.1', 21), handler)
	threading.Thread(target=server.serve_forever, kwargs={'handle_exit': False}, daemon=True).start()


start_ftp()


@page
def UserGetCarNo(f):
	user = session_user(f)
	return envelope(user, CarNoList=user['CarNo'] if user else [])


@page
def UserAddCarNo(f):
	user = session_user(f)
	if user is None:
		return envelope(None)
	if f['NewCarNo'] in user['CarNo']:
		return envelope(user, Flag='F', Message='CarNo already exist')
	user['CarNo'].append(f['NewCarNo'])
	return envelope(user, CarNoList=user['CarNo'])


@page
def UserDeleteCarNo(f):
	user = session_user(f)
	if user and f['DeleteCarNo'] in user['CarNo']:
		user['CarNo'].remove(f['DeleteCarNo'])
	return envelope(user, CarNoList=user['CarNo'] if user else [])


def car_area_fields(lot, floor, area, prefix, view_prefix):
	rect = lot['Floors'][floor]['Areas'][area] if floor in lot['Floors'] else [-1, -1, -1, -1]
	return {prefix + 'AreaX1': rect[0], prefix + 'AreaY1': rect[1], prefix + 'AreaX2': rect[2], prefix + 'AreaY2': rect[3],
		view_prefix + 'ViewX': (rect[0] + rect[2]) // 2, view_prefix + 'ViewY': (rect[1] + rect[3]) // 2}


def car_found(f, car):
	"""UserFindCar's answer for a car at car's LocationPK, Floor, Area and SpotNo, with the entrances nearest
	the phone's fix first."""
	loc = next(l for l in DATA['Locations'] if l['LocationPK'] == car['LocationPK'])
	lot = DATA['FindCarLots'].get(car['LocationPK'], {'Floors': {}, 'Entrances': []})
	floor = lot['Floors'].get(car['Floor'])
	lat, lng = float(f.get('Latitude') or 0), float(f.get('Longitude') or 0)
	spots = []
	if lat or lng:
		for e in lot['Entrances']:
			spot = {'AccessName': e['AccessName'], 'AccessLongitude': e['Longitude'], 'AccessLatitude': e['Latitude'],
				'FromAccessText': e['Text'] + (',車位在%s %s區' % (car['Floor'], car['Area']) if floor else ''),
				'MapAccessMapX': e['MapX'], 'MapAccessMapY': e['MapY'], 'MapAccessTypeStr': e['TypeStr'],
				'MapAccessArea': e['Area'], 'MapAccessFloor': e['Floor'], 'MapAccessLocationMap': lot['Floors'][e['Floor']]['Map'],
				'AccessDistance': distance(lat, lng, e['Latitude'], e['Longitude'])}
			spot.update(car_area_fields(lot, e['Floor'], e['Area'], 'MapAccess', 'MapAccessMap'))
			spots.append(spot)
		spots.sort(key=lambda s: s['AccessDistance'])
	maps = [fl['Map'] for fl in lot['Floors'].values()]
	reply = {'StatusCode': 1, 'LocationPK': loc['LocationPK'], 'Location': loc['LocationName'], 'Longitude': loc['Longitude'],
		'Latitude': loc['Latitude'], 'Addr': loc['Addr'], 'Floor': car['Floor'], 'Area': car['Area'], 'SpotNo': car['SpotNo'],
		'LocationMap': floor['Map'] if floor else '-1', 'AvailableGuide': 'T' if spots else 'F', 'ToSpotInf': spots,
		'HasLocationMap': 'T' if maps else 'F', 'LocationMapArr': maps, 'LocationMapUrlArr': maps}
	reply.update(car_area_fields(lot, car['Floor'], car['Area'], 'Map', 'Map'))
	return reply


@page
def UserFindCar(f):
	user = session_user(f)
	if user is None:
		return envelope(None)
	if not user['CarNo']:
		return envelope(user, StatusCode=-5, isPhotoFindCar=0, EnableCarLive='F')
	photo = user.get('PhotoFindCar')
	if photo:
		user['HasNewPhotoFindCar'] = 'F'
		return envelope(user, isPhotoFindCar=1, FilePath=photo['FilePath'], FileName=photo['FileName'],
			CarNo=photo['CarNo'], **car_found(f, photo))
	car = next((c for c in DATA['ParkedCars'] if c['CarNo'] in user['CarNo']), None)
	if car is None:
		return envelope(user, StatusCode=-6, isPhotoFindCar=0, EnableCarLive='F')
	return envelope(user, isPhotoFindCar=0, EnableCarLive='T' if car_camera(car) else 'F', **car_found(f, car))


@page
def UserFindCar_101(f):
	user = session_user(f)
	if user is None:
		return envelope(None)
	ticket = next((t for t in DATA['Tickets101'] if t['TokenID'] == f['TokenID']), None)
	if ticket is None:
		return envelope(user, StatusCode=-6)
	return envelope(user, isPhotoFindCar=0, EnableCarLive='F', **car_found(f, ticket))


@page
def UserAddFindCarPhoto(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	if not os.path.isfile(os.path.join(FTP_DIR.name, os.path.basename(f['PhotoFileName']))):
		return envelope(user, StatusCode=-1)
	user['PhotoFindCar'] = {'LocationPK': f['LocationPK'], 'FilePath': f['PhotoFilePath'], 'FileName': f['PhotoFileName'],
		'CarNo': user['CarNo'][0] if user['CarNo'] else '', 'Floor': 'null', 'Area': 'null', 'SpotNo': '未辨識', 'Time': now()}
	user['HasNewPhotoFindCar'] = 'T'
	return envelope(user, StatusCode=1)
