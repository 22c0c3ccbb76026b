/*
 * Runs the app's servers inside Robolectric and drives them end to end. startServers builds
 * MainActivity and connects a PC socket to port 6000; each test then gives the phone a meter's
 * files, dials SimMeter instances to port 7000, waits until they register and sends JSON commands
 * through send. Server work posted to the main looper only runs when the test idles it, so every
 * wait loop calls idle. tearDown closes the PC socket, stops each meter and the servers, and
 * deletes the SN folder.
 */
package cn.lanbera.lowerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.lanbera.common.JsonBean;
import cn.lanbera.common.SocketBridge;
import cn.lanbera.upperServer.upperServer;

import com.google.gson.Gson;
import com.lanbera.sis_20.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.meter.SimMeter;

/**
 * The app's two servers as MainActivity starts them: a Wi-Fi meter (the meter stand-in) dials
 * port 7000 and registers, a PC client on port 6000 drives it with JSON lines.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiMeterServerTest {
	private static final String SN = "SPIC_W9MEAS00001";
	private static final String LATE_SN = "SPIC_W9LATE00001";
	/**
	 * Copied from the assets by phoneHasFiles; Dmat_high.dat is written there as a unit matrix
	 * instead.
	 */
	private static final String[] FILES = { "E.dat", "FluxK.dat", "SIS-20Config.ini", "wavecor_high.dat",
			"ModePhe_High.dat", "high.cal" };

	private final Gson gson = new Gson();
	private final List<SimMeter> meters = new ArrayList<SimMeter>();
	private MainActivity main;
	private Socket pc;
	private BufferedReader pcIn;

	@Before
	public void setUp() throws Exception {
		// Both properties are set before any SimMeter starts; the calibration one points at the
		// app's asset folder under basedir, or under the working directory.
		System.setProperty(SimMeter.CALIBRATION_PROPERTY,
				new File(System.getProperty("basedir", "."), "src/main/assets").getAbsolutePath());
		System.setProperty(SimMeter.TIMESCALE_PROPERTY, "0.01");
		startServers();
	}

	@After
	public void tearDown() throws Exception {
		if (pc != null) {
			pc.close();
		}
		for (SimMeter m : meters) {
			m.stop();
		}
		if (main != null) {
			main.stopserver();
		}
		deleteDir(new File("/sdcard/MeterFiles/" + SN));
	}

	@Test
	public void pcClientMeasuresThroughTheWifiMeter() throws Exception {
		phoneHasFiles(SN);
		SimMeter meter = dialMeter(SN, 2856);
		waitFor("meter registered", registered(SN));

		JsonBean auto = send("AutoIntTime", "Wifi", SN, "High", "5000");
		assertEquals("OK", auto.getState());
		String t = auto.getParameters()[1];// e.g. "12.5"
		// The dark zero is taken while the meter is covered, with the time AutoIntTime chose, and
		// the meter is uncovered straight after.
		meter.setCovered(true);
		JsonBean zero = send("Zero", "Wifi", SN, "DC", "High", t, "1");
		meter.setCovered(false);
		assertEquals("OK", zero.getState());
		assertEquals("OK", send("SetTest", "Wifi", SN, "DC", "High", t, "1").getState());
		assertEquals("OK", send("StartMeas", "Wifi", SN).getState());

		JsonBean all = send("ReadAllValue?", "Wifi", SN);
		assertEquals("OK", all.getState());
		String[] v = all.getParameters();
		// 46 values with the SN first; index 9 must lie within 40 of the 2856 K the meter was
		// started with.
		assertEquals(46, v.length);
		assertEquals(SN, v[0]);
		assertEquals(2856, Float.parseFloat(v[9]), 40);

		JsonBean spectrum = send("ReadSpectrumData?", "Wifi", SN, "1");
		assertEquals("OK", spectrum.getState());
		String[] s = spectrum.getParameters();
		// Parameter 3 holds the point count and the points follow from index 4.
		int n = Integer.parseInt(s[3]);
		assertEquals(401, n);
		assertEquals(4 + n, s.length);
		// a 2856 K source rises over the visible range
		assertTrue(Float.parseFloat(s[4 + 300]) > 2 * Float.parseFloat(s[4 + 50]));
	}

	@Test
	public void pcClientListsTheWifiMetersThatAreOnline() throws Exception {
		phoneHasFiles(SN);
		SimMeter meter = dialMeter(SN, 2856);
		waitFor("meter registered", registered(SN));
		// With an empty parameter the reply is the count, the SN and 2; without it the count is
		// still 1.
		String[] list = send("ListWifiSN", "").getParameters();
		assertEquals("1", list[0]);
		assertEquals(SN, list[1]);
		assertEquals("2", list[2]);
		assertEquals("1", send("ListWifiSN").getParameters()[0]);

		meter.stop();
		// Stopping the meter must empty socketList before the count reads 0.
		waitFor("meter gone", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return WIFI_LowerServer.socketList.isEmpty();
			}
		});
		assertEquals("0", send("ListWifiSN", "").getParameters()[0]);
	}

	@Test
	public void aCommandForAnUnregisteredSnIsAnsweredWithAnError() throws Exception {
		// No meter was dialled, so the reply is ERROR echoing the SN.
		JsonBean r = send("Charge?", "Wifi", "SPIC_W9NOBODY001");
		assertEquals("ERROR", r.getState());
		assertEquals("SPIC_W9NOBODY001", r.getParameters()[0]);
	}

	@Test
	public void theMeterAnswersItsInstrumentCommands() throws Exception {
		phoneHasFiles(SN);
		SimMeter meter = dialMeter(SN, 2856);
		waitFor("meter registered", registered(SN));

		String[] wifi = send("Wifi?", "Wifi", SN).getParameters();
		assertEquals("127.0.0.1", wifi[1]);
		assertEquals("7000", wifi[2]);

		meter.setCovered(true);
		JsonBean ad = send("SampleAD", "Wifi", SN, "DC", "High", "10.0", "1");
		// Parameter 1 is the pixel count 288 and that many values follow; while covered, parameter
		// 100 reads 200 ± 20.
		assertEquals("288", ad.getParameters()[1]);
		assertEquals(2 + 288, ad.getParameters().length);
		assertEquals(200, Float.parseFloat(ad.getParameters()[100]), 20);// dark offset only
		assertEquals("OK", send("ZeroAll", "Wifi", SN, "DC", "High", "1").getState());
		// ZeroAll leaves high.dark in the meter folder.
		assertTrue(new File("/sdcard/MeterFiles/" + SN + "/high.dark").exists());
		meter.setCovered(false);

		String[] c = send("ReadConfig?", "Wifi", SN).getParameters();
		// Only parameters 2 and 3 are changed, the rest copied from ReadConfig?, and then read
		// back.
		assertEquals("OK", send("ConfigMeter", "Wifi", SN, c[1], "400.0", "700.0", c[4], c[5], c[6], c[7], c[8])
				.getState());
		c = send("ReadConfig?", "Wifi", SN).getParameters();
		assertEquals("400.0", c[2]);
		assertEquals("700.0", c[3]);

		assertEquals("OK", send("SetRestTime", "Wifi", SN, "15").getState());
		assertEquals("15", send("ReadRestTime", "Wifi", SN).getParameters()[1]);
	}

	@Test
	public void chargeReportsTheBatteryTheHeartbeatRead() throws Exception {
		phoneHasFiles(SN);
		SimMeter meter = dialMeter(SN, 2856);
		waitFor("meter registered", registered(SN));
		meter.setBattery(55, 2);
		// the heartbeat reads the battery after about 11 s without commands (Charge? only reports it)
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end;) {
			// Idling every 100 ms lets the main looper run the heartbeat during the 15 s.
			idle();
			Thread.sleep(100);
		}
		String[] charge = send("Charge?", "Wifi", SN).getParameters();
		assertEquals("55", charge[1]);
		assertEquals("2", charge[2]);
	}

	@Test
	public void aMeterKeepsItsSnWhileAnEarlierLinkIsStillSilent() throws Exception {
		phoneHasFiles(SN);
		// a meter that has dialled but not yet told its SN
		Socket early = new Socket("127.0.0.1", 7000);
		early.setSoTimeout(20000);
		waitFor("first link", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return WIFI_LowerServer.socketList.size() == 1;
			}
		});
		// The meter dials while the first link is still listed, so two links are open.
		dialMeter(SN, 2856);
		waitFor("meter registered", registered(SN));
		// now the early one answers GET_SN, and then nothing more: the phone drops it
		InputStream in = early.getInputStream();
		// Reads until two FRAME_TAIL bytes in a row end the phone's frame; a lone tail byte
		// restarts the match.
		while (in.read() != SPIC_Command.FRAME_TAIL || in.read() != SPIC_Command.FRAME_TAIL) {
		}
		// Replies with a GET_SN frame carrying STATUS_OK and LATE_SN.
		early.getOutputStream().write(SPIC_Command.buildFrame(0x91, SPIC_Command.CMD_GET_SN,
				SPIC_Command.concatAll(new byte[] { SPIC_Command.STATUS_OK }, LATE_SN.getBytes())));
		// Only the registered meter's link may remain.
		waitFor("early link dropped", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return WIFI_LowerServer.socketList.size() == 1;
			}
		});
		early.close();
		// Removes any folder made for LATE_SN; deleteDir ignores one that does not exist.
		deleteDir(new File("/sdcard/MeterFiles/" + LATE_SN));

		JsonBean wifi = send("Wifi?", "Wifi", SN);
		assertEquals("OK", wifi.getState());
		assertEquals(SN, wifi.getParameters()[0]);
	}

	@Test
	public void aMeterNewToThePhoneRestoresItsCalibrationFromItsFlash() throws Exception {
		phoneHasFiles(SN);
		// the Wi-Fi flash writer also takes the Low range's K
		copy("high.cal", new File("/sdcard/MeterFiles/" + SN + "/low.cal"));
		dialMeter(SN, 2856);
		waitFor("meter registered", registered(SN));
		// The files are written to the meter's flash before the phone loses them.
		assertEquals("OK", send("WriteAlltoFlash", "Wifi", SN).getState());

		// the same meter on a phone that has none of its files
		final WIFI_LowerServerThread first = wifiThread(SN);
		deleteDir(new File("/sdcard/MeterFiles/" + SN));
		// The folder is deleted and removeExist is called with the SN; the wait then needs a
		// registered link on a different thread.
		WIFI_LowerServer.removeExist(SN);
		waitFor("meter registered again", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return registered(SN).call() && wifiThread(SN) != first;
			}
		});
		// Dmat_high.dat can only be back from the meter, since the folder was deleted.
		assertTrue(new File("/sdcard/MeterFiles/" + SN + "/Dmat_high.dat").exists());
		assertEquals("OK", send("SetTest", "Wifi", SN, "DC", "High", "20.0", "1").getState());
		assertEquals("OK", send("StartMeas", "Wifi", SN).getState());
		assertEquals(2856, Float.parseFloat(send("ReadAllValue?", "Wifi", SN).getParameters()[9]), 60);
	}

	// ------------------------------------------------------------------ helpers

	/** the phone holds the meter's calibration files (the defaults and a neutral stray-light matrix) */
	private static void phoneHasFiles(String sn) throws Exception {
		// Starts from an empty folder; mkdirs must succeed, so deleteDir has to have removed the
		// old one.
		File dir = new File("/sdcard/MeterFiles/" + sn);
		deleteDir(dir);
		assertTrue(dir.mkdirs());
		for (String name : FILES) {
			copy(name, new File(dir, name));
		}
		PrintWriter w = new PrintWriter(new File(dir, "Dmat_high.dat"));
		// A 288 by 288 unit matrix, row by row, one value per CRLF line: 82944 lines.
		for (int i = 0; i < 288; i++) {
			for (int j = 0; j < 288; j++) {
				w.print(i == j ? "1.0\r\n" : "0.0\r\n");
			}
		}
		w.close();
	}

	private static void copy(String asset, File to) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset);
		OutputStream out = new FileOutputStream(to);
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			out.write(b, 0, n);
		}
		in.close();
		out.close();
	}

	private static void deleteDir(File dir) {
		// Deletes one level only; a subfolder would keep dir from being deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}

	private SimMeter dialMeter(String sn, double kelvin) throws Exception {
		SimMeter m = SimMeter.start(0, sn, "A", kelvin);
		// Kept for tearDown, which stops every meter started.
		meters.add(m);
		m.dialWifi("127.0.0.1", 7000);
		return m;
	}

	private static WIFI_LowerServerThread wifiThread(String sn) {
		// Iterates a copy, as server threads add and remove links meanwhile; null when no link has
		// told this SN.
		for (SocketBridge b : new ArrayList<SocketBridge>(WIFI_LowerServer.socketList)) {
			if (sn.equals(b.getSN())) {
				return b.getLowClassObject();
			}
		}
		return null;
	}

	private static Callable<Boolean> registered(final String sn) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				WIFI_LowerServerThread t = wifiThread(sn);
				// Registered means a link has this SN and its DevStatus is 2.
				return t != null && t.DevStatus == 2;
			}
		};
	}

	/** a PC client: connect to port 6000 and answer the server's ClientSN?; false if not this JVM's server */
	private boolean connectPc() throws Exception {
		pc = new Socket();
		try {
			// A 2 s connect timeout; a refused or timed-out connection, or a first line that never
			// comes, returns false.
			pc.connect(new InetSocketAddress("127.0.0.1", 6000), 2000);
			pc.setSoTimeout(20000);
			pcIn = new BufferedReader(new InputStreamReader(pc.getInputStream()));
			// An unexpected first command fails the test instead, since assertEquals throws no
			// IOException.
			assertEquals("ClientSN?", gson.fromJson(pcIn.readLine(), JsonBean.class).getCMD());
			line("ClientSN?", "PC_W9");
		} catch (IOException e) {
			pc.close();
			return false;
		}
		long end = System.currentTimeMillis() + 3000;
		// Waits up to 3 s for PC_W9 to appear in upperServer.socketList, showing that this JVM's
		// server took the connection.
		while (System.currentTimeMillis() < end) {
			for (SocketBridge b : new ArrayList<SocketBridge>(upperServer.socketList)) {
				if ("PC_W9".equals(b.getSN())) {
					return true;
				}
			}
			Thread.sleep(20);
		}
		pc.close();
		return false;
	}

	private void line(String cmd, String... parameters) throws Exception {
		// Every line the client sends is a JsonBean with state OK, ended by CRLF.
		JsonBean order = new JsonBean(cmd, "OK", parameters);
		pc.getOutputStream().write((gson.toJson(order) + "\r\n").getBytes());
	}

	/** sends a command and returns its reply (within 20 s), skipping the server's ClientSN? questions */
	private JsonBean send(String cmd, String... parameters) throws Exception {
		line(cmd, parameters);
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			assertTrue("no reply to " + cmd, System.currentTimeMillis() < end);
			// server commands are handled on the main looper
			if (!pcIn.ready()) {
				idle();
				Thread.sleep(20);
				continue;
			}
			String reply = pcIn.readLine();
			JsonBean r = gson.fromJson(reply, JsonBean.class);
			// ClientSN? may be asked again at any time and is answered; replies to other commands
			// are dropped.
			if ("ClientSN?".equals(r.getCMD())) {
				line("ClientSN?", "PC_W9");
			} else if (cmd.equals(r.getCMD())) {
				return r;
			}
		}
	}

	/**
	 * Starts MainActivity, whose onCreate starts both servers, and connects the PC client.
	 * Another test JVM may hold port 6000 or 7000 for a while: wait for both, and start again if
	 * this JVM did not get them.
	 */
	private void startServers() throws Exception {
		// Ten minutes in all for the ports to free up and for this JVM to claim them.
		long end = System.currentTimeMillis() + 600000;
		while (true) {
			// Checking by binding leaves a short gap in which another JVM may still take a port,
			// which the retry covers.
			while (!free(7000) || !free(6000)) {
				assertTrue("ports 6000/7000 stay busy", System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
			if (main == null) {
				// setup runs onCreate, which starts both servers; later passes restart them with
				// StartServer on the same activity.
				main = Robolectric.buildActivity(MainActivity.class,
						new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
			} else {
				main.StartServer();
			}
			idle();
			long wait = System.currentTimeMillis() + 3000;
			// The Wi-Fi server sets serverSocket once bound; 3 s is allowed.
			while (WIFI_LowerServer.serverSocket == null && System.currentTimeMillis() < wait) {
				Thread.sleep(20);
			}
			if (WIFI_LowerServer.serverSocket != null && connectPc()) {
				return;
			}
			// Stopped so the next pass can bind again.
			main.stopserver();
			assertTrue("ports 6000/7000 stay busy", System.currentTimeMillis() < end);
		}
	}

	private static boolean free(int port) {
		try {
			ServerSocket s = new ServerSocket();
			// Binding succeeds only while no socket holds the port; it is released at once.
			s.bind(new InetSocketAddress("127.0.0.1", port));
			s.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void idle() {
		// Runs the tasks queued on the main looper; server work posted there waits until this is
		// called.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// 20 s per condition, idling before each check.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (done.call()) {
				return;
			}
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
