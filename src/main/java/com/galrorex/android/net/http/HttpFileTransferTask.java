/*
 * Performs one HTTP transfer on an AsyncTask background thread and reports it to registered
 * listeners on the main thread. doInBackground opens a connection to the remote side, uploads a
 * local file for PUT or saves the response body for GET, and records status, sizes and times in
 * the HttpFileTransfer it was given. While copying, each 32 KB chunk publishes progress, which
 * onProgressUpdate passes to every listener's onTaskProgress, and the finished transfer goes to
 * onTaskCompleted through onPostExecute. Listeners are registered before execute, as the manager
 * does, so that they receive these calls.
 */
package com.galrorex.android.net.http;

import android.os.AsyncTask;

import com.galrorex.android.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class HttpFileTransferTask extends AsyncTask<HttpFileTransfer, HttpFileTransfer, HttpFileTransfer> {

    private static final String TAG = "HttpFileTransferTask";
    /**
     * Set in doInBackground and updated while copying, so progress updates carry this same object.
     */
    private HttpFileTransfer transfer = null;
    /**
     * A set, so registering the same listener twice has no effect and registerListener returns
     * false.
     */
    private Set<OnHttpTransferTaskListener> listeners = new HashSet<>();

    public interface OnHttpTransferTaskListener {
        public void onTaskCompleted(HttpFileTransfer transfer);
        public void onTaskError(HttpFileTransfer transfer);
        public void onTaskProgress(HttpFileTransfer transfer);
    }

    // add listener
    boolean registerListener(OnHttpTransferTaskListener listener) {
        return listeners.add(listener);
    }

    // remove listener
    boolean unregisterListener(OnHttpTransferTaskListener listener) {
        return listeners.remove(listener);
    }

    /**
     * Copies the file to the connection's output in 32 KB reads, updating totalBytes and
     * publishing progress after each; a missing file is only printed and 0 is returned, while
     * other I/O errors are rethrown after the streams are closed.
     */
    private int uploadContent(HttpURLConnection conn, File fileFrom) throws IOException {
        byte[] buffer = new byte[32 * 1024]; // The buffer (size = 32k).
        InputStream is = null;
        OutputStream os = null;
        int bytes = 0, readcount;

        transfer.contentSize = fileFrom.length();

        try {
            // Create the InputStream from the file path.
            is = new BufferedInputStream(new FileInputStream(fileFrom));

            // Create the OutputStream to the URLConnection.
            os = new BufferedOutputStream(conn.getOutputStream());

            // Write the content to the OutputStream.
            while ((readcount = is.read(buffer)) != -1) {
                os.write(buffer, 0, readcount);
                bytes += readcount;
                transfer.totalBytes = bytes;
                publishProgress(transfer);
            }
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                // Close the InputStream.
                if (is != null) {
                    is.close();
                }

                // Close the OutputStream.
                if (os != null) {
                    // Closing the output sends any buffered bytes, so the response code is read
                    // only after this method returns.
                    os.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    /**
     * Mirrors uploadContent in the other direction, copying the response body into fileTo and
     * returning the byte count; I/O errors are rethrown after both streams are closed, so the
     * caller's catch marks the transfer failed.
     */
    private int downloadContent(HttpURLConnection conn, File fileTo) throws IOException {
        BufferedInputStream is = null;
        OutputStream os = null;
        int bytes = 0, readcount;
        conn.getContentLength();

        byte[] buffer = new byte[32 * 1024]; // The buffer
        try {
            // Create the InputStream from the URLConnection
            is = new BufferedInputStream(conn.getInputStream());
            // Create the OutputStream to the file path
            os = new BufferedOutputStream(new FileOutputStream(fileTo));
            // Write the content to the OutputStream.
            while ((readcount = is.read(buffer)) != -1) {
                os.write(buffer, 0, readcount);
                bytes += readcount;
                transfer.totalBytes = bytes;
                publishProgress(transfer);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                // Close the InputStream.
                if (is != null) {
                    is.close();
                }
                // Close the OutputStream.
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    @Override
    protected HttpFileTransfer doInBackground(HttpFileTransfer... values) {
        // Only the first argument is used; a task handles a single transfer.
        transfer = values[0];
        HttpURLConnection conn = null;

        try {
            URL url=null;
            // For GET and HEAD the URL is in src, for PUT it is in dst, matching how the manager
            // builds transfers.
            switch( transfer.type ) {
                case GET:
                case HEAD:
                    url = new URL(transfer.src);
                    break;
                case PUT:
                    url = new URL(transfer.dst);
                    break;
            }
            conn = (HttpURLConnection) url.openConnection();
            // The enum constant names double as the HTTP method strings.
            conn.setRequestMethod(transfer.type.name());

            if( transfer.type == HttpFileTransferManager.HTTP_METHOD.PUT) {
                conn.setUseCaches(false);
                // Allows 2000 ms to connect; no read timeout is set.
                conn.setConnectTimeout(2000);

                File fileFrom = new File(transfer.src);

                if (fileFrom.exists() == true) {
                        if (fileFrom.isFile()) {
                            int fileSize = (int) fileFrom.length();
                            conn.setDoOutput(true);
                            // Large files are streamed in chunks instead of a fixed length
                            if( fileSize > 8*1024*1024) {
                                // A chunk length of 0 lets HttpURLConnection pick its default
                                // chunk size.
                                conn.setChunkedStreamingMode(0);
                            } else {
                                // Up to 8 MiB (8,388,608 bytes) the exact size is declared, so a
                                // 1,000,000-byte file is sent with a fixed length of 1000000.
                                conn.setFixedLengthStreamingMode(fileSize);
                                conn.setRequestProperty("Content-Length", String.valueOf(fileSize));
                            }
                            conn.connect();
                            uploadContent(conn, fileFrom);
                            // getResponseCode waits for the server's answer after the body has
                            // been written.
                            transfer.httpStatus = conn.getResponseCode();
                            transfer.finished = true;
                        } else if (fileFrom.isDirectory()) {
                            Log.w(TAG, "SENDING DIRECTORY");
                            conn.setDoOutput(true);
                            conn.setRequestProperty("Content-Length", "0");
                            conn.connect();
                            transfer.httpStatus = conn.getResponseCode();
                            transfer.finished = true;
                        }
                    } else {
                        // No request is sent for a missing source; the transfer just ends.
                        Log.w(TAG, "File not found. "+fileFrom.getPath());
                        transfer.finished = true;
                    }
            } else if( transfer.type == HttpFileTransferManager.HTTP_METHOD.GET ) {
                // The status is published before any body is read, so listeners see started,
                // active and the code first.
                conn.connect();
                int status = conn.getResponseCode();
                transfer.started = System.currentTimeMillis();
                transfer.active = true;
                transfer.httpStatus = status;
                publishProgress(transfer);

                // Any other status writes no file and leaves active set, but the status is kept
                // for the listener.
                if( status == HttpURLConnection.HTTP_OK) {
                    // getContentLength gives -1 when the server sends no length.
                    transfer.contentSize = conn.getContentLength();
                    File fileTo = new File(transfer.dst);
                    File path = fileTo.getParentFile();

                    // Creates missing parent directories so that the FileOutputStream can open the
                    // file.
                    if(!path.exists()) {
                        path.mkdirs();
                    }

                    int readcount = downloadContent(conn, fileTo);
                    // The counted bytes, not contentSize, become totalBytes.
                    transfer.totalBytes = readcount;
                    transfer.active = false;
                    transfer.completed = System.currentTimeMillis();
                    transfer.finished = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // broken off: a partial transfer is no success
            transfer.httpStatus = 0;
        } finally {
            // done, whatever its status: a bulk goes on with its next item
            transfer.finished = true;
            if (conn != null) {
                // Releases the connection whether the transfer succeeded or not.
                conn.disconnect();
            }
        }
        return transfer;
    }

    @Override
    protected void onProgressUpdate(HttpFileTransfer... values) {
        super.onProgressUpdate(values);

        // notify all listeners
        for(OnHttpTransferTaskListener listener: listeners) {
            listener.onTaskProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(HttpFileTransfer file) {
        super.onPostExecute(file);

        // notify all listeners
        for(OnHttpTransferTaskListener listener: listeners) {
            listener.onTaskCompleted(file);
        }
    }

    private void check() {

    }
}
