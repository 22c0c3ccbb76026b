package stubs.meter;

import cn.lanbera.lowerServer.ReadMeterSocketOneData;
import cn.lanbera.lowerServer.SPIC_Command;

import com.lanbera.frame.tool.ChangeByte;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Simulated meter: a plain handheld spectrometer (SN, type A or B, battery, Wi-Fi settings, rest
 * time, calibration flash, 288-pixel spectrometer and, on type B, an illuminance detector; see
 * MeterOptics) that answers the frames of cn.lanbera.lowerServer.SPIC_Command, whose command
 * codes and frame layout it uses.
 * <p>
 * Links: it listens on a TCP port, where the BLE stand-in (com.ble.ble_sdk_demo.LeProxy)
 * connects, and it can dial the app's Wi-Fi meter server (port 7000) as a Wi-Fi meter. Every link
 * is served by the same command handler; a reply carries the link type byte of its request.
 * <p>
 * Program: java -cp &lt;app classes&gt; stubs.meter.SimMeter PORT SN A|B KELVIN [LUX]<br>
 * In-process: SimMeter.start(port, sn, type, kelvin) (port 0 picks a free port, getPort tells it).
 * <p>
 * Settings (system property, else environment variable):
 * meter.calibration / METER_CALIBRATION: directory of the unit's calibration files, default
 * src/main/assets; meter.wifi / METER_WIFI: host:port to dial as a Wi-Fi meter (program only,
 * e.g. 127.0.0.1:7000; in-process use dialWifi); meter.timescale / METER_TIMESCALE: factor on the
 * time a sample takes, default 1.
 */
public class SimMeter {
	public static final String VERSION = "V1.00";
	public static final String CALIBRATION_PROPERTY = "meter.calibration";
	public static final String CALIBRATION_ENV = "METER_CALIBRATION";
	public static final String WIFI_PROPERTY = "meter.wifi";
	public static final String WIFI_ENV = "METER_WIFI";
	public static final String TIMESCALE_PROPERTY = "meter.timescale";
	public static final String TIMESCALE_ENV = "METER_TIMESCALE";
	public static final float MAX_INT_TIME = 5000f;
	public static final float MIN_INT_TIME = 0.1f;

	private static final int HEAD_SIZE = 256;
	private static final int BODY_SIZE = 4 * 1024 * 1024;
	private static final long REDIAL_MS = 3000;

	private volatile String sn;
	private final String type;
	private final MeterOptics optics;
	private final double timeScale;
	private volatile int battery = 80;
	private volatile int batteryState = 0;
	private final String[] wifi = { "", "", "", "" };
	private volatile int restMinutes = 10;
	private final byte[][] flash = { new byte[HEAD_SIZE], new byte[BODY_SIZE] };

	private final ServerSocket server;
	private final List<Link> links = new CopyOnWriteArrayList<Link>();
	private volatile boolean running = true;

	private SimMeter(int port, String sn, String type, double kelvin) throws IOException {
		this.sn = sn;
		this.type = type;
		this.optics = new MeterOptics(new File(setting(CALIBRATION_PROPERTY, CALIBRATION_ENV,
				"src/main/assets")), kelvin);
		double scale = 1.0;
		try {
			scale = Double.parseDouble(setting(TIMESCALE_PROPERTY, TIMESCALE_ENV, "1"));
		} catch (NumberFormatException e) {
		}
		this.timeScale = scale;
		Arrays.fill(flash[0], (byte) 0xFF);
		Arrays.fill(flash[1], (byte) 0xFF);
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress("127.0.0.1", port));
	}

	/**
	 * Starts a meter listening on 127.0.0.1:port (0: any free port).
	 * 
	 * @param type
	 *            "A" or "B" (B has the illuminance detector)
	 * @param kelvin
	 *            temperature of the blackbody source in front of the probe
	 */
	public static SimMeter start(int port, String sn, String type, double kelvin) throws IOException {
		final SimMeter meter = new SimMeter(port, sn, type, kelvin);
		Thread t = new Thread("SimMeter-accept") {
			@Override
			public void run() {
				meter.acceptLoop();
			}
		};
		t.setDaemon(true);
		t.start();
		return meter;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public String getSN() {
		return sn;
	}

	public void setTemperature(double kelvin) {
		optics.setTemperature(kelvin);
	}

	public void setIlluminance(double lux) {
		optics.setIlluminance(lux);
	}

	/** a covered probe sees only dark (for the dark and detector zero calibrations) */
	public void setCovered(boolean covered) {
		optics.setCovered(covered);
	}

	public void setBattery(int level, int state) {
		battery = level;
		batteryState = state;
	}

	/** stops listening and drops every link */
	public void stop() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Link link : links) {
			link.close();
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				final Socket s = server.accept();
				startLink(s);
			} catch (IOException e) {
				if (running) {
					System.err.println("SimMeter: accept failed: " + e);
				}
			}
		}
	}

	private Link startLink(Socket s) throws IOException {
		final Link link = new Link(s);
		links.add(link);
		Thread t = new Thread("SimMeter-link") {
			@Override
			public void run() {
				link.serve();
				links.remove(link);
			}
		};
		t.setDaemon(true);
		t.start();
		return link;
	}

	/**
	 * Dials the app's Wi-Fi meter server at host:port and keeps dialling again while the link is
	 * down, as a Wi-Fi meter does.
	 */
	public void dialWifi(final String host, final int port) {
		synchronized (wifi) {
			wifi[0] = host;
			wifi[1] = "" + port;
		}
		Thread t = new Thread("SimMeter-wifi") {
			@Override
			public void run() {
				while (running) {
					Socket s = new Socket();
					try {
						s.connect(new InetSocketAddress(host, port), 2000);
						Link link = new Link(s);
						links.add(link);
						link.serve();
						links.remove(link);
					} catch (IOException e) {
						try {
							s.close();
						} catch (IOException e1) {
						}
					}
					try {
						Thread.sleep(REDIAL_MS);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// ------------------------------------------------------------ one link

	private class Link {
		private final Socket socket;
		private final OutputStream out;
		private volatile Thread sampler;
		private volatile boolean cancelled;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			socket.setTcpNoDelay(true);
			this.out = socket.getOutputStream();
		}

		void serve() {
			byte[] buf = new byte[1 << 16];
			try {
				InputStream in = new BufferedInputStream(socket.getInputStream());
				ReadMeterSocketOneData req;
				while ((req = readFrame(in, buf)) != null) {
					if (!req.isDataOk()) {
						continue;
					}
					if (req.cmd == SPIC_Command.CMD_SAMPLE) {
						startSample(req);
					} else if (req.cmd == SPIC_Command.CMD_CANCEL) {
						cancelled = true;
						Thread t = sampler;
						if (t != null) {
							t.interrupt();
						}
						reply(req, new byte[] { SPIC_Command.STATUS_OK });
					} else {
						reply(req, answer(req.cmd, req.para));
					}
				}
			} catch (IOException e) {
				// link dropped
			}
			close();
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void reply(ReadMeterSocketOneData req, byte[] data) {
			byte[] frame = SPIC_Command.buildFrame(req.commType, req.cmd, data);
			try {
				synchronized (out) {
					out.write(frame);
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		private void startSample(final ReadMeterSocketOneData req) {
			final byte[] p = req.para;
			if (p.length < 8 || sampler != null) {
				reply(req, new byte[] { SPIC_Command.STATUS_ERROR });
				return;
			}
			final int gain = p[0];
			final float intTime = ChangeByte.byteToFloat(Arrays.copyOfRange(p, 2, 6));
			final int avg = SPIC_Command.byteToU16(p, 6);
			if (!(intTime >= MIN_INT_TIME && intTime <= MAX_INT_TIME) || avg < 1) {
				reply(req, new byte[] { SPIC_Command.STATUS_ERROR });
				return;
			}
			cancelled = false;
			sampler = new Thread("SimMeter-sample") {
				@Override
				public void run() {
					try {
						Thread.sleep((long) (intTime * avg * timeScale));
					} catch (InterruptedException e) {
					}
					sampler = null;
					if (cancelled) {
						reply(req, new byte[] { SPIC_Command.STATUS_CANCELLED });
						return;
					}
					float[] ad = optics.sample(gain, intTime, avg);
					byte status = MeterOptics.isOver(ad) ? SPIC_Command.STATUS_AD_OVER : SPIC_Command.STATUS_OK;
					ByteArrayOutputStream data = new ByteArrayOutputStream();
					data.write(status);
					for (float v : ad) {
						data.write(ChangeByte.floatToByte(v), 0, 4);
					}
					reply(req, data.toByteArray());
				}
			};
			sampler.setDaemon(true);
			sampler.start();
		}
	}

	/**
	 * Reads until a frame ends with 7D 7D and cuts it at the last 7B 7B before, as the Wi-Fi reader
	 * of WIFI_LowerServerThread does; null at the end of the stream. LeProxy reads the meter's
	 * replies with it too.
	 */
	public static ReadMeterSocketOneData readFrame(InputStream in, byte[] buf) throws IOException {
		int j = 0;
		while (true) {
			int b = in.read();
			if (b < 0) {
				return null;
			}
			if (j >= buf.length) {
				j = 0;
			}
			buf[j++] = (byte) b;
			if (j > 5 && buf[j - 1] == SPIC_Command.FRAME_TAIL && buf[j - 2] == SPIC_Command.FRAME_TAIL) {
				for (int i = j - 3; i >= 1; i--) {
					if (buf[i - 1] == SPIC_Command.FRAME_HEAD && buf[i] == SPIC_Command.FRAME_HEAD) {
						return new ReadMeterSocketOneData(i - 1, buf, j - (i - 1));
					}
				}
				j = 0;
			}
		}
	}

	// ------------------------------------------------------------ command handler

	/**
	 * @return the reply payload: status byte, then the data
	 */
	byte[] answer(byte cmd, byte[] p) {
		ByteArrayOutputStream d = new ByteArrayOutputStream();
		d.write(SPIC_Command.STATUS_OK);
		switch (cmd) {
		case SPIC_Command.CMD_GET_SN:
			write(d, sn.getBytes());
			break;
		case SPIC_Command.CMD_SET_SN:
			sn = new String(p);
			break;
		case SPIC_Command.CMD_GET_VER:
			write(d, VERSION.getBytes());
			break;
		case SPIC_Command.CMD_GET_TYPE:
			d.write("B".equals(type) ? 1 : "C".equals(type) ? 2 : 0);
			break;
		case SPIC_Command.CMD_GET_BAT:
			d.write(battery);
			d.write(batteryState);
			break;
		case SPIC_Command.CMD_GET_WIFI:
			synchronized (wifi) {
				for (String s : wifi) {
					write(d, s.getBytes());
					d.write(0);
				}
			}
			break;
		case SPIC_Command.CMD_SET_WIFI: {
			String[] texts = new String(p).split("\0", -1);
			if (texts.length < 4) {
				return error();
			}
			synchronized (wifi) {
				System.arraycopy(texts, 0, wifi, 0, 4);
			}
			break;
		}
		case SPIC_Command.CMD_GET_REST:
			write(d, SPIC_Command.u16ToByte(restMinutes));
			break;
		case SPIC_Command.CMD_SET_REST:
			if (p.length < 2) {
				return error();
			}
			restMinutes = SPIC_Command.byteToU16(p, 0);
			break;
		case SPIC_Command.CMD_DET_AD: {
			if (!"B".equals(type) || p.length < 1 || p[0] < 0 || p[0] > 4) {
				return error();
			}
			int level = p[0] == 0 ? optics.detectorAutoLevel() : p[0];
			d.write(level);
			write(d, ChangeByte.floatToByte(optics.detectorAD(level)));
			break;
		}
		case SPIC_Command.CMD_DET_ZERO:
			if (!"B".equals(type)) {
				return error();
			}
			for (int level = 1; level <= 4; level++) {
				write(d, ChangeByte.floatToByte(optics.detectorAD(level)));
			}
			break;
		case SPIC_Command.CMD_FLASH_ERASE:
			synchronized (flash) {
				Arrays.fill(flash[0], (byte) 0xFF);
				Arrays.fill(flash[1], (byte) 0xFF);
			}
			break;
		case SPIC_Command.CMD_FLASH_WRITE: {
			if (p.length < 5 || p[0] < 0 || p[0] > 1) {
				return error();
			}
			byte[] section = flash[p[0]];
			int offset = ChangeByte.byteToInt(Arrays.copyOfRange(p, 1, 5));
			int n = p.length - 5;
			if (offset < 0 || offset + n > section.length) {
				return error();
			}
			synchronized (flash) {
				System.arraycopy(p, 5, section, offset, n);
			}
			break;
		}
		case SPIC_Command.CMD_FLASH_READ: {
			if (p.length < 7 || p[0] < 0 || p[0] > 1) {
				return error();
			}
			byte[] section = flash[p[0]];
			int offset = ChangeByte.byteToInt(Arrays.copyOfRange(p, 1, 5));
			int n = SPIC_Command.byteToU16(p, 5);
			if (offset < 0 || offset + n > section.length) {
				return error();
			}
			synchronized (flash) {
				d.write(section, offset, n);
			}
			break;
		}
		default:
			return error();
		}
		return d.toByteArray();
	}

	private static byte[] error() {
		return new byte[] { SPIC_Command.STATUS_ERROR };
	}

	private static void write(ByteArrayOutputStream d, byte[] b) {
		d.write(b, 0, b.length);
	}

	private static String setting(String property, String env, String def) {
		String value = System.getProperty(property);
		if (value == null || value.length() == 0) {
			value = System.getenv(env);
		}
		return value == null || value.length() == 0 ? def : value;
	}

	/**
	 * PORT SN A|B KELVIN [LUX]
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: SimMeter PORT SN A|B KELVIN [LUX]");
			System.exit(2);
		}
		SimMeter meter = start(Integer.parseInt(args[0]), args[1], args[2], Double.parseDouble(args[3]));
		if (args.length > 4) {
			meter.setIlluminance(Double.parseDouble(args[4]));
		}
		System.out.println("SimMeter " + meter.getSN() + " type " + args[2] + " " + args[3]
				+ " K listening on 127.0.0.1:" + meter.getPort());
		String dial = setting(WIFI_PROPERTY, WIFI_ENV, "");
		int colon = dial.lastIndexOf(':');
		if (colon > 0) {
			meter.dialWifi(dial.substring(0, colon), Integer.parseInt(dial.substring(colon + 1)));
			System.out.println("SimMeter dials " + dial + " as a Wi-Fi meter");
		}
		while (true) {
			Thread.sleep(60000);
		}
	}
}
