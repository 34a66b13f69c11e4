// Stand-in for ftp4j's FTPClient, for running the app on this machine (ftp4j is not served by any
// Maven registry). Only the members the app calls; the work is handed on to Apache commons-net.
package it.sauronsoftware.ftp4j;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient {
	private final org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
	private boolean authenticated = false;

	public void connect(String host) throws IOException {
		client.connect(host);
		if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
			client.disconnect();
			throw new IOException("FTP server refused connection: " + client.getReplyString());
		}
	}

	public boolean isConnected() {
		return client.isConnected();
	}

	public void login(String username, String password) throws IOException {
		authenticated = client.login(username, password);
		if (!authenticated) {
			throw new IOException("FTP login failed: " + client.getReplyString());
		}
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	/**
	 * Uploads the file under its own name into the current directory, in binary and passive mode.
	 * The listener hears started, transferred per block, then completed; or failed before the
	 * exception is thrown. A STOR the server refuses throws before started. Nothing here aborts a
	 * transfer, so aborted is never called.
	 */
	public void upload(File file, FTPDataTransferListener listener) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			client.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
			client.enterLocalPassiveMode();
			OutputStream out = client.storeFileStream(file.getName());
			if (out == null) {
				throw new IOException("FTP upload refused: " + client.getReplyString());
			}
			if (listener != null) listener.started();
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					if (listener != null) listener.transferred(len);
				}
				out.close();
			} catch (IOException e) {
				try {
					out.close();
				} catch (IOException e2) {
				}
				if (listener != null) listener.failed();
				throw e;
			}
			if (!client.completePendingCommand()) {
				if (listener != null) listener.failed();
				throw new IOException("FTP upload failed: " + client.getReplyString());
			}
			if (listener != null) listener.completed();
		} finally {
			in.close();
		}
	}

	public void disconnect(boolean sendQuitCommand) throws IOException {
		try {
			if (sendQuitCommand && client.isConnected()) {
				client.logout();
			}
		} finally {
			authenticated = false;
			client.disconnect();
		}
	}
}
