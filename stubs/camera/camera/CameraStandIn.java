/*
 * Stand-in for the Wi-Fi camera (a device). A TCP server on 127.0.0.1:55740 that serves the JPEG
 * and MOV files of a folder and plays the camera's part of one function per connection:
 * SEND pushes the folder's JPEGs to the phone one by one (Photo Receiver), BROWSE lets the phone
 * browse its images and import them (Camera Viewer), GPS asks for the phone's location and keeps
 * each one it receives (GPS assist). A neutral camera (mode 4) announces its function on connecting
 * (events 15, 12, 13); otherwise it is in the function's own mode (1, 2, 17).
 * Its protocol is shared with the SDK replacement in stubs/native (see ptpip.h).
 * By itself: CameraStandIn <folder> <send|browse|gps> [neutral]
 */
package camera;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class CameraStandIn {

	public enum Function { SEND, BROWSE, GPS }

	public static final int PORT = 55740;
	/** The camera's product name, as it reports it. */
	public static final String PRODUCT = "WiFiCam 100";
	/** Longest side of an image sent for viewing while compression is on. */
	static final int VIEW_SIZE = 1280;
	static final int THUMB_WIDTH = 160;
	static final int THUMB_HEIGHT = 120;

	static final int EVENT_ADDIMAGE = 1;
	static final int EVENT_GET_CAMERA_MODE = 11;
	static final int EVENT_IMAGE_VIEW = 12;
	static final int EVENT_REQUEST_GPS = 13;
	static final int EVENT_IMAGE_RECEIVE = 15;
	static final int MODE_NEUTRAL = 4;
	/** The camera's mode, and the function modes that the phone may answer with, for each function. */
	static final int[][] MODES = {{1, 1, 8}, {2, 2, 9}, {17, 17, 10}};
	static final int MODE_UNKNOWN = 7;
	/** The camera's mode follows the phone's Open by this much, so that Open has returned. */
	static final long MODE_DELAY = 500;

	static final int ERR_SEQUENCE = 0x1001;
	static final int ERR_PARAM = 0x1002;
	static final int ERR_UNSUPPORTED = 0x1005;
	static final int ERR_INVALID_IMAGE = 0x1041;

	private final File folder;
	private final Function function;
	private final boolean neutral;
	private ServerSocket server;
	private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
	private final List<String[]> locations = new CopyOnWriteArrayList<String[]>();
	private volatile String phoneName;

	public CameraStandIn(File folder, Function function, boolean neutral) {
		this.folder = folder;
		this.function = function;
		this.neutral = neutral;
	}

	public void start() throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					connections.add(socket);
					new Thread(new Session(socket), "camera session").start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "camera");
		accept.setDaemon(true);
		accept.start();
	}

	/** Turns the camera off: its connections drop. */
	public void stop() throws IOException {
		server.close();
		for (Socket socket : connections) {
			socket.close();
		}
	}

	/** Each location the phone sent: latitude, longitude, altitude, speed, date and time. */
	public List<String[]> getLocations() {
		return locations;
	}

	/** The name the phone gave when it last connected. */
	public String getPhoneName() {
		return phoneName;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: CameraStandIn <folder> <send|browse|gps> [neutral]");
			System.exit(2);
		}
		boolean neutral = args.length > 2 && args[2].equals("neutral");
		CameraStandIn camera = new CameraStandIn(new File(args[0]), Function.valueOf(args[1].toUpperCase()), neutral);
		camera.start();
		System.out.println("camera on 127.0.0.1:" + PORT + ", " + args[1] + (neutral ? " (neutral)" : "") + ", folder " + args[0]);
		Thread.currentThread().join();
	}

	private List<File> files() {
		File[] all = folder.listFiles();
		List<File> files = new ArrayList<File>();
		for (File file : all != null ? all : new File[0]) {
			String name = file.getName().toLowerCase();
			boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
			if (jpeg || (function == Function.BROWSE && name.endsWith(".mov"))) {
				files.add(file);
			}
		}
		Collections.sort(files);
		return files;
	}

	/** What the camera knows of one of its files. */
	private static class Image {
		final File file;
		final boolean movie;
		int width;
		int height;
		int orientation = 1;
		String captureDateTime;
		byte[] thumbnail;
		int thumbWidth;
		int thumbHeight;
		/** The image sent for viewing, or null when it is the file itself. */
		byte[] view;
		int viewWidth;
		int viewHeight;

		Image(File file) throws IOException {
			this.file = file;
			this.movie = file.getName().toLowerCase().endsWith(".mov");
			captureDateTime = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(file.lastModified()));
			BufferedImage picture;
			if (movie) {
				picture = new BufferedImage(THUMB_WIDTH, THUMB_HEIGHT, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = picture.createGraphics();
				g.setColor(Color.GRAY);
				g.fillRect(0, 0, THUMB_WIDTH, THUMB_HEIGHT);
				g.dispose();
			} else {
				readExif();
				picture = ImageIO.read(file);
				if (picture == null) {
					throw new IOException("not an image: " + file);
				}
				width = picture.getWidth();
				height = picture.getHeight();
				viewWidth = width;
				viewHeight = height;
				int longest = Math.max(width, height);
				if (longest > VIEW_SIZE) {
					viewWidth = width * VIEW_SIZE / longest;
					viewHeight = height * VIEW_SIZE / longest;
					view = withExifOf(Files.readAllBytes(file.toPath()), jpeg(scaled(picture, viewWidth, viewHeight)));
				}
			}
			double fit = Math.min((double) THUMB_WIDTH / picture.getWidth(), (double) THUMB_HEIGHT / picture.getHeight());
			thumbWidth = Math.max(1, (int) (picture.getWidth() * fit));
			thumbHeight = Math.max(1, (int) (picture.getHeight() * fit));
			thumbnail = jpeg(scaled(picture, thumbWidth, thumbHeight));
		}

		private void readExif() {
			try {
				ExifIFD0Directory exif = ImageMetadataReader.readMetadata(file).getFirstDirectoryOfType(ExifIFD0Directory.class);
				if (exif == null) {
					return;
				}
				String date = exif.getString(ExifIFD0Directory.TAG_DATETIME);
				if (date != null && date.matches("\\d{4}:\\d\\d:\\d\\d \\d\\d:\\d\\d:\\d\\d.*")) {
					captureDateTime = date.substring(0, 19).replace(":", "").replace(' ', 'T');
				}
				Integer tag = exif.getInteger(ExifIFD0Directory.TAG_ORIENTATION);
				// EXIF orientations 6, 3 and 8 are the SDK's 90, 180 and 270 degrees.
				orientation = tag == null ? 1 : tag == 6 ? 2 : tag == 3 ? 3 : tag == 8 ? 4 : 1;
			} catch (Exception e) {
				// no EXIF: the file's time stands
			}
		}

		/** The size of the image sent, reduced while compression is on and the real size is not asked for. */
		long size(boolean reduced) {
			return reduced && view != null ? view.length : file.length();
		}

		byte[] read(boolean reduced, long offset, int length) throws IOException {
			if (reduced && view != null) {
				return Arrays.copyOfRange(view, (int) offset, (int) offset + length);
			}
			try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
				byte[] bytes = new byte[length];
				in.seek(offset);
				in.readFully(bytes);
				return bytes;
			}
		}
	}

	static BufferedImage scaled(BufferedImage picture, int width, int height) {
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(picture, 0, 0, width, height, null);
		g.dispose();
		return out;
	}

	static byte[] jpeg(BufferedImage picture) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, "jpg", out);
		return out.toByteArray();
	}

	/** The JPEG with the original's EXIF segment put after its start marker. */
	static byte[] withExifOf(byte[] original, byte[] jpeg) {
		int at = 2;
		while (at + 4 <= original.length && (original[at] & 0xFF) == 0xFF) {
			int marker = original[at + 1] & 0xFF;
			int length = ((original[at + 2] & 0xFF) << 8) | (original[at + 3] & 0xFF);
			if (marker == 0xE1) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(jpeg, 0, 2);
				out.write(original, at, length + 2);
				out.write(jpeg, 2, jpeg.length - 2);
				return out.toByteArray();
			}
			if (marker == 0xDA) {
				break;
			}
			at += 2 + length;
		}
		return jpeg;
	}

	/** One connection of the phone. */
	private class Session implements Runnable {
		private final Socket socket;
		private final InputStream in;
		private final OutputStream out;
		private final List<File> files = files();
		private final Map<File, Image> images = new HashMap<File, Image>();
		/** Pending events: type, parameter, and the time before which it is not sent. */
		private final Deque<long[]> events = new ArrayDeque<long[]>();
		private boolean modelAsked = false;
		private boolean compress = false;
		private boolean realInfo = false;
		/** SEND: the image being pushed, which is index 1. */
		private int current = 0;
		/** The camera ends the session once its events are sent. */
		private boolean ending = false;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.in = new BufferedInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
		}

		@Override
		public void run() {
			try {
				String line;
				while ((line = readLine()) != null && handle(line)) {
					out.flush();
				}
			} catch (IOException e) {
				// the phone has gone
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					// closed
				}
				connections.remove(socket);
			}
		}

		private String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != '\n') {
				if (c < 0) {
					return null;
				}
				line.write(c);
			}
			return line.toString("UTF-8");
		}

		private void reply(String line) throws IOException {
			out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		}

		private void data(byte[] bytes) throws IOException {
			reply("DATA " + bytes.length);
			out.write(bytes);
		}

		private void queue(int type, int param, long notBefore) {
			events.add(new long[] {type, param, notBefore});
		}

		/** Handles one request; false ends the session. */
		private boolean handle(String line) throws IOException {
			String[] words = line.split(" ");
			switch (words[0]) {
				case "OPEN":
					phoneName = line.length() > 5 ? line.substring(5) : "";
					if (neutral) {
						int[] announce = {EVENT_IMAGE_RECEIVE, EVENT_IMAGE_VIEW, EVENT_REQUEST_GPS};
						queue(announce[function.ordinal()], function == Function.GPS ? 0 : files.size(), 0);
					}
					reply("OK");
					return true;
				case "MODEL":
					if (!modelAsked) {
						modelAsked = true;
						long at = System.currentTimeMillis() + MODE_DELAY;
						queue(EVENT_GET_CAMERA_MODE, neutral ? MODE_NEUTRAL : MODES[function.ordinal()][0], at);
						if (function == Function.BROWSE && !neutral) {
							queue(EVENT_IMAGE_VIEW, files.size(), at);
						}
					}
					reply("OK " + PRODUCT);
					return true;
				case "POLL":
					return poll();
				case "MODE":
					return mode(Integer.parseInt(words[1]));
				case "GETVER":
					int code = Integer.parseInt(words[1]);
					reply("OK " + (code == 0xDF22 && !neutral ? 2 : code == 0xDF31 ? 2 : 3));
					return true;
				case "SETVER":
					reply("OK");
					return true;
				case "COMPRESS":
					compress = words[1].equals("1");
					reply("OK");
					return true;
				case "REALINFO":
					realInfo = words[1].equals("1");
					reply("OK");
					return true;
				case "INFO":
					info(Integer.parseInt(words[1]));
					return true;
				case "THUMB":
					Image thumbOf = image(Integer.parseInt(words[1]));
					if (thumbOf != null) {
						data(thumbOf.thumbnail);
					}
					return true;
				case "READ":
					read(Integer.parseInt(words[1]), Long.parseLong(words[2]), Integer.parseInt(words[3]));
					return true;
				default:
					if (line.startsWith("GPS\t") && function == Function.GPS) {
						String[] location = line.substring(4).split("\t", -1);
						locations.add(location);
						System.out.println("camera: location " + String.join(" ", location));
						reply("OK");
					} else {
						reply("ERR " + ERR_UNSUPPORTED);
					}
					return true;
			}
		}

		private boolean poll() throws IOException {
			long[] event = events.peek();
			if (event != null && event[2] <= System.currentTimeMillis()) {
				events.remove();
				reply("EVENT " + event[0] + " " + event[1]);
				return true;
			}
			if (ending && event == null) {
				return false;
			}
			reply("NONE");
			return true;
		}

		private boolean mode(int mode) throws IOException {
			int[] modes = MODES[function.ordinal()];
			if (mode == MODE_UNKNOWN) {
				reply("OK");
				return true;
			}
			if (mode != modes[1] && mode != modes[2]) {
				reply("ERR " + ERR_SEQUENCE);
				return true;
			}
			reply("OK");
			if (function == Function.SEND) {
				if (files.isEmpty()) {
					ending = true;
				} else {
					queue(EVENT_ADDIMAGE, 0, 0);
				}
			} else if (function == Function.GPS) {
				queue(EVENT_REQUEST_GPS, 0, 0);
			}
			return true;
		}

		/** The image at the phone's index, or null after an error reply. */
		private Image image(int index) throws IOException {
			int at = function == Function.SEND ? (index == 1 ? current : -1) : index - 1;
			if (function == Function.GPS || at < 0 || at >= files.size()) {
				reply("ERR " + ERR_PARAM);
				return null;
			}
			File file = files.get(at);
			Image image = images.get(file);
			if (image == null) {
				try {
					image = new Image(file);
				} catch (IOException e) {
					reply("ERR " + ERR_INVALID_IMAGE);
					return null;
				}
				images.put(file, image);
			}
			return image;
		}

		private boolean reduced() {
			return compress && !realInfo;
		}

		private void info(int index) throws IOException {
			Image image = image(index);
			if (image == null) {
				return;
			}
			boolean reduced = reduced() && image.view != null;
			reply(String.format("OK %d %d %d %d %d %d %d %d %d %s %s", image.movie ? 8 : 7, image.movie ? 2 : 1,
					image.size(reduced()), image.thumbnail.length, reduced ? image.viewWidth : image.width,
					reduced ? image.viewHeight : image.height, image.thumbWidth, image.thumbHeight, image.orientation,
					image.captureDateTime, image.file.getName()));
		}

		private void read(int index, long offset, int length) throws IOException {
			Image image = image(index);
			if (image == null) {
				return;
			}
			long size = image.size(reduced());
			if (offset < 0 || length < 0 || offset + length > size) {
				reply("ERR " + ERR_PARAM);
				return;
			}
			data(image.read(reduced(), offset, length));
			if (function == Function.SEND && offset + length == size) {
				// The image has been sent: the next one follows, or the camera is done.
				current++;
				if (current < files.size()) {
					queue(EVENT_ADDIMAGE, 0, 0);
				} else {
					ending = true;
				}
			}
		}
	}
}
