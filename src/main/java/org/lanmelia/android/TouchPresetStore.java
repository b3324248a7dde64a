/*
 * Stores named touch layouts as XML files in a touch-presets subdirectory of the game directory,
 * leaving the reading and writing of each file to TouchLayoutStore. Every name is validated before
 * a path is built from it. Listing and existence checks also count a leftover .bak file as the
 * preset it belongs to.
 */
package org.lanmelia.android;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class TouchPresetStore {
	private final File directory;

	TouchPresetStore(File gameDirectory) {
		this.directory = new File(gameDirectory, "touch-presets");
	}

	/**
	 * Trims the value, then requires 1 to 48 chars, at most 180 UTF-8 bytes, no leading or
	 * trailing dot, and no control or path-reserved chars; for example, "  Drift " becomes
	 * "Drift", while "a/b" or ".x" throws.
	 */
	static String validateName(String value) {
		String name = value.trim();
		if (name.isEmpty() || name.length() > 48 || name.getBytes(StandardCharsets.UTF_8).length > 180
				|| name.startsWith(".") || name.endsWith(".")) {
			throw new IllegalArgumentException("Введите имя длиной от 1 до 48 символов");
		}
		for (int i = 0; i < name.length(); ++i) {
			char c = name.charAt(i);
			if (Character.isISOControl(c) || "/\\:*?\"<>|".indexOf(c) >= 0) {
				throw new IllegalArgumentException("Имя содержит недопустимые символы");
			}
		}
		return name;
	}

	private TouchLayoutStore file(String name) {
		return new TouchLayoutStore(directory, validateName(name) + ".xml");
	}

	List<String> list() throws IOException {
		if (!directory.exists()) {
			return new ArrayList<String>();
		}
		File[] files = directory.listFiles();
		if (files == null) {
			throw new IOException("Cannot list touch presets");
		}
		List<String> names = new ArrayList<String>();
		for (File file : files) {
			String filename = file.getName();
			// A leftover backup file still counts as the preset it belongs to.
			if (filename.endsWith(".xml.bak")) {
				// For example, "race.xml.bak" becomes "race.xml" and then the name "race"; the
				// contains check drops the second entry when both files exist.
				filename = filename.substring(0, filename.length() - 4);
			}
			if (filename.endsWith(".xml") && file.isFile()) {
				String name = filename.substring(0, filename.length() - 4);
				try {
					// Comparing with the validated form skips file names that trim would change,
					// such as " race.xml", as well as invalid ones.
					if (validateName(name).equals(name) && !names.contains(name)) {
						names.add(name);
					}
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return names;
	}

	boolean exists(String name) {
		String filename = validateName(name) + ".xml";
		// A preset whose only file is its backup still counts as existing, which matches what list
		// reports.
		return new File(directory, filename).exists() || new File(directory, filename + ".bak").exists();
	}

	void save(String name, TouchLayout layout) throws IOException {
		validateName(name);
		// The directory is created on the first save only, so a missing directory just means an
		// empty list.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Cannot create preset directory");
		}
		file(name).save(layout);
	}

	TouchLayout load(String name) throws IOException {
		return file(name).loadChecked();
	}

	void delete(String name) throws IOException {
		file(name).delete();
	}
}
