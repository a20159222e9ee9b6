/*
 * Keeps typed key/value settings in four in-memory maps that are loaded from a private app file
 * named name + ".sp" and written back as a whole by Editor.commit. The constructor calls resolve
 * to fill the maps, and the getters read only the maps. The Editor's put and clear methods change
 * those same maps at once, so getters see the new values before any commit. Each stored line holds
 * a type tag, a URL-encoded key and a value, separated by commas.
 */
package com.lanveria.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class SharedPreference {

	private Context ctx;
	private String name;
	private FileInputStream fis;
	private FileOutputStream fos;
	private Editor editor;
	/**
	 * Each type has its own map, so one key can hold separate int, string, boolean and long
	 * values.
	 */
	private Map<String, Integer> intvalues;
	private Map<String, String> stringvalues;
	private Map<String, Boolean> booleanvalues;
	private Map<String, Long> longvalues;

	public SharedPreference(Context ctx, String name) {
		this.ctx = ctx;
		this.name = name;
		intvalues = new HashMap<String, Integer>();
		stringvalues = new HashMap<String, String>();
		booleanvalues = new HashMap<String, Boolean>();
		longvalues = new HashMap<String, Long>();
		resolve();
	}

	/**
	 * Returns the same Editor every time; the output stream is opened on each commit.
	 */
	public Editor edit() {
		if (editor == null) {
			editor = new Editor();
		}
		return editor;
	}

	public class Editor {
		
		private Editor() {

		}

		/**
		 * Clearing empties all four maps immediately, so getters return defaults even before
		 * commit. The file keeps its old contents until commit runs.
		 */
		public Editor clear() {
			intvalues.clear();
			stringvalues.clear();
			booleanvalues.clear();
			longvalues.clear();
			return this;
		}

		/**
		 * Builds the whole text in memory first and only then opens the file, so an encoding
		 * failure leaves the stored file as it was. Returns false on any exception.
		 */
		public boolean commit() {
			try {
				StringWriter buf = new StringWriter();
				BufferedWriter writer = new BufferedWriter(buf);
				for (String k : intvalues.keySet()) {
					// Keys are URL-encoded so a comma inside a key cannot add a field. Int,
					// boolean and long values are written unencoded because their text has no
					// commas.
					writer.write("int" + "," + URLEncoder.encode(k, "utf-8")
							+ "," + intvalues.get(k) + "\r\n");
				}
				for (String k : stringvalues.keySet()) {
					writer.write("string" + "," + URLEncoder.encode(k, "utf-8")
							+ "," + URLEncoder.encode(stringvalues.get(k), "utf-8") + "\r\n");
				}
				for (String k : booleanvalues.keySet()) {
					writer.write("boolean" + "," + URLEncoder.encode(k, "utf-8")
							+ "," + booleanvalues.get(k) + "\r\n");
				}

				for (String k : longvalues.keySet()) {
					writer.write("long" + "," + URLEncoder.encode(k, "utf-8")
							+ "," + longvalues.get(k) + "\r\n");
				}
				// Flush before closing so buffered lines reach the string buffer.
				writer.flush();
				writer.close();
				// MODE_PRIVATE replaces the previous file contents, so the file always mirrors the
				// maps at commit time.
				fos = ctx.openFileOutput(name + ".sp",
						Context.MODE_PRIVATE);
				fos.write(buf.toString().getBytes("utf-8"));
				fos.flush();
				fos.close();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				try {
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		public Editor putBoolean(String k, boolean v) {
			booleanvalues.put(k, v);
			return this;
		}

		public Editor putInt(String k, int v) {
			intvalues.put(k, v);
			return this;
		}
		public Editor putLong(String k, long v) {
			longvalues.put(k, v);
			return this;
		}

		public Editor putString(String k, String v) {
			stringvalues.put(k, v);
			return this;
		}
		
		
	}

	/**
	 * A key is looked up only in its own type's map: a value stored with putInt is not returned by
	 * getLong, which gives the default instead.
	 */
	public boolean getBoolean(String k, boolean def) {
		return booleanvalues.containsKey(k) ? booleanvalues.get(k) : def;
	}

	public int getInt(String k, int def) {
		return intvalues.containsKey(k) ? intvalues.get(k) : def;
	}

	public long getLong(String k, long def) {
		return longvalues.containsKey(k) ? longvalues.get(k) : def;
	}

	public String getString(String k, String def) {
		
		return stringvalues.containsKey(k) ? stringvalues.get(k) : def;
	}

	/**
	 * Discards every in-memory value, including puts that were never committed, before rereading
	 * the file.
	 */
	public void resolve() {
		intvalues.clear();
		stringvalues.clear();
		booleanvalues.clear();
		longvalues.clear();
		
		try {
			fis = ctx.openFileInput(name + ".sp");
		} catch (FileNotFoundException e) {
			// no stored file yet: start with empty values
		}
		
		BufferedReader reader = null;
		if(fis!=null){
			reader = new BufferedReader(new InputStreamReader(fis));
		}
		if(reader!=null){
			try {
				String line;
				String[] split;
				String key,value;
				// each line: type,urlencoded key,value
				while((line = reader.readLine()) != null){
					if (!line.equals("")) {
						// Example: "string,a%2Cb,x%2Cy" yields key "a,b" and value "x,y". A line
						// with an empty value, like "string,k,", still splits into 3 fields.
						split = line.split(",", -1);
						// Lines with fewer than three fields are skipped, and so are unknown type
						// tags. A repeated type and key pair keeps the value from the later line.
						if (split.length >= 3) {
							key = URLDecoder.decode(split[1], "utf-8");
							value = URLDecoder.decode(split[2], "utf-8");
							if (split[0].equals("int"))
								intvalues.put(key, Integer.parseInt(value));
							else if (split[0].equals("string"))
								stringvalues.put(key,value);
							else if (split[0].equals("boolean"))
								booleanvalues.put(key, Boolean.parseBoolean(value));
							else if (split[0].equals("long"))
								longvalues.put(key, Long.valueOf(value));
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
