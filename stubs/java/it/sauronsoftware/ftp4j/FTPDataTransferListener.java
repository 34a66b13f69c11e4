// Stand-in for ftp4j's FTPDataTransferListener, for running the app on this machine (ftp4j is not
// served by any Maven registry). FTPClient.upload calls it as ftp4j does.
package it.sauronsoftware.ftp4j;

public interface FTPDataTransferListener {
	void started();

	void transferred(int length);

	void completed();

	void aborted();

	void failed();
}
