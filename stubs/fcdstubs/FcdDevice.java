package fcdstubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.jmdns.impl.ServiceInfoImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the FCD player device, for the tests: not the maker's firmware, written from what
 * the app sends and reads (FcdSessionThread, DeviceStatus, the Generic* activities).
 *
 * A small player model behind the command socket (9001) and the status socket (9002), both streams
 * of JSON objects with no separator; its HTTP storage ({@link FcdStorage}, port 80) and its mDNS
 * advertisement of _pplayer-ctrl._tcp.local. (JmDNS). The model really changes with the commands
 * and each command is answered with the status that changed.
 */
public class FcdDevice {

	public static final int CMD_PORT = 9001;
	public static final int STATUS_PORT = 9002;
	public static final String SERVICE_TYPE = "_pplayer-ctrl._tcp.local.";

	// keys the device knows
	static final int KEY_MENU = 5, KEY_EXIT = 11, KEY_ENTER = 16, KEY_SHUFFLE = 23, KEY_REPEAT = 24,
			KEY_RECORD = 29, KEY_EJECT = 30, KEY_LOCK = 50, KEY_EXPRESSION_UP = 63, KEY_EXPRESSION_DOWN = 64,
			KEY_RADIO = 87;

	// the device's menu: item id -> {title, dialog keyword, setting}
	static final String[][] MENU = {
			{"1", "Volume limit", "guidialvalue", "volume_limit"},
			{"2", "Device name", "guidialstring", "device_name"},
			{"3", "Date", "guidialdate", "date"},
			{"4", "Alarm time", "guidialtime", "alarm"},
			{"5", "Reset settings", "guidialrespond", "reset"},
			{"6", "Update library", "guidialprogress", "progress"},
			{"7", "Internet radio", "guidialradio", "station"},
	};

	private final InetAddress address;
	private ServerSocket cmdServer, statusServer;
	private final List<Socket> cmdClients = new ArrayList<>();
	private final List<Socket> statusClients = new ArrayList<>();
	private JmDNS jmdns;
	private FcdStorage storage;
	private volatile boolean running;

	// the player
	public final Map<String, List<String[]>> library = new LinkedHashMap<>(); // playlist -> {title, artist}
	public volatile String source;
	public volatile int song = 1;
	public volatile int seconds = 0;
	public volatile String playStat = "stopped";
	public volatile String sourceStat = "ready";
	public volatile int volMaster = 10, volAccomp = 20;
	public final int volMax = 30;
	public volatile int expression = 1, repeat = 0, shuffle = 0;
	public volatile boolean muted = false;

	// the device's own screens
	public volatile String screen = "main"; // "main", "guilist" or the keyword of the open dialog
	public final Map<String, String> settings = new LinkedHashMap<>();
	private long selectedItem = -1;
	public volatile String pendingValue; // what the open dialog holds until enter

	public FcdDevice(InetAddress address) {
		this.address = address;
		library.put("Jazz Classics", songs("Take Five", "Dave Brubeck", "So What", "Miles Davis", "Blue Monk", "Thelonious Monk"));
		library.put("Piano Lessons", songs("Minuet in G", "J. S. Bach", "Fur Elise", "L. van Beethoven"));
		source = "Jazz Classics";
		settings.put("volume_limit", "20");
		settings.put("device_name", "FCD Player");
		settings.put("date", "2026-11-05_18-30");
		settings.put("alarm", "2026-11-05_07-15");
		settings.put("reset", "0");
		settings.put("progress", "0");
		settings.put("station", "3");
	}

	private static List<String[]> songs(String... titleArtist) {
		List<String[]> list = new ArrayList<>();
		for (int i = 0; i < titleArtist.length; i += 2) {
			list.add(new String[]{titleArtist[i], titleArtist[i + 1]});
		}
		return list;
	}

	/** Opens both sockets; the HTTP storage too when storageRoot is not null (its media are its folders). */
	public FcdDevice start(java.io.File storageRoot) throws IOException {
		running = true;
		cmdServer = listen(CMD_PORT, true);
		statusServer = listen(STATUS_PORT, false);
		if (storageRoot != null) {
			storage = new FcdStorage(address, storageRoot).start();
		}
		Thread clock = new Thread(this::runClock, "fcd-clock");
		clock.setDaemon(true);
		clock.start();
		return this;
	}

	/** Advertises the device's control service on mDNS, and returns once it is announced. */
	public void advertise() throws IOException, InterruptedException {
		jmdns = JmDNS.create(address, "fcd-player");
		ServiceInfo info = ServiceInfo.create(SERVICE_TYPE, "FCD Player", CMD_PORT, "FCD player");
		jmdns.registerService(info);
		long end = System.currentTimeMillis() + 15000;
		while (!((ServiceInfoImpl) info).isAnnounced() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
	}

	/** The device goes away: it drops its remotes but keeps listening. */
	public synchronized void dropClients() {
		for (Socket client : cmdClients) {
			close(client);
		}
		for (Socket client : statusClients) {
			close(client);
		}
		cmdClients.clear();
		statusClients.clear();
	}

	/** The device's connections break off: each remote gets a reset, not an orderly close. */
	public synchronized void resetClients() throws IOException {
		for (Socket client : cmdClients) {
			client.setSoLinger(true, 0);
		}
		for (Socket client : statusClients) {
			client.setSoLinger(true, 0);
		}
		dropClients();
	}

	/** Text goes out on the status sockets as it is, as a faulty firmware would send it. */
	public synchronized void sendRaw(String text) throws IOException {
		for (Socket client : statusClients) {
			client.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	public void stop() {
		running = false;
		dropClients();
		close(cmdServer);
		close(statusServer);
		if (storage != null) {
			storage.stop();
		}
		if (jmdns != null) {
			jmdns.unregisterAllServices();
			try {
				jmdns.close();
			} catch (IOException e) {
			}
		}
	}

	public synchronized boolean isConnected() {
		return !cmdClients.isEmpty() && !statusClients.isEmpty();
	}

	private ServerSocket listen(int port, boolean commands) throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, port));
		Thread t = new Thread(() -> {
			while (running) {
				try {
					Socket client = server.accept();
					synchronized (this) {
						(commands ? cmdClients : statusClients).add(client);
						notifyAll();
					}
					Thread reader = new Thread(() -> read(client), "fcd-reader-" + port);
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					return;
				}
			}
		}, "fcd-accept-" + port);
		t.setDaemon(true);
		t.start();
		return server;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	// ---------------------------------------------------------------- the wire

	/** Reads one JSON object after another from a stream that has no separator. */
	private void read(Socket client) {
		try (Reader in = new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8)) {
			StringBuilder object = new StringBuilder();
			int depth = 0;
			boolean inString = false, escaped = false;
			int c;
			while ((c = in.read()) != -1) {
				if (depth == 0 && c != '{') {
					continue;
				}
				object.append((char) c);
				if (inString) {
					if (escaped) {
						escaped = false;
					} else if (c == '\\') {
						escaped = true;
					} else if (c == '"') {
						inString = false;
					}
				} else if (c == '"') {
					inString = true;
				} else if (c == '{') {
					depth++;
				} else if (c == '}' && --depth == 0) {
					onCommand(new JSONObject(object.toString()), client);
					object.setLength(0);
				}
			}
		} catch (IOException | JSONException e) {
			// the remote went away
		}
		synchronized (this) {
			cmdClients.remove(client);
			statusClients.remove(client);
		}
	}

	/** A reply goes back on the socket its command came on. */
	private void reply(Socket client, JSONObject message) {
		write(client, message);
	}

	/** Statuses go to every status socket; right after a connect, the status socket may still be on its way. */
	private void send(JSONObject message) {
		long end = System.currentTimeMillis() + 2000;
		while (statusClients.isEmpty() && running && System.currentTimeMillis() < end) {
			try {
				wait(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		for (Socket client : new ArrayList<>(statusClients)) {
			write(client, message);
		}
	}

	private void write(Socket client, JSONObject message) {
		try {
			OutputStream out = client.getOutputStream();
			out.write(message.toString().getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			// the remote went away
			cmdClients.remove(client);
			statusClients.remove(client);
		}
	}

	/** Plain statuses: {"keyword":"value"}, each value a JSON string. */
	private void status(Object... keyValues) {
		try {
			for (int i = 0; i < keyValues.length; i += 2) {
				send(new JSONObject().put((String) keyValues[i], String.valueOf(keyValues[i + 1])));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------- the player

	private synchronized void onCommand(JSONObject command, Socket client) throws JSONException {
		String c = command.getString("c");
		String p = command.has("p") ? command.get("p").toString() : null;
		switch (c) {
			case "rid":
			case "refresh":
				sendWholeStatus();
				break;
			case "doplay":
				setPlayStat("playing");
				break;
			case "dopause":
				setPlayStat("paused");
				break;
			case "dostop":
				seconds = 0;
				setPlayStat("stopped");
				status("songtime", songTime());
				break;
			case "dosongnext":
				selectSong(song + 1);
				break;
			case "dosongprev":
				selectSong(song - 1);
				break;
			case "acs":
				selectSong(Integer.parseInt(p));
				break;
			case "acp":
				if (library.containsKey(p)) {
					source = p;
					status("source", source, "playlist", source);
					selectSong(1);
				}
				break;
			case "smv":
				volMaster = Math.max(0, Math.min(volMax, Integer.parseInt(p)));
				status("vol_master", volMaster);
				break;
			case "sav":
				volAccomp = Math.max(0, Math.min(volMax, Integer.parseInt(p)));
				status("vol_acc", volAccomp);
				break;
			case "gcl":
				reply(client, new JSONObject().put("cr", "gcl").put("d", libraryJson()));
				break;
			case "gcp":
				reply(client, new JSONObject().put("cr", "gcp").put("d", playlistJson()));
				break;
			case "sks":
				onKey(Integer.parseInt(p));
				break;
			case "lsl":
				onListSelect(p);
				break;
			default:
				// ping, feature queries and the rest need no answer
				break;
		}
	}

	private void sendWholeStatus() {
		status("source", source, "playlist", source, "sourcestat", sourceStat, "song_no", song,
				"songname", songTitle(), "songtime", songTime(), "playstat", playStat,
				"vol_master", volMaster, "vol_acc", volAccomp, "muted", muted ? 1 : 0,
				"play_express", expression, "repeat", repeat, "shuffle", shuffle, "power_is_off", 0);
	}

	private void setPlayStat(String stat) {
		playStat = stat;
		status("playstat", playStat);
	}

	/** Selects song n (1-based) of the current source, as the device's own buttons do. */
	public synchronized void selectSong(int n) {
		List<String[]> songs = library.get(source);
		if (songs == null || n < 1 || n > songs.size()) {
			return;
		}
		song = n;
		seconds = 0;
		status("song_no", song, "songname", songTitle(), "songtime", songTime());
	}

	private String songTitle() {
		List<String[]> songs = library.get(source);
		return songs == null ? "" : songs.get(song - 1)[0];
	}

	private String songTime() {
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	private void runClock() {
		while (running) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if ("playing".equals(playStat)) {
					seconds++;
					status("songtime", songTime());
				}
			}
		}
	}

	private JSONObject libraryJson() throws JSONException {
		JSONArray playlists = new JSONArray();
		long drmid = 1;
		for (String name : library.keySet()) {
			playlists.put(new JSONObject().put("name", name).put("drmid", drmid++).put("dir", "/lib/" + name)
					.put("lock", false).put("copy", false));
		}
		return new JSONObject().put("media", new JSONArray().put(new JSONObject().put("name", "lib")))
				.put("groups", new JSONArray()).put("playlists", playlists);
	}

	private JSONObject playlistJson() throws JSONException {
		JSONArray songs = new JSONArray();
		List<String[]> list = library.get(source);
		for (String[] s : list == null ? new ArrayList<String[]>() : list) {
			songs.put(new JSONObject().put("fn", s[0] + ".ogg").put("ty", "ogg").put("ti", s[0]).put("ath", s[1])
					.put("al", source));
		}
		return new JSONObject().put("name", source == null ? "" : source).put("songs", songs);
	}

	// ---------------------------------------------------------------- keys and the device's screens

	private void onKey(int key) throws JSONException {
		switch (key) {
			case KEY_MENU:
				openMenu();
				break;
			case KEY_EXIT:
				if (!"main".equals(screen)) {
					leaveToMainScreen();
				}
				break;
			case KEY_ENTER:
				onEnter();
				break;
			case KEY_SHUFFLE:
				shuffle = 1 - shuffle;
				status("shuffle", shuffle);
				break;
			case KEY_REPEAT:
				repeat = (repeat + 1) % 3;
				status("repeat", repeat);
				break;
			case KEY_EXPRESSION_UP:
			case KEY_EXPRESSION_DOWN:
				expression = Math.max(0, Math.min(2, expression + (key == KEY_EXPRESSION_UP ? 1 : -1)));
				status("play_express", expression);
				break;
			case KEY_RADIO:
				source = "Radio";
				status("source", source);
				break;
			case KEY_EJECT:
				sourceStat = "ejected";
				status("sourcestat", sourceStat);
				break;
			case KEY_RECORD:
				setPlayStat("playing");
				break;
			case KEY_LOCK:
				muted = !muted;
				status("muted", muted ? 1 : 0);
				break;
			default:
				break;
		}
	}

	private void openMenu() throws JSONException {
		screen = "guilist";
		selectedItem = -1;
		JSONArray items = new JSONArray();
		for (String[] item : MENU) {
			items.put(item(Long.parseLong(item[0]), item[1]));
		}
		send(new JSONObject().put("guilist", new JSONObject().put("t", "Menu").put("dflt", 1).put("items", items)));
	}

	private static JSONObject item(long id, String text) throws JSONException {
		return new JSONObject().put("id", id).put("t", text);
	}

	private void onListSelect(String value) throws JSONException {
		if ("guilist".equals(screen)) {
			selectedItem = Long.parseLong(value);
		} else if ("guidialrespond".equals(screen)) {
			// the answer of a question closes it
			if ("1".equals(value)) {
				settings.put("reset", "1");
			}
			leaveToMainScreen();
		} else if (!"main".equals(screen)) {
			pendingValue = value;
		}
	}

	private void onEnter() throws JSONException {
		if ("guilist".equals(screen)) {
			for (String[] item : MENU) {
				if (Long.parseLong(item[0]) == selectedItem) {
					openDialog(item);
				}
			}
		} else if (!"main".equals(screen)) {
			// the value is kept, a date or time in the device's own form "YYYY-MM-DD_HH-MM"
			if (pendingValue != null) {
				String value = pendingValue;
				if ("guidialdate".equals(screen) || "guidialtime".equals(screen)) {
					value = value.substring(0, 16).replace(' ', '_').replace(':', '-');
				}
				settings.put(menuItem(screen)[3], value);
			}
			leaveToMainScreen();
		}
	}

	private static String[] menuItem(String dialog) {
		for (String[] item : MENU) {
			if (item[2].equals(dialog)) {
				return item;
			}
		}
		return null;
	}

	private void openDialog(String[] item) throws JSONException {
		screen = item[2];
		pendingValue = null;
		String value = settings.get(item[3]);
		JSONArray items = new JSONArray();
		switch (screen) {
			case "guidialvalue":
				items.put(item(1, value)).put(item(2, "0")).put(item(3, String.valueOf(volMax)));
				break;
			case "guidialdate":
			case "guidialtime":
				items.put(item(1, value));
				break;
			case "guidialrespond":
				items.put(item(1, "Yes")).put(item(2, "No"));
				break;
			default: // string, progress, radio
				items.put(item(0, value));
				break;
		}
		send(new JSONObject().put(screen, new JSONObject().put("t", item[1]).put("items", items)));
		if ("guidialprogress".equals(screen) || "guidialradio".equals(screen)) {
			startProgress(screen);
		}
	}

	/** The library update runs to its end; the radio tunes in. Each step is a guilist_accepted "1:value". */
	private void startProgress(String dialog) {
		Thread progress = new Thread(() -> {
			for (int value = 25; value <= 100; value += 25) {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (this) {
					if (!dialog.equals(screen)) {
						return;
					}
					status("guilist_accepted", "1:" + value);
				}
			}
			synchronized (this) {
				if ("guidialprogress".equals(screen)) {
					status("guilist_accepted", "0:0");
					screen = "main";
					status("guidialmainscr", 1);
				}
			}
		}, "fcd-progress");
		progress.setDaemon(true);
		progress.start();
	}

	/** The device's own Exit: it leaves whatever it shows for its main screen. */
	public synchronized void leaveToMainScreen() {
		screen = "main";
		selectedItem = -1;
		pendingValue = null;
		status("guidialmainscr", 1);
	}
}
