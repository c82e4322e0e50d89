/*
 * Part of the device stand-in (stands in for the Wi-Fi camera the app drives): the little JSON it
 * needs for its control lines, with the JDK only.
 */
package device;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * parse() gives Map (object), List (array), String, Long (integer), Double, Boolean or null.
 */
public class Json {
	private final String text;
	private int pos;

	private Json(String text) {
		this.text = text;
	}

	public static Object parse(String text) {
		Json json = new Json(text);
		Object value = json.value();
		json.space();
		if (json.pos != text.length()) {
			throw json.error();
		}
		return value;
	}

	public static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20) {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('"').toString();
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("bad JSON at " + pos + ": " + text);
	}

	private void space() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private char next() {
		space();
		if (pos >= text.length()) {
			throw error();
		}
		return text.charAt(pos);
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			pos++;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			if (next() == '}') {
				pos++;
				return map;
			}
			while (true) {
				if (next() != '"') {
					throw error();
				}
				String key = string();
				if (next() != ':') {
					throw error();
				}
				pos++;
				map.put(key, value());
				c = next();
				pos++;
				if (c == '}') {
					return map;
				}
				if (c != ',') {
					throw error();
				}
			}
		}
		if (c == '[') {
			pos++;
			List<Object> list = new ArrayList<Object>();
			if (next() == ']') {
				pos++;
				return list;
			}
			while (true) {
				list.add(value());
				c = next();
				pos++;
				if (c == ']') {
					return list;
				}
				if (c != ',') {
					throw error();
				}
			}
		}
		if (c == '"') {
			return string();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (text.startsWith(word, pos)) {
				pos += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = pos;
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String number = text.substring(start, pos);
		try {
			if (number.matches("-?\\d+")) {
				return Long.valueOf(number);
			}
			return Double.valueOf(number);
		} catch (NumberFormatException e) {
			pos = start;
			throw error();
		}
	}

	private String string() {
		pos++;
		StringBuilder b = new StringBuilder();
		while (pos < text.length()) {
			char c = text.charAt(pos++);
			if (c == '"') {
				return b.toString();
			}
			if (c != '\\') {
				b.append(c);
				continue;
			}
			if (pos >= text.length()) {
				break;
			}
			c = text.charAt(pos++);
			switch (c) {
			case 'n':
				b.append('\n');
				break;
			case 't':
				b.append('\t');
				break;
			case 'r':
				b.append('\r');
				break;
			case 'b':
				b.append('\b');
				break;
			case 'f':
				b.append('\f');
				break;
			case 'u':
				b.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				pos += 4;
				break;
			default:
				b.append(c);
			}
		}
		throw error();
	}
}
