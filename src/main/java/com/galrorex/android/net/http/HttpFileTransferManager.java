/*
 * Coordinates HTTP file transfers from one shared instance: single downloads and uploads are
 * recorded in the transfers list and each started at once on its own HttpFileTransferTask, while a
 * bulk transfer runs its items one after another. Each task reports back through onTaskCompleted,
 * which for a bulk item updates the bulk's counters, tells the registered listener and starts the
 * next item, so a bulk only advances on completion callbacks. The transfers list can be saved to
 * and restored from the JSON file given to setTransfersFile, and initTransfers reads it only when
 * it is set and exists.
 */
package com.galrorex.android.net.http;

import com.galrorex.android.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpFileTransferManager implements HttpFileTransferTask.OnHttpTransferTaskListener {

    private static final String TAG = "HttpFileTransferManager";
    /**
     * Lazily created by getInstance; the constructor is private, so that method is the only way to
     * obtain a manager.
     */
    private static HttpFileTransferManager _instance = null;
    private File defaultDownloadDir = null;
    private File transfersFile = null;
    /**
     * Single transfers started through downloadFile or uploadFile, plus any restored by
     * initTransfers; bulk items are never added here, which is how onTaskCompleted tells them
     * apart.
     */
    private List<HttpFileTransfer> transfers = new ArrayList<>();
    private List<HttpFileTransferTask> transferTasks = new ArrayList<>();
    /**
     * Only one listener is held; registering another replaces it.
     */
    private OnHttpTransferEventListener listener = null;
    /**
     * The bulk currently running, or null; while it is set, startBulkTransfer refuses another one.
     */
    private HttpBulkTransfer activeBulkTransfer = null;

    /**
     * Event codes passed as eventType to onBulkTransferEvent: bulk start and bulk complete come
     * with a null item, while item start and item complete carry the file transfer.
     */
    public static final int EVENT_BULK_START = 1;
    public static final int EVENT_BULK_COMPLETE = 2;
    public static final int EVENT_ITEM_START=3;
    public static final int EVENT_ITEM_COMPLETE=4;

    public enum HTTP_METHOD {
        HEAD, GET, PUT, DELETE;
        private static final HTTP_METHOD[] enumValues = values();
        /**
         * Maps an index back to a constant by its position in declaration order, so 0 is HEAD and
         * 3 is DELETE; any other value throws ArrayIndexOutOfBoundsException.
         */
        public static HTTP_METHOD fromInt(int i) {
            return enumValues[i];
        }
        /**
         * Returns the constant's position in values(), the inverse of fromInt; the loop always
         * finds this constant, so -1 is not reached.
         */
        public int toInt() {
            for(int i=0; i<enumValues.length; i++ ) {
                if(this == enumValues[i]) {
                    return i;
                }
            }
            return -1;
        }
    };

    public interface OnHttpTransferEventListener {
        /**
         * BulkTransfer events
         * @param eventType
         * @param bulkTransfer
         */
        public void onBulkTransferEvent(int eventType, HttpBulkTransfer bulkTransfer, HttpFileTransfer itemTransfer);

        /**
         * Error on bulk transfer
         * @param errorCode
         * @param bulkTransfer
         */
        public void onBulkTransferError(int errorCode, HttpBulkTransfer bulkTransfer);
    }

    public void registerListener(OnHttpTransferEventListener listener) {
        this.listener =listener;
    }

    public boolean unregisterListener(OnHttpTransferEventListener listener) {
        // Removal only succeeds for the listener currently registered, compared by identity; any
        // other returns false and leaves it in place.
        if( this.listener != listener) return false;
        this.listener = null;
        return true;
    }

    private void notifyEventListener(int eventType, HttpBulkTransfer bulkTransfer, HttpFileTransfer itemTransfer) {
        if( listener != null ) {
            listener.onBulkTransferEvent(eventType, bulkTransfer, itemTransfer);
        }
    }

    private void notifyErrorListener(int errorCode, HttpBulkTransfer bulkTransfer) {
        if( listener != null ) {
            listener.onBulkTransferError(errorCode, bulkTransfer);
        }

    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized HttpFileTransferManager getInstance() {
        if (_instance == null) {
            _instance = new HttpFileTransferManager();
        }
        return _instance;
    }

    private HttpFileTransferManager() {
    }


    public void setDownloadDir(File downloadDir) {
        this.defaultDownloadDir = downloadDir;
    }

    public void setTransfersFile(File file) {
        this.transfersFile = file;
    }

    public Collection<? extends HttpFileTransfer> getTransfers() {
        return transfers;
    }

    /**
     * Entries are appended to the current list, not replacing it; if readFile returns an empty or
     * partial string the parse throws, the exception is only printed, and entries parsed before
     * the failure stay in the list.
     */
    public void initTransfers() {
        if (transfersFile != null && transfersFile.exists()) {
            String json = readFile(transfersFile);
            Log.w(TAG, json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArrayTransfers = jsonObject.getJSONArray("transfers");

                for(int i=0;i<jsonArrayTransfers.length(); i++) {
                    JSONObject jsonObjectTransfer = jsonArrayTransfers.getJSONObject(i);
                    HttpFileTransfer transfer = new HttpFileTransfer(jsonObjectTransfer);
                    transfers.add(transfer);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rewrites the whole file with every entry of transfers under the key transfers, the same
     * shape initTransfers reads back.
     */
    public void storeTransfers() {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArrayTransfers = new JSONArray();
        try {
            for( HttpFileTransfer transfer : transfers ) {
                JSONObject json = transfer.toJSON();
                jsonArrayTransfers.put(json);
            }
            jsonObject.put("transfers", jsonArrayTransfers);
            String json = jsonObject.toString();
            writeFile(transfersFile, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public HttpFileTransfer downloadFile(String baseUri, String filename, String destFile) throws URISyntaxException, MalformedURLException {
        // The four-argument URI constructor takes baseUri as the host and filename as the path,
        // percent-encoding characters such as spaces; a path not starting with a slash makes it
        // throw URISyntaxException.
        URI uri = new URI("http", baseUri, filename, null);
        URL url = uri.toURL();

        return downloadFile(url, destFile);
    }

    /**
     * Returns null without starting anything when remote is null, or when no localFile is given
     * and no default directory is set.
     */
    public HttpFileTransfer downloadFile(URL remote, String localFile) {
        if (remote == null) return null;

        if (localFile == null) {
            if (defaultDownloadDir == null) {
                Log.w(TAG, "FAILURE!!!");
                return null;
            }
            // With no name given, every such download goes to the same download.dat in the default
            // directory, so a later one overwrites an earlier one.
            localFile = defaultDownloadDir + "/download.dat";
        } else {
            File file = new File(localFile);
            if (!file.isAbsolute()) {
                Log.w(TAG, "RELATIVE PATH:" + localFile);
                // Relative names are resolved against defaultDownloadDir; when that is null, the
                // File(File, String) constructor keeps the name relative as it is.
                File local = new File(defaultDownloadDir, localFile);
                localFile = local.toString();
            }
        }

        Log.v(TAG, "downloadFile from:" + remote.toString() + " to:" + localFile);
        // For a GET the remote URL is the source and the local path the destination.
        HttpFileTransfer transfer = new HttpFileTransfer(HTTP_METHOD.GET, remote.toString(), localFile);
        transfers.add(transfer);
        startTransfer(transfer);
        return transfer;
    }

    /**
     * Builds the URL as downloadFile does, then uploads localFile to it.
     */
    public HttpFileTransfer uploadFile(String baseUri, String filepath, String localFile) throws URISyntaxException, MalformedURLException {
        URI uri = new URI("http", baseUri, filepath, null);
        URL url = uri.toURL();
        return uploadFile(url, localFile);
    }

    /**
     * Unlike downloadFile, localFile must not be null here, because new File(null) throws
     * NullPointerException.
     */
    public HttpFileTransfer uploadFile(URL remote, String localFile) {
        File file = new File(localFile);
        if (!file.isAbsolute()) {
            Log.w(TAG, "RELATIVE PATH:" + localFile);
            File local = new File(defaultDownloadDir, localFile);
            localFile = local.toString();
        }
        Log.v(TAG, "uploadFile from:" + localFile + " to:" + remote.toString());
        // For a PUT the roles swap: src is the local path and dst the remote URL, which is how
        // HttpFileTransferTask reads them.
        HttpFileTransfer transfer = new HttpFileTransfer(HTTP_METHOD.PUT, localFile, remote.toString());
        transfers.add(transfer);
        startTransfer(transfer);
        return transfer;
    }

    /**
     * Returns false and leaves the running bulk untouched if one is active; otherwise it notifies
     * EVENT_BULK_START and starts the first item.
     */
    public boolean startBulkTransfer(HttpBulkTransfer bulkTransfer) {
        if( activeBulkTransfer != null ) {
            return false;
        }
        activeBulkTransfer = bulkTransfer;
        notifyEventListener(EVENT_BULK_START, activeBulkTransfer, null);
        executeNextTransfer();
        return true;
    }

    /**
     * A null item ends the bulk, sending EVENT_BULK_COMPLETE and clearing activeBulkTransfer so a
     * new bulk may start; otherwise only this one item is started, and the next comes from its
     * completion callback.
     */
    private void executeNextTransfer() {
        HttpFileTransfer fileTransfer = activeBulkTransfer.getNextFileTransfer();
        if( fileTransfer != null ) {
            notifyEventListener(EVENT_ITEM_START, activeBulkTransfer, fileTransfer);
            startTransfer(fileTransfer);
        } else {
            notifyEventListener(EVENT_BULK_COMPLETE, activeBulkTransfer, null);
            activeBulkTransfer = null;
        }
    }

    /**
     * Each transfer gets a fresh task, since an AsyncTask runs only once; the manager listens to
     * it to learn of completion.
     */
    private void startTransfer(HttpFileTransfer transfer) {
        HttpFileTransferTask task = new HttpFileTransferTask();
        task.registerListener(this);
        task.execute(transfer);
    }

    /**
     * readLine drops line terminators, so lines are joined with no separator, which leaves JSON
     * intact; on any I/O error the text read so far is returned, possibly empty.
     */
    public String readFile(File file) {
        StringBuffer sb = new StringBuffer();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), "UTF8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return sb.toString();
    }

    /**
     * Replaces the file's content; errors are only printed, so a failed write is not reported to
     * the caller.
     */
    public void writeFile(File file, String content) {
        BufferedWriter writer = null;
        try {
            writer =
                    new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8"));
            writer.write(content);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onTaskCompleted(HttpFileTransfer transfer) {
        Log.w(TAG,"onTaskCompleted "+transfer);
        // single transfers are kept in transfers, a bulk's items are not
        if( activeBulkTransfer != null && !transfers.contains(transfer) ) {
            // Only a 200 response counts toward the bulk's bytes and item count; a failed item
            // still sends EVENT_ITEM_COMPLETE and the bulk moves on.
            if( transfer.httpStatus == HttpURLConnection.HTTP_OK ) {
                activeBulkTransfer.addTransferedBytes(transfer.contentSize);
                activeBulkTransfer.incrementTransferedCount();
            }
            notifyEventListener(EVENT_ITEM_COMPLETE, activeBulkTransfer, transfer);
            executeNextTransfer();
        }
    }

    @Override
    public void onTaskError(HttpFileTransfer transfer) {
    }

    @Override
    public void onTaskProgress(HttpFileTransfer transfer) {
    }

}
