/*
 * Loads an INI-like text resource into a table that maps section names to arrays of lines.
 * readResource gets the raw bytes, and readText decodes them as UTF-8 and drops everything before
 * the first '['. parse splits the result on '\n' and collects the lines after each "[name]"
 * header. Sections with no lines are not stored, and getSection answers a missing name with a
 * one-line placeholder array rather than null.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ConfigFile {
	Hashtable sections = new Hashtable();
	public ConfigFile() {
	}
	public ConfigFile(String path) throws IOException {
		parse(path, false);
	}
	private void parse(String path, boolean flag) throws IOException {
		int pos = 0;
		int start = 0;
		String section = null;
		Vector lines = new Vector();
		String text = readText(path);
		while (true) {
			pos = text.indexOf("\n", pos);
			// the character just before each '\n' is cut off together with it
			String line = text.substring(start, pos == -1 ? text.length() : pos - 1);
			// The final line is added here because the branch below returns before the else branch
			// can add it.
			if ((pos == -1) && (section != null) && (line != null) && (line.trim().length() > 0)) {
				lines.addElement(line);
			}
			if ((line.startsWith("[") && line.endsWith("]")) || (pos == -1)) {
				if ((section != null) && (lines.size() > 0)) {
					String[] sectionLines = new String[lines.size()];
					lines.copyInto(sectionLines);
					sections.put(section, sectionLines);
					lines = new Vector();
				}
				if (pos == -1) {
					return;
				}
				// A repeated section name replaces the earlier lines in the table.
				section = line.substring(1, line.length() - 1);
				lines = new Vector();
			} else if ((section != null) && (line != null)) {
				lines.addElement(line);
			}
			// Moves past the '\n' so the next search and the next line start after it.
			pos++;
			start = pos;
		}
	}
	private String readText(String path) throws IOException {
		byte[] data;
		if ((data = readResource(path)) == null) {
			throw new IOException("resource not found: " + path);
		}
		int length = data.length;
		char[] chars = new char[length];
		int pos = 0;
		int count = 0;
		int lead;
		// decodes UTF-8; a malformed sequence makes the whole data be taken as it is
		while (pos < length) {
			// The high nibble of the lead byte sets the length: 0-7 one byte, 12-13 two, 14 three;
			// other values, such as a stray continuation byte, end decoding.
			switch ((lead = data[pos] & 0xFF) >> 4) {
			case 12:
			case 13:
				if ((pos += 2) > length) {
					// Falls back to the platform default charset for the whole data.
					return new String(data, 0, length);
				}
				int next;
				if (((next = data[(pos - 1)]) & 0xC0) != 128) {
					return new String(data, 0, length);
				}
				// E.g. 0xC3 0xA9: (3 << 6) | 0x29 = 233.
				chars[(count++)] = ((char) ((lead & 0x1F) << 6 | next & 0x3F));
				break;
			case 14:
				if ((pos += 3) > length) {
					return new String(data, 0, length);
				}
				byte b1 = data[(pos - 2)];
				byte b2 = data[(pos - 1)];
				if ((b1 & 0xC0) != 128 || (b2 & 0xC0) != 128) {
					return new String(data, 0, length);
				}
				chars[(count++)] = ((char) ((lead & 0xF) << 12 | (b1 & 0x3F) << 6 | b2 & 0x3F));
				break;
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				pos++;
				chars[(count++)] = ((char) lead);
				break;
			default:
				return new String(data, 0, length);
			}
		}
		// the text starts at the first '['
		int start;
		// With no '[' at all, start reaches count and the text is empty.
		for (start = 0; (start < count) && (chars[start] != '['); start++) {
		}
		return new String(chars, start, count - start);
	}
	private byte[] readResource(String path) {
		ByteArrayOutputStream out = null;
		InputStream in = null;
		byte[] data = null;
		try {
			if ((in = getClass().getResourceAsStream(path)) != null) {
				out = new ByteArrayOutputStream();
				for (int b = in.read(); b >= 0; b = in.read()) {
					out.write(b);
				}
				data = out.toByteArray();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e) {
			}
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
		return data;
	}
	public final String[] getSection(String name) {
		try {
			// A name with no stored lines gives a single line "null: " plus the name.
			if (sections.get(name) == null) {
				return new String[] { "null: " + name };
			}
			return (String[]) sections.get(name);
		} catch (Exception e) {
		}
		// Reached when lookup throws, e.g. a null name makes the Hashtable throw.
		return new String[] { "error: " + name };
	}
}
