/*
 * Runs one remote-control session with a networked player over two already-open sockets: the
 * command socket carries commands out and "cr"/"d" replies in, and the status socket carries
 * status keys and GUI objects in. run() starts one JSON reader thread per socket and sends an
 * identification command. It then loops every 10 ms, watching socket and reader health, pinging
 * now and then and draining a command queue shared by all instances. The readers parse incoming
 * objects into the DeviceStatus singleton (playlist, library, GUI list, playback values) and post
 * events to the Handler passed to setHandler. A playlist or library refresh sets a wait flag that
 * holds back queued commands until the matching reply has been parsed.
 */
package com.galrorex.android.net.fcd;

import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.JsonToken;

import com.galrorex.android.log.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * Network session and parsing threaded data routines
 */

public class FcdSessionThread extends Thread {
	
	/**
	 * Log tag shared by the session and its reader threads; reader messages add instanceName so
	 * the two sockets can be told apart in the log.
	 */
	private static final String TAG = "FcdSessionThread";
	/**
	 * Incremented once per constructed session to give each one an instanceId for thread names and
	 * log lines; it is never reset, so ids keep growing across reconnects.
	 */
	private static int _instanceCounter = 0;
	
	// The socket communication protocol is JSON encoded.
	// Commands and statuses are exchanged over separate sockets.
	
	/*
	 * {
     *      "c" : <string>,    // command id
     *      "p" : <int/string> // command parameter
     * }
     */	
	
	/* 
	 *  {
     *      "cr": <string>,
     *      "d" : <object>
     *  }
     *  the value of d depends on cr
     */
	
	private static final String JSON_PROPERTY_CMD          = "c";
	private static final String JSON_PROPERTY_VALUE        = "p";
	/**
	 * Reply-type key of an incoming command-socket object. Its value ("gcp" or "gcl") selects the
	 * parser for the object under d, so it has to appear before d in the same object.
	 */
	private static final String JSON_PROPERTY_CMDREPLY     = "cr";
	/**
	 * Payload key whose shape depends on the preceding cr value; a string payload is read and
	 * dropped, and only object payloads are parsed.
	 */
	private static final String JSON_PROPERTY_DATA         = "d";
	
	
	/**
	 * Posted when a playlist or library refresh is sent; the receiver should hold back further
	 * refresh requests until MSG_SOURCES_READY or MSG_ALBUM_READY arrives.
	 */
	public static final int MSG_WAIT_FOR_DATA        = 101;         // net data requested, don't send new net data requests
	/**
	 * Posted once a "gcl" library reply has been parsed while a CMD_REFRESH_SOURCES wait was open.
	 */
	public static final int MSG_SOURCES_READY        = 102;         // net data arrived, resumed processing
	/**
	 * Posted once a "gcp" playlist reply has been parsed while a CMD_REFRESH_ALBUM wait was open.
	 */
	public static final int MSG_ALBUM_READY          = 103;         // net data arrived, resumed processing
	
	/**
	 * Receives every event this session posts, from both this thread and the two reader threads;
	 * run() calls it on every path, so it has to be set before start().
	 */
	private Handler handler;
	/**
	 * Player address taken from the command socket in the constructor; it is used in thread names,
	 * logs and netStatus.device_ip.
	 */
	public final InetAddress deviceHost;
	final int EOL = '\n';
	String deviceName, deviceHostString;
	
    
    //status keywords received from the player
	final static String[] STATUS_KEYWORDS = {
		"song_no",
        "songtime",
        "songtotaltime",
        "songname",
        "playlist",
        "source",
        "playstat",
        "sourcestat",
        "vol_master",
        "vol_acc",
        "muted",
        "play_express",
        "power_is_off",
        "repeat",
        "shuffle",
        "guilist",
        "guidialrespond",
        "guidialstring",
        "guidialdate",
        "guidialtime",
        "guidialvalue",
        "guidialmainscr",
        "guidialhelp",
        "guidialprogress",
        "guidialradio",
        "guilist_accepted"
	};
	/**
	 * Bound of the keyword search in processStatusEvent and must equal STATUS_KEYWORDS.length
	 * (26). The position of each keyword fixes its STATUS_EVENT: index i maps to code i+1, so
	 * "song_no" at index 0 is code 1 and "vol_master" at index 8 is code 9. Both lists have to
	 * keep the same order.
	 */
	static final int MAX_STATUS_KEYWORDS = 26;
	
	
	/**
	 * Serves as the initial capacity of the command queue list.
	 */
	private static int MAX_CMDREQUEST_QUEUE_SIZE = 20;

	/**
	 * Process-wide player model from DeviceStatus.getInstance(); it is written by both reader
	 * threads and by this thread.
	 */
	DeviceStatus device = null;
	NetworkStatus netStatus = null;
    /**
     * Carries commands out and cr/d replies in; the run loop polls its connection state each pass.
     */
    private Socket clientCmdSocket = null;
    /**
     * Receives status keys and GUI objects; outbound it is used only for CMD_REFRESH_STATUS.
     */
    private Socket clientStatusSocket = null;
    SocketJsonReader cmdSocketReader = null;

    SocketJsonReader statusSocketReader = null;
    private DataOutputStream cmdOS = null;
    private DataOutputStream statusOS = null;
    StringBuffer cmdBuffer = null;
    StringBuffer statusBuffer = null;
    protected final Semaphore cmdBufMutex = new Semaphore(1, true);
    protected final Semaphore statusBufMutex = new Semaphore(1, true);

    /**
     * Set when a refresh is sent, and cleared when its reply has been parsed or by
     * resetWaitForData or close. While it is set, the run loop sends nothing from the queue. It is
     * volatile because the command reader thread clears it.
     */
    private volatile boolean waitForData = false;
    /**
     * Session stop flag, set by this thread, by requestClose from another thread and by send
     * failures; the run loop checks it on each 10 ms pass.
     */
    volatile boolean terminate = false;
    /**
     * True when the close was requested through requestClose(true); close() then does not post
     * EVENT_SESSION_TERMINATED.
     */
    volatile boolean requested_terminate = false;
    /**
     * Set at the end of a successful init() and cleared in close(); it also ends the init retry
     * loop.
     */
    public boolean isConnected = false;
    /**
     * Running byte tallies of commands and status requests written; each send adds the JSON length
     * plus one.
     */
    public long txCmdBytes = 0;
    public long txStatusBytes = 0;

    /**
     * Which refresh is awaited; the two parsers compare against it, so only the matching reply
     * type ends the wait.
     */
    private DeviceCommand lastDeviceCommand = null;
    /**
     * Commands waiting for the run loop. The field is static, so every session instance shares one
     * queue. The list is synchronized so that reader threads (through processStatusEvent) and
     * other callers can add entries while the run loop reads and removes them.
     */
    private static List<CommandRequest> commandRequestQueue = Collections.synchronizedList(new ArrayList<CommandRequest>(MAX_CMDREQUEST_QUEUE_SIZE));
    enum status_parse_mode {STATUS_PARSE_ID, STATUS_PARSE_VALUE}
    status_parse_mode statp_mode;
    
    /**
     * Sent as the payload of EVENT_SESSION_TERMINATED. It is set to DEVICE_NO_CONNECTION when init
     * fails and to DEVICE_LOST_CONNECTION when a socket or reader drops.
     */
    NetErrorCode errorCode = NetErrorCode.NO_ERROR;
    private final int instanceId;

    /**
     * Payload of EVENT_SESSION_STATUS_UPDATE messages: the event type plus the raw status string,
     * or null for GUI list and dialog events.
     */
    public class FcdSessionEvent {
    	public final STATUS_EVENT eventType;
    	public final Object value;
    	
    	public FcdSessionEvent(STATUS_EVENT eventType, Object value) {
    		this.eventType = eventType;
    		this.value = value;    		
    	}
    }

    /**
     * Exact, case-sensitive match against STATUS_KEYWORDS; null and empty names are rejected
     * before the scan.
     */
    private boolean isStatusKeyword(String value) {
        if (value == null || value.isEmpty()) return false;
        for(String s:STATUS_KEYWORDS)
            if (s.equals(value)) return true;
        return false;
    }

    public void setHandler(Handler uihandler)
    {
        handler = uihandler;
    }

    void setHost(String host)
    {
        this.deviceHostString = host;
    }

    
    void setDeviceName(String name)
    {
        this.deviceName = name;
    }

    /**
     * Queue entry holding the command and its raw string parameter; it is turned into JSON only
     * when sendCommandRequest runs on the session thread.
     */
    private class CommandRequest 
    {
    	DeviceCommand cmd;
    	String value;
    	
    	CommandRequest(DeviceCommand cmd, String value) {
    		this.cmd = cmd;
    		this.value = value;
    	}
    }
    
	//JSON Socket Reader
	private abstract class SocketJsonReader extends Thread 
	{
		private InputStreamReader isr;
		private JsonReader jsonReader;
		private final Socket socket;
		String instanceName = "SocketJsonReader";
		/**
		 * Separate from the session's terminate flag; the session loop polls it and ends the
		 * session once either reader sets it.
		 */
		volatile boolean terminate = false;
		
		/**
		 * Diagnostic counters. json_document_end counts end-of-input passes, and the reader stops
		 * once it exceeds 20.
		 */
		public long	json_objects_parsed = 0;
		public long	json_objects_failed = 0;
		public long	json_document_end = 0;		
		
		/**
		 * Each reader owns the input side of one socket. run() keeps handing top-level objects to
		 * parseJSONObject until terminate is set, the stream fails or too many end-of-document
		 * passes occur.
		 */
		public SocketJsonReader(Socket socket) {
			this.socket = socket;
		}
		
		/**
		 * Called with the reader positioned on BEGIN_OBJECT. An implementation must consume
		 * exactly that one object through its END_OBJECT, or the next peek lands in the middle of
		 * it.
		 */
		protected abstract void parseJSONObject(JsonReader reader) throws IOException;

		@Override
		public void run()
		{
            JsonToken token;

			// A socket closed before the thread starts ends the reader at once, before any stream
			// is opened.
			if (socket.isClosed()) {
				Log.e(TAG, instanceName + ": Socket is closed!");				
				return;
			}
			
			try {
            	// Keep-alive lets the OS detect a dead peer on an otherwise idle connection, so a
            	// blocked read eventually fails.
            	if (!socket.getKeepAlive()) {
            		socket.setKeepAlive(true);
            	}
				
	            BufferedInputStream jsonIN = new BufferedInputStream(socket.getInputStream());
	            isr = new InputStreamReader(jsonIN, "UTF-8");
	            jsonReader = new JsonReader(isr);
	            // Lenient mode lets the reader accept a stream of several top-level values one
	            // after another instead of a single JSON document.
	            jsonReader.setLenient(true);
	            
	            // Outer loop. An IOException from any parse sets terminate and ends it; otherwise
	            // each pass ends at END_DOCUMENT.
	            while(!terminate) 
	            try {
	            	if (socket.isClosed()) {
	    				Log.e(TAG, instanceName + ": Socket is closed!");
	    				break;
	    			}
	            	
	            	while (true) {
	            		// peek blocks until the next token arrives, so the thread waits for player
	            		// data here.
	            		token = jsonReader.peek();
	                    if (token == JsonToken.END_DOCUMENT || terminate) break;
	                    
	                    if (token == JsonToken.BEGIN_OBJECT) {
	                    	// Dispatches to the socket-specific parser; any IOException it throws
	                    	// ends this reader through the catch below.
	                    	parseJSONObject(jsonReader);
	                    } else {
	                    	// Non-object top-level values are skipped whole so parsing can resume
	                    	// at the next object.
	                    	Log.w(TAG, instanceName + ": Expected JSON Object. Skipping...");
	                    	jsonReader.skipValue();
	                    }
	            	}
	                
	            		// END_DOCUMENT is reported again on every later peek, so this counter
	            		// rises once per outer pass; the reader stops on the 21st pass.
	            		json_document_end++;
                        if (json_document_end > 20) {
                            terminate = true;
                            Log.w(TAG, instanceName + ":JSON END_DOCUMENT ");
                        }
	                
	            } catch (SocketException e) {
	                Log.w(TAG, instanceName + ": SocketException "+e.getMessage());
	                // A read failure ends only this reader; the session loop sees its terminate
	                // flag and shuts the whole session down.
	                terminate = true;
	            } catch (IOException e) {
	                Log.w(TAG, instanceName + ": IOException "+e.getMessage());
	                terminate = true;
	            }
	        } catch (IOException e) {
	            e.printStackTrace();	          
            } catch (Exception e) {
                e.printStackTrace();
	        } finally {
	        	// the reader is gone: the session sees it and ends
	        	terminate = true;
	        	// isr is assigned before jsonReader, so it is non-null whenever jsonReader is.
	        	try {
                    if (jsonReader != null) {
                        jsonReader.close();
                        isr.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
	        }
		}

		/**
		 * Sets the flag and interrupts the thread. A thread blocked inside a socket read is not
		 * woken by interrupt, so close() also closes the socket, and the resulting SocketException
		 * ends the read.
		 */
		public void requestClose() {
			Log.d(TAG, instanceName + ": requestClose");
			terminate = true;
			this.interrupt();
		}
	}
	
	// Reads command replies sent from the player (playlist, library)
	private class CmdSocketJsonReader extends SocketJsonReader
	{
		public CmdSocketJsonReader(Socket socket) {
			super(socket);
		}

		/**
		 * Reads one reply object. For example, {"cr":"gcp","d":{"songs":[...]}} routes d to
		 * parsePlaylistObject and {"cr":"gcl","d":{...}} routes it to parseLibraryObject. A d
		 * object with any other cr, or with no cr yet, is skipped.
		 */
		@Override
		protected void parseJSONObject(JsonReader reader) throws IOException
		{
			reader.beginObject();
			JsonToken token;
			String data_name;
			String cmdreply = null;
			
			while (reader.hasNext()) {				
				data_name = reader.nextName();
				token = reader.peek();
				
				// NULL values are skipped for any key, so a null cr leaves cmdreply unset and a
				// later d object is dropped.
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseJSONObject NULL token. name:"+data_name);
					reader.skipValue();					
				} else {				
					if (data_name.equals(JSON_PROPERTY_CMDREPLY)) {
						cmdreply = reader.nextString();						
					} else if (data_name.equals(JSON_PROPERTY_DATA)) {
						if (token == JsonToken.STRING) {
							reader.nextString();
						} else if (token == JsonToken.BEGIN_OBJECT) {
							// cr must precede d within the object, because d is parsed straight
							// from the stream and is not buffered.
							if (cmdreply == null) {
								Log.w(TAG, instanceName+" parseJSONObject  cmd_r not set prior data!");
								reader.skipValue();
							} else {
								if (cmdreply.equals("gcp")) {
									parsePlaylistObject(reader);
								} else if (cmdreply.equals("gcl")) {
									parseLibraryObject(reader);
								} else {
									Log.w(TAG, instanceName+" parseJSONObject  Unknown data format for cmd_r:" + cmdreply);
									reader.skipValue();
								}
							}
						} else {
							reader.skipValue();
						}
					} else {
						reader.skipValue();
					}
				}
			}
			reader.endObject();
		}
		
		/**
		 * Reads one song object and appends it to device.playlist only when it carried a non-null
		 * "fn". Missing text fields stay null, and gen and yr default to 0.
		 */
		void parsePlaylistSong(JsonReader reader) throws IOException
		{
			reader.beginObject();
			String fn=null, ty=null, ti=null, ath=null, al=null, as=null, data_name;
			int gen = 0, yr = 0;
			JsonToken token;
			
			while (reader.hasNext()) {
				data_name = reader.nextName();
				token = reader.peek();
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parsePlaylistSong NULL token. name:"+data_name);
					reader.skipValue();
				} else if (data_name.equals("fn")) {
					fn = reader.nextString();
				} else if (data_name.equals("ty")) {
					ty = reader.nextString();
				} else if (data_name.equals("ti")) {
					ti = reader.nextString();
				} else if (data_name.equals("ath")) {
					ath = reader.nextString();
				} else if (data_name.equals("al")) {
					al = reader.nextString();
				} else if (data_name.equals("as")) {
					as = reader.nextString();
				} else if (data_name.equals("gen") && (token == JsonToken.NUMBER)) {
					gen = reader.nextInt();
				} else if (data_name.equals("yr") && (token == JsonToken.NUMBER)) {
					yr = reader.nextInt();
				} else {
					Log.w(TAG, instanceName+" parsePlaylistSong unexpected token. name:"+data_name+" token:"+token.toString());
					reader.skipValue();
				}
			}
			reader.endObject();
			if (fn != null) {
				device.playlist.addSong(fn, ty, ti, ath, al, as, gen, yr);
			}
		}
		
		/**
		 * Walks the "songs" array, passing each object to parsePlaylistSong and skipping nulls and
		 * non-objects, so one odd entry does not abort the list.
		 */
		void parsePlaylistSongs(JsonReader reader) throws IOException
		{
			reader.beginArray();
			JsonToken token;

			while (reader.hasNext()) {
				token = reader.peek();
				
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parsePlaylistSongs NULL token.");
					reader.skipValue();
				} else if (token == JsonToken.BEGIN_OBJECT) {
					parsePlaylistSong(reader);
				} else {
					Log.w(TAG, instanceName+" parsePlaylistSongs unexpected token.");
					reader.skipValue();
				}
			}
			
			reader.endArray();
		}
		
		/**
		 * Handles a "gcp" reply. The song list is cleared before reading, so the playlist holds
		 * only this reply's songs, and none if it has no "songs" key. "ver" is consumed and
		 * dropped; "pmed" and "pgrp" replace the stored number lists.
		 */
		void parsePlaylistObject(JsonReader reader) throws IOException
		{
			device.playlist.resetSongList();
			
			reader.beginObject();
			String data_name;
            JsonToken token;
			
			while (reader.hasNext()) {
				data_name = reader.nextName();
				token = reader.peek();
				
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parsePlaylistObject NULL token. name:"+data_name);
					reader.skipValue();
				} else if (data_name.equals("songs") && (token == JsonToken.BEGIN_ARRAY)) {
					parsePlaylistSongs(reader);
				} else if (data_name.equals("name") && (token == JsonToken.STRING)) {
					device.playlist.name = reader.nextString();
				} else if (data_name.equals("spc") && (token == JsonToken.STRING)) {
					device.playlist.spc = reader.nextString();
				} else if (data_name.equals("link") && (token == JsonToken.STRING)) {
					device.playlist.link = reader.nextString();
				} else if (data_name.equals("ver") && (token == JsonToken.STRING)) {
					reader.skipValue();
				} else if (data_name.equals("pmed") && (token == JsonToken.BEGIN_ARRAY)) {
					device.playlist.pmedia = parseNumericArray(reader);
				} else if (data_name.equals("pgrp") && (token == JsonToken.BEGIN_ARRAY)) {
					device.playlist.pgroups = parseNumericArray(reader);
				} else {
					Log.w(TAG, instanceName+" parsePlaylistObject unexpected token:"+data_name+" type:"+token.toString());
					reader.skipValue();
				}
			}
			
			reader.endObject();
			// Re-applies the stored song number so the current-song selection points into the
			// freshly loaded list.
			device.setCurrentSong(device.currentSongNum);
			
			// Ends a pending CMD_REFRESH_ALBUM wait. A playlist reply that arrives while a library
			// refresh is awaited leaves that wait open.
			if (waitForData) {
				if (lastDeviceCommand == DeviceCommand.CMD_REFRESH_ALBUM)
				{
					handler.sendMessage(Message.obtain(handler, MSG_ALBUM_READY, null));
					lastDeviceCommand = null;
					waitForData = false;
				}
			}
		}
		
		/**
		 * Consumes one media entry; its fields are only logged and nothing is stored.
		 */
		void parseLibraryMedia(JsonReader reader) throws IOException
		{
			reader.beginObject();
			String data_name;
            JsonToken token;
			while (reader.hasNext()) {
				data_name = reader.nextName();
				token = reader.peek();

				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseLibraryMedia NULL token. name:"+data_name);
					reader.skipValue();
				} else if (data_name.equals("name") && (token == JsonToken.STRING)) {
					Log.d(TAG, instanceName+" parseLibraryMedia found name:"+data_name);
					reader.skipValue();
				} else {
					Log.w(TAG, instanceName+" parseLibraryMedia Unexpected token. name:"+data_name);
					reader.skipValue();
				}
			}
			reader.endObject();
		}
		
		/**
		 * Walks the "media" array entry by entry, skipping nulls and non-objects.
		 */
		void parseLibraryMediaArray(JsonReader reader) throws IOException
		{
			reader.beginArray();
			
			JsonToken token;
			while (reader.hasNext()) {
				token = reader.peek();
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseLibraryMediaArray NULL token.");
					reader.skipValue();
				} else if (token == JsonToken.BEGIN_OBJECT) {
					parseLibraryMedia(reader);
				} else {
					Log.w(TAG, instanceName+" parseLibraryMediaArray unexpected token.");
					reader.skipValue();
				}
			}
			
			reader.endArray();
		}
		
		/**
		 * Reads one library group and adds it with its name and drmid (0 when absent), but only if
		 * a string name was present. mgrp, lock, copy and exp are consumed and dropped.
		 */
		void parseLibraryGroup(JsonReader reader) throws IOException
		{
			reader.beginObject();
			String data_name, name=null;
			long drmid = 0;
			JsonToken token;
			
			while (reader.hasNext()) {
				data_name = reader.nextName();
				token = reader.peek();
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseLibraryGroup NULL token. name:"+data_name);
					reader.skipValue();
				} else if (data_name.equals("name") && (token == JsonToken.STRING)) {
					name = reader.nextString();
				} else if (data_name.equals("drmid")) {
					drmid = reader.nextLong();
				} else if (data_name.equals("mgrp")) {
					reader.nextLong();
				} else if (data_name.equals("lock") && (token == JsonToken.BOOLEAN)) {
					reader.nextBoolean();
				} else if (data_name.equals("copy") && (token == JsonToken.BOOLEAN)) {
					reader.nextBoolean();
				} else if (data_name.equals("exp") && (token == JsonToken.STRING)) {
					reader.nextString();
				} else {
					Log.w(TAG, instanceName+" parseLibraryGroup Unexpected token. name:"+data_name);
					reader.skipValue();
				}
			}
			
			reader.endObject();	
			if (name != null) {				
				device.library.addGroup(name, drmid);
			}
		}
		
		/**
		 * Walks the "groups" array, passing each object to parseLibraryGroup.
		 */
		void parseLibraryGroups(JsonReader reader) throws IOException
		{
			reader.beginArray();
			JsonToken token;
			
			while (reader.hasNext()) {
				token = reader.peek();
				
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseLibraryGroups NULL token.");
					reader.skipValue();
				} else if (token == JsonToken.BEGIN_OBJECT) {
					parseLibraryGroup(reader);
				} else {
					Log.w(TAG, instanceName+" parseLibraryGroups unexpected token.");
					reader.skipValue();
				}
			}
			
			reader.endArray();
		}
		
		/**
		 * Collects the numbers of an array as longs, dropping nulls and non-numeric items: [3,
		 * null, "x", 7] yields [3, 7], and [] yields an empty list.
		 */
		List<Long> parseNumericArray(JsonReader reader) throws IOException
		{
            List<Long> result = new ArrayList<Long> ();

			reader.beginArray();
			JsonToken token;
			
			while (reader.hasNext()) {
				token = reader.peek();
				
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseNumericArray NULL token.");
					reader.skipValue();
				} else if (token == JsonToken.NUMBER) {
                    result.add(reader.nextLong());
				} else {
					Log.w(TAG, instanceName+" parseNumericArray unexpected token.");
					reader.skipValue();
				}
			}
			
			reader.endArray();

            return result;
		}
		
		/**
		 * Reads one library playlist and adds it through addPlaylist only when it has a name;
		 * drmid defaults to 0 and lock and copy to false. ver, exp, pgrp and pmed are read so the
		 * stream advances, and their values are discarded.
		 */
		void parseLibraryPlaylist(JsonReader reader) throws IOException
		{
			reader.beginObject();
            JsonToken token;
			String data_name;
			String name=null, dir=null, spc=null, link=null;
			long drmid = 0;
			boolean locked=false, copy=false;
			
			while (reader.hasNext()) {
				data_name = reader.nextName();
				token = reader.peek();
				
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseLibraryPlaylist NULL token. name:"+data_name);
					reader.skipValue();
				} else if (data_name.equals("name") && (token == JsonToken.STRING)) {
					name = reader.nextString();
				} else if (data_name.equals("drmid") && (token == JsonToken.NUMBER)) {
					drmid = reader.nextLong();
				} else if (data_name.equals("dir") && (token == JsonToken.STRING)) {
					dir = reader.nextString();
				} else if (data_name.equals("spc") && (token == JsonToken.STRING)) {
					spc = reader.nextString();
				} else if (data_name.equals("link") && (token == JsonToken.STRING)) {
					link = reader.nextString();
				} else if (data_name.equals("lock") && (token == JsonToken.BOOLEAN)) {
					locked = reader.nextBoolean();					
				} else if (data_name.equals("copy") && (token == JsonToken.BOOLEAN)) {
					copy = reader.nextBoolean();
				} else if (data_name.equals("ver") && (token == JsonToken.NUMBER)) {
					reader.nextLong();
				} else if (data_name.equals("exp") && (token == JsonToken.STRING)) {
					reader.nextString();
				} else if (data_name.equals("pgrp") && (token == JsonToken.BEGIN_ARRAY)) {
					parseNumericArray(reader);					
				} else if (data_name.equals("pmed") && (token == JsonToken.BEGIN_ARRAY)) {
					parseNumericArray(reader);
				} else {
					Log.w(TAG, instanceName+" parseLibraryPlaylist Unexpected token. name:"+data_name+" token:"+token.toString());
					reader.skipValue();
				}
			}
			
			reader.endObject();	
			if (name != null) {
				device.library.addPlaylist(name, dir, spc, link, drmid, locked, copy);
			}
		}
		
		/**
		 * Walks the "playlists" array, passing each object to parseLibraryPlaylist.
		 */
		void parseLibraryPlaylists(JsonReader reader) throws IOException
		{
			reader.beginArray();
			JsonToken token;
			
			while (reader.hasNext()) {
				token = reader.peek();
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseLibraryPlaylists NULL token.");
					reader.skipValue();
				} else if (token == JsonToken.BEGIN_OBJECT) {					
					parseLibraryPlaylist(reader);
				} else {
					Log.w(TAG, instanceName+" parseLibraryPlaylists unexpected token.");
					reader.skipValue();
				}
			}
			
			reader.endArray();
		}
		
		/**
		 * Handles a "gcl" reply. It clears the library first, then fills groups and playlists;
		 * media entries are parsed but not stored.
		 */
		void parseLibraryObject(JsonReader reader) throws IOException
		{
            JsonToken token;

			device.library.resetLibrary();
			reader.beginObject();
			
			String data_name;
			
			while (reader.hasNext()) {
				data_name = reader.nextName();
				token = reader.peek();
				
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseLibraryObject NULL token. name:"+data_name);
					reader.skipValue();
				} else if (data_name.equals("media") && (token == JsonToken.BEGIN_ARRAY)) {
					parseLibraryMediaArray(reader);
				} else if (data_name.equals("groups") && (token == JsonToken.BEGIN_ARRAY)) {
					parseLibraryGroups(reader);
				} else if (data_name.equals("playlists") && (token == JsonToken.BEGIN_ARRAY)) {					
					parseLibraryPlaylists(reader);
				} else {
					Log.w(TAG, instanceName+" parseLibraryObject Unexpected token. name:"+data_name);
					reader.skipValue();
				}
			}			
			
			reader.endObject();
			
			// Ends a pending CMD_REFRESH_SOURCES wait, which lets queued commands flow again.
			if (waitForData) {
				if (lastDeviceCommand == DeviceCommand.CMD_REFRESH_SOURCES)
				{
					handler.sendMessage(Message.obtain(handler, MSG_SOURCES_READY, null));
					lastDeviceCommand = null;
					waitForData = false;
				}
			}			
		}	
	}
	
	// Class used to read statuses sent from the player (gui list, status values)
	private class StatusSocketJsonReader extends SocketJsonReader
	{

		public StatusSocketJsonReader(Socket socket) {
			super(socket);
		}

		/**
		 * Status parser. GUI keys with object values rebuild the device's GUI list through
		 * parseGuiListObject and then post the matching STAT_UI_* event with a null value. Status
		 * keys with string values go to processStatusEvent. Anything else, including a status key
		 * with a numeric value, is skipped.
		 */
		@Override
		protected void parseJSONObject(JsonReader reader) throws IOException
		{			
			reader.beginObject();
			String data_name, data_value;
            JsonToken token;
			
			while (reader.hasNext()) {
				data_name = reader.nextName();
				token = reader.peek();
				
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseJSONObject NULL token. name:"+data_name);
					reader.skipValue();
                }
				else if (data_name.equals("guilist") && token == JsonToken.BEGIN_OBJECT)
				{
					parseGuiListObject(reader);
					// The event is posted after parsing, so the handler already sees the complete
					// list, title and default item in device.
					handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_LIST_OPENED, null)));
				}
                else if (data_name.equals("guidialrespond") && token == JsonToken.BEGIN_OBJECT) {
                    parseGuiListObject(reader);
					handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_OPENED, null)));
				}
                else if (data_name.equals("guidialstring") && token == JsonToken.BEGIN_OBJECT) {
                    parseGuiListObject(reader);
					handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_STRING_OPENED, null)));
				}
                else if (data_name.equals("guidialdate") && token == JsonToken.BEGIN_OBJECT) {
                    parseGuiListObject(reader);
					handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_DATE_OPENED, null)));
				}
                else if (data_name.equals("guidialtime") && token == JsonToken.BEGIN_OBJECT) {
                    parseGuiListObject(reader);
					handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_TIME_OPENED, null)));
				}
                else if (data_name.equals("guidialvalue") && token == JsonToken.BEGIN_OBJECT) {
                    parseGuiListObject(reader);
					handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_VALUE_OPENED, null)));
				}
                else if (data_name.equals("guidialprogress") && token == JsonToken.BEGIN_OBJECT) {
                    parseGuiListObject(reader);
					handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_PROGRESS_OPENED, null)));
				}
                else if (data_name.equals("guidialradio") && token == JsonToken.BEGIN_OBJECT) {
                    parseGuiListObject(reader);
					handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(STATUS_EVENT.STAT_UI_DIALOG_RADIO_OPENED, null)));
				}
				else 
                    if (isStatusKeyword(data_name) && token == JsonToken.STRING)
				{
					// Runs processStatusEvent on this reader thread, so device updates and handler
					// posts for status values happen here.
					data_value = reader.nextString();
					processStatusEvent(data_name, data_value);
				}
                else
                    {
                        Log.w(TAG, instanceName+" parseJSONObject skipping:" + data_name);
                        reader.skipValue();
                    }
			}
			
			reader.endObject();
		}
		
		//guilist item
		void parseGuiListItem(JsonReader reader) throws IOException
		{
			// Reads one GUI list item and adds it only when it has a "t" text; id stays -1 when
			// absent.
			reader.beginObject();
			long id = -1;
			String t = null;
			String data_name;
            JsonToken token;
			
			while (reader.hasNext()) {
				data_name = reader.nextName();
				token = reader.peek();
				
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseGuiListItem NULL token. name:"+data_name);
					reader.skipValue();
                }				
				else if (data_name.equals("id")) {
					id = reader.nextLong();
				}
				else if (data_name.equals("t")) {
					t = reader.nextString();
				}
				else reader.skipValue();
			}
			
			reader.endObject();			
			if (t != null) {				
				device.addGuiListItem(id, t);
			}
		}
		
		//guilist items
		void parseGuiListItemsArray(JsonReader reader) throws IOException
		{
			reader.beginArray();
            JsonToken token;
			
			while (reader.hasNext()) {
				token = reader.peek();
				// Null and non-object entries are skipped so the remaining items still load.
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseGuiListItemsArray NULL token.");
					reader.skipValue();
                }				
				else if (token == JsonToken.BEGIN_OBJECT) {					
					parseGuiListItem(reader);
				} else {
					Log.d(TAG, instanceName+" parseGuiListItemsArray Unexpected token.");
					reader.skipValue();
				}
			}
			
			reader.endArray();
		}
		
		
		//guilist
		void parseGuiListObject(JsonReader reader) throws IOException
		{
			// Clears the items, title and default item before reading, so fields missing from this
			// object do not keep values from the previous list or dialog; dflt stays -1 when
			// absent.
			device.resetGuiListItems();
			device.guiListTitle = null;
			device.guiListDefaultItem = -1;
			
			reader.beginObject();			
			String data_name;
            JsonToken token;
			
			while (reader.hasNext()) {
				data_name = reader.nextName();
				token = reader.peek();
				
				if (token == JsonToken.NULL) {
					Log.d(TAG, instanceName+" parseGuiListObject NULL token.");
					reader.skipValue();
				}				
				else if (data_name.equals("items") && token == JsonToken.BEGIN_ARRAY) {
					parseGuiListItemsArray(reader);
				}
				else if (data_name.equals("t")) {
					device.guiListTitle = reader.nextString();
				}
				else if (data_name.equals("dflt")) {
					device.guiListDefaultItem = reader.nextLong();
				} else {
					Log.d(TAG, instanceName+" parseGuiListObject Unexpected token. name:"+data_name);
					reader.skipValue();
				}
			}			
			
			reader.endObject();
		}
	}
	
	/**
	 * Must succeed before the session loop runs. It opens output streams on both sockets, starts
	 * one daemon reader per socket, then marks the session connected. Daemon readers do not keep
	 * the process alive. Any exception propagates to run(), which retries.
	 */
	public void init() throws Exception
	{
		Log.d(TAG, "Init #"+instanceId+" "+deviceHost.getHostAddress());
		terminate = false;
        cmdOS = new DataOutputStream(clientCmdSocket.getOutputStream());
        statusOS = new DataOutputStream(clientStatusSocket.getOutputStream());
        cmdBuffer = new StringBuffer();
        statusBuffer = new StringBuffer();
        cmdSocketReader = new CmdSocketJsonReader(clientCmdSocket);
        cmdSocketReader.setName("cmdSocketReader");
        cmdSocketReader.setDaemon(true);
        cmdSocketReader.instanceName = "cmdSocketJsonReader_"+instanceId;
        cmdSocketReader.start();

        statusSocketReader = new StatusSocketJsonReader(clientStatusSocket);
        statusSocketReader.setName("statusSocketReader");
        statusSocketReader.instanceName = "statusSocketJsonReader_"+instanceId;
        statusSocketReader.setDaemon(true);
        statusSocketReader.start();

        isConnected = true;
        netStatus.device_ip = deviceHost;
	}
	
	/**
	 * Session body: connect with retries, identify to the player, post OPENED, poll until
	 * terminate, then post CLOSED and call close().
	 */
	@Override
	public void run() 
	{
        // init() is tried at most three times. The post-decrement lets 3, 2 and 1 through and
        // stops at 0, or stops earlier once isConnected is set.
        int init_retry = 3;
		Log.d(TAG, "run() #"+instanceId);

        if (handler == null)
			Log.e(TAG, "No UI handler set!");
        
		while (!isConnected && init_retry-- > 0) {
			try {
				init();
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
				errorCode = NetErrorCode.DEVICE_NO_CONNECTION;
			}
		}
		
		// A failed connection still reaches the OPENED and CLOSED posts below; the loop is skipped
		// because terminate is already set.
		if (!isConnected) terminate = true;
		
		if (!terminate) {
			// Initialization commands
			try {
				// The first command identifies this client to the player; if it throws, the
				// session is ended before the loop.
				sendCommandRequest(DeviceCommand.CMD_SET_REMOTE_ID, "AndroidV01");				
			} catch (Exception ex) {
				Log.e(TAG, "Init Commands Send - Exception:"+ex.getMessage());
				isConnected = false;
				terminate = true;
			}
		}
		
		if (isConnected) {
			device.isConnected = true;
		}
		
		Log.d(TAG, "run() net loop #"+instanceId);
		// Posted on every path; when setup failed, EVENT_SESSION_CLOSED follows at once.
		handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_OPENED));
		
		int cmd_poll_counter = 0;
		while (!terminate) {

            // The 10 ms sleep paces the loop; requestClose interrupts it so a close is seen
            // without waiting out the sleep.
            try{Thread.sleep(10);} catch (InterruptedException ex) {
                Log.d(TAG, "Interupted!!!!");
                if (terminate) break;
            }

			if (!clientCmdSocket.isConnected()) {
				Log.d(TAG, "player device cmd socket disconnected.");
				terminate = true;
				errorCode = NetErrorCode.DEVICE_LOST_CONNECTION;
				break;
			}
			
			// A reader sets its flag when its stream fails or ends, so either reader stopping ends
			// the whole session.
			if (cmdSocketReader.terminate || statusSocketReader.terminate) {
				Log.d(TAG, "socketReader error! terminate...");
				terminate = true;
				errorCode = NetErrorCode.DEVICE_LOST_CONNECTION;
				break;
			}
			
			// The counter counts loop passes. A ping goes out once it passes 1000, so once per
			// 1001 passes, roughly every ten seconds given the 10 ms sleep.
			if (cmd_poll_counter > 1000) {
				sendCommandRequest(DeviceCommand.CMD_PING, null);
				cmd_poll_counter = 0;
			}
			cmd_poll_counter++;

			// check the command requests queue and if wait is not set send queued commands
			while (!waitForData && commandRequestQueue.size()>0) {
				try {
					sendCommandRequest(commandRequestQueue.get(0).cmd, commandRequestQueue.get(0).value);
					commandRequestQueue.remove(0);
				} catch (Exception ex) {
					Log.e(TAG, "Error sending queued cmd: "+ex.getMessage());					
				}
			}
		}
		
		Log.d(TAG, "Terminating. #"+ instanceId + " requested:"+requested_terminate);
		// CLOSED is posted before close(), which may then also post TERMINATED with errorCode.
		handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_CLOSED));
		close();
	}
	
	/**
	 * Clears a pending refresh wait without a reply, letting queued commands flow again. A reply
	 * that arrives later posts no READY message, because waitForData is already false.
	 */
	public void resetWaitForData(){
		Log.d(TAG,"setWaitForData  current state: "+waitForData + " lastDeviceCommand: "+lastDeviceCommand);
		waitForData = false;
		lastDeviceCommand = null;
	}
	
	/**
	 * The parameter shadows the field, so the session always stops; the parameter only decides
	 * whether close() skips EVENT_SESSION_TERMINATED. The interrupt cuts the 10 ms sleep short.
	 */
	public void requestClose(boolean terminate) 
	{
		this.terminate = true;
		this.requested_terminate = terminate;
		interrupt();
	}
	
	// unless the close was requested, the handler gets the error code
	private void close() {	
		Log.d(TAG, "close() "+ deviceHost.getHostAddress() + " #"+ instanceId);
		try {
			waitForData = false;
			lastDeviceCommand = null;
			
			// Reader flags are set before the sockets close, so the SocketException that closing
			// triggers in a blocked read is taken as shutdown.
			if (cmdSocketReader != null) cmdSocketReader.requestClose();
			if (statusSocketReader != null) statusSocketReader.requestClose();
			clientStatusSocket.close();
			clientCmdSocket.close();
			device.isConnected = false;
			isConnected = false;			
			
			cmdSocketReader = null;
			statusSocketReader = null;
			clientStatusSocket = null;
			clientCmdSocket = null;
			
		} catch (IOException e) {
			Log.e(TAG, "Error:"+e.getMessage());
		}				
		
		if (!requested_terminate) {
			handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_TERMINATED, errorCode));
		}
	}

	/**
	 * Maps a status key to its STATUS_EVENT by position (index i gives code i+1, so "repeat" at
	 * index 13 gives STAT_REPEAT_CHANGED, code 14). It then applies the value to device and posts
	 * EVENT_SESSION_STATUS_UPDATE with the raw string. It runs on the status reader thread.
	 */
	private void processStatusEvent(String statID, String statVal) {

            STATUS_EVENT stat = STATUS_EVENT.STAT_UNKNOWN;

            // The search here ignores case, but the parser only calls this after isStatusKeyword
            // has found an exact match.
            for (int i=0; i<MAX_STATUS_KEYWORDS; i++) {
                if (statID.equalsIgnoreCase(STATUS_KEYWORDS[i])) {
                    stat = STATUS_EVENT.get(i+1);
                    break;
                }
            }


            // Numeric cases use Integer.parseInt. A non-numeric value throws into the catch below,
            // which logs the error, posts no event and leaves the previous device value in place.
            try {
                    switch(stat) {
                            case STAT_SONGNUMBER_CHANGED:
                                    // The song number selects the current song in the loaded
                                    // playlist; the same number is re-applied after each playlist
                                    // reload.
                                    device.setCurrentSong(Integer.parseInt(statVal));
                                    break;
                            case STAT_SONGTIME_CHANGED:
                                    device.currentSongTime = statVal;
                                    break;
                            case STAT_SONGTOTALTIME_CHANGED:
                                    Log.d(TAG, "STAT_SONGTOTALTIME_CHANGED "+statVal);
                                    break;
                            case STAT_SONGNAME_CHANGED:
                                    device.currentSongTitle = statVal;
                                    Log.d(TAG, "STAT_SONGNAME_CHANGED "+statVal);
                                    break;
                            case STAT_PLAYLIST_CHANGED:
                                    Log.d(TAG, "STAT_PLAYLIST_CHANGED "+statVal);
                                    // Posts and returns, so the playlist change skips the common
                                    // post at the end and is sent once.
                                    handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(stat, statVal)));
                                    return;
                            case STAT_SOURCE_CHANGED:
                                    Log.d(TAG, "STAT_SOURCE_CHANGED "+statVal);
                                    device.updateSource(statVal);
                                    break;
                            case STAT_PLAYSTAT_CHANGED:
                                    Log.d(TAG, "STAT_PLAYSTAT_CHANGED "+statVal);
                                    device.setPlaybackStatus(statVal);
                                    // needUIUpdate marks playback-related values as changed for
                                    // the UI side, alongside the posted event.
                                    device.needUIUpdate = true;
                                    break;
                            case STAT_SOURCESTAT_CHANGED:
                                    Log.d(TAG, "STAT_SOURCESTAT_CHANGED "+statVal);
                                    // A source status change triggers a playlist reload through
                                    // the queue instead of a direct send. It is then sent from the
                                    // session thread and respects any pending wait.
                                    enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_REFRESH_ALBUM, null);
                                    break;

                            case STAT_VOLUME_MASTER_CHANGED:
                                    device.volumeMaster = Integer.parseInt(statVal);
                                    device.needUIUpdate = true;
                                    break;

                            case STAT_VOLUME_ACCOMP_CHANGED:
                                    device.volumeAccompaniment = Integer.parseInt(statVal);
                                    device.needUIUpdate = true;
                                    break;

                            // These pass through to the handler without changing device state.
                            case STAT_MUTED_CHANGED:
                            case STAT_POWER_STAT_CHANGED:
                            case STAT_UI_DIALOG_ACCEPTED:

                                    break;

                            case STAT_PLAY_EXPRESS_CHANGED:
                                    device.playbackExpression = Integer.parseInt(statVal);
                                device.needUIUpdate = true;
                                break;

                            case STAT_REPEAT_CHANGED:
                                    device.repeatStatus = Integer.parseInt(statVal);
                                    device.needUIUpdate = true;
                                    break;

                            case STAT_SHUFFLE_CHANGED:
                                    device.shuffleStatus = Integer.parseInt(statVal);
                                    device.needUIUpdate = true;
                                    break;

                            case STAT_UI_LIST_OPENED:
                            case STAT_UI_DIALOG_OPENED:
                            case STAT_UI_DIALOG_STRING_OPENED:
                            case STAT_UI_DIALOG_DATE_OPENED:
                            case STAT_UI_DIALOG_TIME_OPENED:
                            case STAT_UI_DIALOG_VALUE_OPENED:
                            case STAT_UI_DIALOG_PROGRESS_OPENED:
                            case STAT_UI_DIALOG_RADIO_OPENED:
                                    // These events come from object-valued GUI keys handled in
                                    // parseJSONObject; a string value for such a key ends here,
                                    // and no event is posted.
                                    Log.w(TAG, "processStatusEvent STAT_UI_* should be handled in JSONReader parsing routines value:"+statVal);
                                    return;

                            case STAT_UI_SCREEN_MAIN_OPENED:
                                    Log.d(TAG, "Main Screen Opened: "+statVal);
                                    break;

                            // Reached for STAT_UI_DIALOG_HELP_OPENED and for anything unmatched;
                            // no event is posted.
                            default:
                                    Log.w(TAG, "UNHANDLED STATUS EVENT:"+statID+" value:"+statVal);
                                    return;
                    }

                    handler.sendMessage(handler.obtainMessage(NetServiceManager.EVENT_SESSION_STATUS_UPDATE, new FcdSessionEvent(stat, statVal)));
            } catch (Exception ex) {
                    Log.e(TAG, "Error processing status buffer event: "+ex.getClass().getSimpleName()+" "+ex.getMessage(), ex);
            }

	  }
	
	/**
	 * Writes the UTF-8 bytes of data to the given stream with no separator; it returns false
	 * instead of throwing on an IOException.
	 */
	public boolean writeData(String data, DataOutputStream socketOS) {
        try {
        	socketOS.write(data.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Log.e(TAG,"writeData IOException:"+e.getMessage());
            return false;
        }
    }
	
	/**
	 * Adds to the shared queue for the run loop to send later in arrival order. It can be called
	 * from reader threads because the list is synchronized. The queue is not bounded here.
	 */
	public void enqueueCommandRequest(DeviceCommand cmd, String value) 
	{
		try {
			commandRequestQueue.add(new CommandRequest(cmd, value));
		} catch (Exception ex) {
			Log.e(TAG, "Error adding command request: "+ex.getMessage(), ex);
		}
	}
	
	/**
	 * Builds the JSON text for cmd and writes it on the command socket, or on the status socket
	 * for CMD_REFRESH_STATUS. Depending on the command, value is sent as a number, sent as a
	 * quoted string or ignored. Commands without a case, such as CMD_RECORD, write nothing.
	 */
	public void sendCommandRequest(DeviceCommand cmd, String value) 
	{
		int intval = -1;
		// For numeric commands, "12" gives 12, while null or non-numeric text leaves -1, which %d
		// commands then send unchanged.
		try { intval = Integer.valueOf(value); } catch (Exception ex) {}
		String statusJson = null;
		String cmdJson = null;
		
		switch(cmd) {
		// CMD_KEYPRESS with value "7" becomes {"c":"sks","p":7}.
		case CMD_KEYPRESS: cmdJson = String.format("{\"c\":\"sks\",\"p\":%d}", intval); break;
		
		case CMD_PLAY: cmdJson = "{\"c\":\"doplay\"}"; break;
		case CMD_PAUSE: cmdJson = "{\"c\":\"dopause\"}"; break;
		case CMD_STOP: cmdJson = "{\"c\":\"dostop\"}"; break;
		case CMD_NEXT_SONG: cmdJson = "{\"c\":\"dosongnext\"}"; break;
		case CMD_PREV_SONG: cmdJson = "{\"c\":\"dosongprev\"}"; break;
		
		case CMD_KEY_DOWN: cmdJson = String.format("{\"c\":\"sk1\",\"p\":%d}", intval); break;
		case CMD_KEY_UP: cmdJson = String.format( "{\"c\":\"sk0\",\"p\":%d}", intval); break;
		// JSONObject.quote wraps the text in quotes and escapes it, so values containing quotes or
		// backslashes stay valid JSON.
		case CMD_SET_REMOTE_ID: cmdJson = String.format("{\"c\":\"rid\",\"p\":%s}",JSONObject.quote(value)); break; 
		
		// The parameter is the current time in milliseconds.
		case CMD_PING: cmdJson = "{\"c\":\"ping\",\"p\":"+System.currentTimeMillis()+"}"; break; 
		
		case CMD_SET_VOLUME_MASTER: cmdJson = String.format("{\"c\":\"smv\",\"p\":%d}", intval); break;
		case CMD_SET_VOLUME_ACCOMP: cmdJson = String.format("{\"c\":\"sav\",\"p\":%d}", intval); break;
		case CMD_SELECT_SOURCE: cmdJson = String.format("{\"c\":\"acp\",\"p\":%s}", JSONObject.quote(value)); break;
		case CMD_SELECT_SONG: cmdJson = String.format("{\"c\":\"acs\",\"p\":%d}", intval); break;
		case CMD_LIST_ITEM_SELECT: cmdJson = String.format("{\"c\":\"lsl\",\"p\":%s}",JSONObject.quote(value)); break;
		case CMD_LIST_ITEM_OPTIONS: cmdJson = String.format("{\"c\":\"osl\",\"p\":%s}",JSONObject.quote(value)); break;
		
		case CMD_GET_FEATURE_STAT_RADIO: cmdJson = "{\"c\":\"gfe\",\"p\":\"feat_rd\"}"; break;
		case CMD_GET_FEATURE_STAT_TCP_REMOTE: cmdJson = "{\"c\":\"gfe\",\"p\":\"feat_tcr\"}"; break;			
		case CMD_OPEN_INET_RADIO: cmdJson = "{\"c\":\"inetradio\"}"; break;
		case CMD_OPEN_MENU: cmdJson = "{\"c\":\"sks\",\"p\":5}"; break;
		case CMD_PRESS_EXIT: cmdJson = "{\"c\":\"sks\",\"p\":11}"; break;
		case CMD_PRESS_ENTER: cmdJson = "{\"c\":\"sks\",\"p\":16}"; break;
		
		// Refresh requests
		case CMD_REFRESH_STATUS: statusJson = "{\"c\":\"refresh\"}"; break;
		case CMD_REFRESH_SOURCES: cmdJson = "{\"c\":\"gcl\"}"; break;
		case CMD_REFRESH_ALBUM: cmdJson = "{\"c\":\"gcp\"}"; break;
		
		default: break;
		}
		
		boolean sendWaitMessage = false;
		
		if (cmdJson != null) {
			Log.d(TAG, "SEND CMD:" + cmdJson);
			// A missing or closed command socket ends the session and returns before any status
			// write.
			if (clientCmdSocket == null || clientCmdSocket.isClosed()) {
				Log.e(TAG,"Socket is not connected. Can't send data.");
				terminate = true;
				return;
			}
			if (!terminate) {
				// Refresh commands open a wait before the write, so the reply cannot be parsed
				// before waitForData and lastDeviceCommand are set. A write failure leaves the
				// wait set, but it also ends the session.
				if (cmd == DeviceCommand.CMD_REFRESH_SOURCES) {
					lastDeviceCommand = DeviceCommand.CMD_REFRESH_SOURCES;
					waitForData = true;
					sendWaitMessage = true;
				}

				if (cmd == DeviceCommand.CMD_REFRESH_ALBUM)	{
					lastDeviceCommand = DeviceCommand.CMD_REFRESH_ALBUM;
					waitForData = true;
					sendWaitMessage = true;
				}
			}

			// The handler learns of the wait before the request goes out.
			if (sendWaitMessage) handler.sendMessage(Message.obtain(handler, MSG_WAIT_FOR_DATA, null));
			try {				
				// Each command is written as bare JSON text, with no separator between consecutive
				// commands.
				cmdOS.write(cmdJson.getBytes("UTF-8"));
				txCmdBytes += cmdJson.length()+1;
			} catch (IOException e) {
				Log.e(TAG, "Writing cmd data exception:"+e.getMessage());
				terminate = true;
			}
		} 
		
		if (statusJson != null) {		
			Log.d(TAG, "SEND STATUS:" + statusJson);
			
			if (!clientStatusSocket.isConnected()) {
				Log.d(TAG, "Socket is not connected. Can't send data.");
				terminate = true;
				return;
			}
			try {
				// writeBytes keeps the low byte of each char, which matches UTF-8 for this ASCII
				// literal.
				statusOS.writeBytes(statusJson);
				txStatusBytes += statusJson.length()+1;
			} catch (IOException e) {
				Log.e(TAG, "Writing status data exception:"+e.getMessage());
				terminate = true;
			}			
		}
	}
	
	// Constructor
	public FcdSessionThread(Socket cmd_socket, Socket status_socket) {
		synchronized(this) {
			instanceId = _instanceCounter++;
		}
			
		this.clientCmdSocket = cmd_socket;
		this.clientStatusSocket = status_socket;
		// Socket.getInetAddress returns null for an unconnected socket; in that case the thread
		// keeps its default name.
		deviceHost = clientCmdSocket.getInetAddress();
		
		// Both are process-wide singletons, so successive sessions update the same device and
		// network state.
		device = DeviceStatus.getInstance();		
		netStatus = NetworkStatus.getInstance();
		
		if (deviceHost != null) {
			setName("FcdSessionThread_"+instanceId+"_"+deviceHost.getHostAddress());
		}				
	}

	
	//statuses incoming from player
	public enum STATUS_EVENT {
		/**
		 * Codes 1 to 26 follow the STATUS_KEYWORDS order (code = index + 1); STAT_UNKNOWN (27) is
		 * the fallback when no keyword matches.
		 */
		STAT_SONGNUMBER_CHANGED(1),
		STAT_SONGTIME_CHANGED(2),
		STAT_SONGTOTALTIME_CHANGED(3),
		STAT_SONGNAME_CHANGED(4),
		STAT_PLAYLIST_CHANGED(5),
		STAT_SOURCE_CHANGED(6),
		STAT_PLAYSTAT_CHANGED(7),
		STAT_SOURCESTAT_CHANGED(8),
		STAT_VOLUME_MASTER_CHANGED(9),
		STAT_VOLUME_ACCOMP_CHANGED(10),
		STAT_MUTED_CHANGED(11),
		STAT_PLAY_EXPRESS_CHANGED(12),
		STAT_POWER_STAT_CHANGED(13),
		STAT_REPEAT_CHANGED(14),
		STAT_SHUFFLE_CHANGED(15),
		
		STAT_UI_LIST_OPENED(16),
		STAT_UI_DIALOG_OPENED(17),
		STAT_UI_DIALOG_STRING_OPENED(18),
		STAT_UI_DIALOG_DATE_OPENED(19),
		STAT_UI_DIALOG_TIME_OPENED(20),
		STAT_UI_DIALOG_VALUE_OPENED(21),
		STAT_UI_SCREEN_MAIN_OPENED(22),
		STAT_UI_DIALOG_HELP_OPENED(23),
		STAT_UI_DIALOG_PROGRESS_OPENED(24),
		STAT_UI_DIALOG_RADIO_OPENED(25),
		STAT_UI_DIALOG_ACCEPTED(26),
		
		STAT_UNKNOWN(27);
		
		private int code;
		private STATUS_EVENT(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return this.code;
		}
				
		/**
		 * Built once in the static block from every constant; get returns null for codes outside 1
		 * to 27.
		 */
		private static final Map<Integer, STATUS_EVENT> lookupTable = new HashMap<Integer, STATUS_EVENT>();
		
	    static {
	        for(STATUS_EVENT s : EnumSet.allOf(STATUS_EVENT.class))
	             lookupTable.put(s.getCode(), s);
	    }
	 
	    public static STATUS_EVENT get(int code) { 
	        return lookupTable.get(code); 
	    }
	}
	
	/**
	 * Commands the app can issue. Only sendCommandRequest turns them into JSON, and values without
	 * a case there produce no write.
	 */
	public enum DeviceCommand {
	   CMD_KEYPRESS,
	   CMD_KEY_DOWN,
	   CMD_KEY_UP,

	   CMD_SET_VOLUME_MASTER,
	   CMD_SET_VOLUME_ACCOMP,
	   CMD_SELECT_SOURCE,
	   CMD_SELECT_SONG,
	   CMD_LIST_ITEM_SELECT,
	   CMD_LIST_ITEM_OPTIONS,
	   
	   CMD_REFRESH_STATUS,
	   CMD_REFRESH_ALBUM,
	   CMD_REFRESH_SOURCES,

	   CMD_PLAY,
	   CMD_PAUSE,
	   CMD_STOP,
	   CMD_RECORD,
	   CMD_NEXT_SONG,
	   CMD_PREV_SONG,
	   
	   CMD_GET_FEATURE_STAT_RADIO,
	   CMD_GET_FEATURE_STAT_TCP_REMOTE,
	   
	   CMD_SET_FEATURE_CODE_RADIO,
	   CMD_SET_FEATURE_CODE_TCP_REMOTE,
	   CMD_SET_REMOTE_ID,
	   CMD_OPEN_MENU,
	   CMD_PRESS_EXIT,
	   CMD_PRESS_ENTER,
	   CMD_PING,
	   CMD_OPEN_INET_RADIO
	}
	
	/**
	 * Reason sent with EVENT_SESSION_TERMINATED; it stays NO_ERROR unless connecting or the
	 * connection failed.
	 */
	public enum NetErrorCode {
		NO_ERROR,
		DEVICE_BAD_ADDRESS,
		DEVICE_NO_CONNECTION,
		DEVICE_LOST_CONNECTION
	}

}
