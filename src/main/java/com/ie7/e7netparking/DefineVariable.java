package com.ie7.e7netparking;

public class DefineVariable {
	// Key handed to the video server client (OBSClient.connect). Placeholder value: 16 zero bytes.
	public static final byte[] VIDEOSERVER_KEY = new byte[16];
}
