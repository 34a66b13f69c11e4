# Stand-in backend pages (see backend.py): live view of the parked car (UserCarLive), and the stand-in
# for the car parks' cameras, which cannot be had: a TCP server on DATA['CarLive']['CameraPort'] that
# streams to the video client stand-in (stubs/native/obsc.c, whose top tells the protocol) 160x120
# RGB_565 frames of one solid colour per camera, five a second; it closes the connection for a camera
# it does not know. The user's parked car is the first of ParkedCars (the lots' gate system, see
# pages_findcar.py) with one of the account's plates; a camera watches one spot of a lot.
import socket, socketserver, struct

CARLIVE = DATA['CarLive']
CAMERA_VIEWERS = {}	# VSID -> streams open


class Camera(socketserver.BaseRequestHandler):
	def handle(self):
		head = self.request.recv(44, socket.MSG_WAITALL)
		if len(head) < 44:
			return
		magic, _, cmd, _, _, vsid, _ = struct.unpack('<IIHHIQI', head[:28])
		camera = next((c for c in CARLIVE['Cameras'] if c['VSID'] == vsid), None)
		if magic != 0x41436D64 or cmd != 0x1004 or camera is None:
			return
		r, g, b = camera['Color']
		body = struct.pack('<HH', 160, 120) + struct.pack('<H', (r >> 3) << 11 | (g >> 2) << 5 | b >> 3) * (160 * 120)
		CAMERA_VIEWERS[vsid] = CAMERA_VIEWERS.get(vsid, 0) + 1
		try:
			while True:
				t = time.time()
				self.request.sendall(struct.pack('<IIIIBBBBHHI', 0x6153664D, len(body), int(t), int(t % 1 * 1e6), 1, 0, 0, 0x80, 0, 0, 0) + body)
				time.sleep(0.2)
		except OSError:
			CAMERA_VIEWERS[vsid] -= 1


class CameraServer(socketserver.ThreadingTCPServer):
	daemon_threads = True
	allow_reuse_address = True


threading.Thread(target=CameraServer(('127.0.0.1', CARLIVE['CameraPort']), Camera).serve_forever, daemon=True).start()


@page
def CameraViewers(f):	# the cameras' side, not the app's: streams a camera has open
	return {'Viewers': CAMERA_VIEWERS.get(int(f['VSID']), 0)}


def car_camera(car):
	return next((c for c in CARLIVE['Cameras'] if (c['LocationPK'], c['SpotNo']) == (car['LocationPK'], car['SpotNo'])), None)


@page
def UserCarLive(f):
	user = session_user(f)
	if user is None:
		return envelope(None, StatusCode=-2)
	if not user['CarNo']:
		return envelope(user, StatusCode=-5)
	car = next((c for c in DATA['ParkedCars'] if c['CarNo'] in user['CarNo']), None)
	if car is None:
		return envelope(user, StatusCode=-6)
	lot = next(l for l in DATA['Locations'] if l['LocationPK'] == car['LocationPK'])
	camera = car_camera(car)
	reply = envelope(user, StatusCode=1 if camera else -7, LocationPK=lot['LocationPK'], Location=lot['LocationName'],
		Longitude=lot['Longitude'], Latitude=lot['Latitude'], Addr=lot['Addr'], Floor=car['Floor'], Area=car['Area'],
		SpotNo=car['SpotNo'], Exist='T', EnableCamera=1 if camera else 0)
	if camera:
		reply.update(IP='127.0.0.1', Port=CARLIVE['CameraPort'], VSID=camera['VSID'])
	return reply
