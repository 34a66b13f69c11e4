# Stand-in backend page (see backend.py): the location marks, QR codes in the car parks that tell the
# phone where it is (UserGetLocationMarkQR), from FindCarMarks in data_findcar.json. The guide area may
# bring its own copy of this page: keep one.
@page
def UserGetLocationMarkQR(f):
	user = session_user(f)
	if user is None:
		return envelope(None)
	mark = next((m for m in DATA['FindCarMarks'] if m['Content'] == f['QRContent']), None)
	if mark is None:
		return envelope(user, StatusCode=-1)
	loc = next(l for l in DATA['Locations'] if l['LocationPK'] == mark['LocationPK'])
	x1, y1, x2, y2 = mark['MapArea']
	return envelope(user, StatusCode=1, MarkArr={'LocationPK': mark['LocationPK'], 'LocationName': loc['LocationName'],
		'MarkName': mark['MarkName'], 'MapX': mark['MapX'], 'MapY': mark['MapY'], 'LocationMap': mark['LocationMap'],
		'LocationMapUrl': 'http://app.parking-maps.example/maps/' + mark['LocationMap'], 'Floor': mark['Floor'],
		'Area': mark['Area'], 'MapAreaX1': x1, 'MapAreaY1': y1, 'MapAreaX2': x2, 'MapAreaY2': y2,
		'MapViewX': (x1 + x2) // 2, 'MapViewY': (y1 + y2) // 2})
