/*
 * Stand-in for the FTP client helper that the app was built with, which can't be had here: the
 * members the app calls, handing on to commons-net's FTPClient, which does the work. The server
 * may be given as host:port.
 */
package com.a.a;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.IOException;
import java.io.InputStream;

public class a_2 {
    private final FTPClient client = new FTPClient();

    /** Connects to server (host or host:port) and logs in; throws when either fails. */
    public void a(String server, String user, String password) throws IOException {
        int colon = server.lastIndexOf(':');
        if (colon > 0) {
            client.connect(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
        } else {
            client.connect(server);
        }
        if (!client.login(user, password)) {
            client.disconnect();
            throw new IOException("FTP login refused: " + client.getReplyString());
        }
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
    }

    /** Changes to folder; an empty folder stays in the login folder. */
    public boolean a(String folder) throws IOException {
        return folder == null || folder.isEmpty() || client.changeWorkingDirectory(folder);
    }

    /** Stores the stream as name in the current folder, then closes the stream and the session. */
    public void a(InputStream in, String name) throws IOException {
        try {
            if (!client.storeFile(name, in)) {
                throw new IOException("FTP store refused: " + client.getReplyString());
            }
        } finally {
            in.close();
            client.logout();
            client.disconnect();
        }
    }
}
