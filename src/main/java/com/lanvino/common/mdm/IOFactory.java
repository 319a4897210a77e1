package com.lanvino.common.mdm;

import java.io.File;

/**
 * Makes the File objects of the app's own files (recordings, transferred files, databases); a
 * managed build would put them in its secure container, this one uses plain files.
 */
public class IOFactory {

	public File newFile(String path) {
		return new File(path);
	}

	public File newFile(File parent, String name) {
		return new File(parent, name);
	}

	public File newFile(String parent, String name) {
		return new File(parent, name);
	}
}
