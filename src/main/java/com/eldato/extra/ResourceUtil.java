/*
 * Loads bundled resources as bytes, text or images and parses key=value settings from text.
 * readResource is the single byte source: it tries the given path, then the same file name under
 * /pub/. For text, .bin and .txt names stand in for each other; unless the name ends in .txt, the
 * repeating xorKey is subtracted from each byte before UTF-8 decoding. Images named .png are read
 * from the matching .gf file. gfKey is added to every tenth byte, and the 16-byte gfHeader is
 * prepended before Image.createImage is called.
 */
package com.eldato.extra;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class ResourceUtil {
	/**
	 * Its only use is as the Class whose getResourceAsStream opens each resource.
	 */
	private static Object lock = new Object();

	private static Font font;
	static {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		font.stringWidth("宲");
		font.getHeight();

	}

	/**
	 * Repeating key whose bytes are subtracted in turn from encoded text bytes; when it is null,
	 * readText adds 10 to each byte instead.
	 */
	private static byte[] xorKey = new byte[] { 0 };

	/**
	 * Cycled over every tenth byte of a .gf image and added to it.
	 */
	private final static byte[] gfKey = new byte[] { 0 };

	/**
	 * Prepended to each .gf image; its length matches the fixed offset of 16 that readGfResource
	 * copies the body to.
	 */
	private final static byte[] gfHeader = new byte[] { (byte) 0x89, 0x50,
			0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0x00, 0x00, 0x00, 0x0D, 0x49,
			0x48, 0x44, 0x52 };

	private static Hashtable textCache = new Hashtable();

	public final static Image loadImage(String resourcePath) {
		if (resourcePath == null || resourcePath.equals("")) {
			return null;
		}
		if (!resourcePath.startsWith("/")) {
			resourcePath = "/" + resourcePath;
		}

		byte[] imageBytes = loadImageBytes(resourcePath);
		if (imageBytes == null) {
			return null;
		}
		return Image.createImage(imageBytes, 0, imageBytes.length);
	}

	/**
	 * A lower-case .png ending is rewritten to .gf, so /a/logo.png loads /a/logo.gf; .jpg and
	 * other-case .png names go to readResource unchanged. Any other extension, and any exception,
	 * gives null.
	 */
	private static byte[] loadImageBytes(String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}
		try {
			if (path.endsWith(".png")) {
				path = path.substring(0, path.length() - 4) + ".gf";
			}
			if (path.toLowerCase().endsWith(".png")
					|| path.toLowerCase().endsWith(".jpg")) {
				return readResource(path);
			} else if (path.toLowerCase().endsWith(".gf")) {
				return readGfResource(path);
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	public final static int getIntProperty(String text, String name) {
		return parseInt(getProperty(text, name));
	}

	/**
	 * Lines are split on CRLF only, and the first line that begins with name followed by '=' wins.
	 * For example, "delay=5\r\nmsg=Hi" with name "msg" gives "Hi"; returns null when nothing
	 * matches.
	 */
	public final static String getProperty(String text, String name) {
		if (text == null || name == null || text.equals("") || name.equals("")) {
			return null;
		}
		String rowSeparator = "\r\n";
		String[] rows = doSplit(text, rowSeparator);
		for (int i = 0; rows != null && i < rows.length; ++i) {
			if (rows[i] == null || rows[i].equals("")) {
				continue;
			}
			if (rows[i].startsWith(name + "=")) {
				return rows[i].substring((name + "=").length());
			}
		}
		return null;
	}

	/**
	 * Splits on the exact separator string and drops empty pieces. Returns null rather than an
	 * empty array when nothing is left: "a\r\n\r\nb" gives {a, b}, and "\r\n" gives null.
	 */
	private static String[] doSplit(String text, String separator) {
		if (text == null || separator == null) {
			return null;
		}
		int beginIndex = 0;
		Vector result = new Vector();
		while (beginIndex < text.length()) {
			int sepIndex = text.indexOf(separator, beginIndex);
			if (sepIndex != -1) {
				if (!text.substring(beginIndex, sepIndex).equals("")) {
					result.addElement(text.substring(beginIndex, sepIndex));
				}
				beginIndex = sepIndex + separator.length();
			} else {
				if (!text.substring(beginIndex).equals("")) {
					result.addElement(text.substring(beginIndex));
				}
				break;
			}
		}
		String[] strings = null;
		if (result.size() > 0) {
			strings = new String[result.size()];
			result.copyInto(strings);
		}
		return strings;
	}

	public final static String getText(String path) {
		return readText(path, true);
	}

	/**
	 * A .txt name is first tried as .bin. If that resource is missing, a .bin path falls back to
	 * .txt and any other extension falls back to .bin, so getText("/cfg/a.txt") reads /cfg/a.bin
	 * and then /cfg/a.txt.
	 */
	private static String readText(String filePath, boolean oversion) {
		if (filePath == null || filePath.equals("")) {
			return null;
		}

		if (filePath.endsWith(".txt")) {
			filePath = filePath.substring(0, filePath.length() - 4) + ".bin";
		}

		String path = filePath;
		byte[] bytes = readResource(filePath);
		if (bytes == null) {
			if (!filePath.toLowerCase().endsWith(".bin")) {
				filePath = filePath.lastIndexOf('.') > 0 ? (filePath.substring(
						0, filePath.lastIndexOf('.')) + ".bin") : filePath;
				path = filePath;
				bytes = readResource(filePath);
			} else if (filePath.toLowerCase().endsWith(".bin")) {
				filePath = filePath.lastIndexOf('.') > 0 ? (filePath.substring(
						0, filePath.lastIndexOf('.')) + ".txt") : filePath;
				path = filePath;
				bytes = readResource(filePath);
			} else {
				return null;
			}
		}
		if (bytes == null) {
			return null;
		}

		// Only a name ending in .txt is decoded as plain UTF-8; every other name is first decoded
		// byte by byte.
		if (!filePath.toLowerCase().endsWith(".txt")) {
			// 解密
			if (xorKey != null) {
				int ki = 0;
				for (int i = 0; i < bytes.length; i++) {
					// Byte arithmetic wraps modulo 256, and ki cycles from 0 to xorKey.length-1,
					// so the key repeats across the data.
					bytes[i] -= xorKey[ki];
					if (ki < xorKey.length - 1) {
						ki++;
					} else {
						ki = 0;
					}
				}
			} else {
				for (int i = 0; i < bytes.length; i++) {
					bytes[i] += 10;
				}
			}
		}

		String result = null;
		try {
			result = new String(bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Falls back to /pub/ plus the file name when the path itself is not found; for example,
	 * /com/x/a.bin is followed by /pub/a.bin. Returns null when neither resource exists, and it
	 * can return null when reading fails.
	 */
	private static byte[] readResource(String path) {
		if (path == null || path.equals("")) {
			return null;
		}
		String base = null;
		int pos = path.lastIndexOf('/');
		if (pos != -1) {
			base = path.substring(pos + 1);
		}
		String pubpath = null;
		if (!path.startsWith("/pub/")) {
			pubpath = "/pub/" + base;
		}

		InputStream is = null;
		byte[] bytes = null;
		try {
			is = lock.getClass().getResourceAsStream(path);
			if (is == null) {
				if (pubpath != null) {
					is = lock.getClass().getResourceAsStream(pubpath);
				}
				if (is == null) {
					return null;
				} else {
					System.out.println("读取pub下的" + pubpath);
				}
			}
			// When available() reports 0, the stream is drained in 4 KB chunks into a growing
			// buffer instead.
			int len = is.available();
			if (len > 0) {
				bytes = new byte[len];
				// A read may return fewer bytes than asked, so it is repeated until the buffer is
				// full or the stream ends.
				int off = 0, read = 0;
				while (off < len && (read = is.read(bytes, off, len - off)) != -1) {
					off += read;
				}
			} else {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] tmp = new byte[4 * 1024];
				int read = 0;
				while ((read = is.read(tmp)) != -1) {
					bos.write(tmp, 0, read);

				}
				bytes = bos.toByteArray();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}

	/**
	 * Indices 0, 10, 20 and so on each get the next gfKey byte added. The body is then copied
	 * after the 16-byte header, so a 100-byte file yields a 116-byte array.
	 */
	private final static byte[] readGfResource(String path) {
		byte[] result = null;
		int pngLength = 0;
		byte[] temp;
		if ((temp = readResource(path)) == null) {
			return null;
		}
		if (path.toLowerCase().endsWith(".gf")) {
			int ki = 0;
			for (int i = 0; i < temp.length; i++) {
				if (i % 10 != 0)
					continue;
				temp[i] += gfKey[ki];
				if (ki < gfKey.length - 1) {
					ki++;
				} else {
					ki = 0;
				}
			}
		}
		pngLength = temp.length;
		result = new byte[pngLength + 16];
		System.arraycopy(gfHeader, 0, result, 0, gfHeader.length);
		System.arraycopy(temp, 0, result, 16, pngLength);
		return result;
	}

	/**
	 * Accepts decimal or a 0x/0X hex prefix, so "0x1F" gives 31; null, empty or malformed text
	 * gives 0.
	 */
	private static int parseInt(String text) {
		if (text == null || text.equals("")) {
			return 0;
		}
		int r = 0;
		try {
			if (text.startsWith("0x") || text.startsWith("0X")) {
				r = Integer.parseInt(text.substring(2), 16);
			} else {
				r = Integer.parseInt(text);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return r;
	}
}
