/*
 * Stand-in for sDrop's DropEvent (sojamo.drop is served by no registry reachable here): one
 * dropped file.
 */
package sojamo.drop;

import java.io.File;

public class DropEvent {
	final File file;

	public DropEvent(File file) {
		this.file = file;
	}

	public boolean isFile() {
		return file.isFile();
	}

	public File file() {
		return file;
	}
}
