/*
 * Stand-in for the sDrop library (sojamo.drop), which no registry reachable here serves: only what
 * FractalWavetables calls. Takes files dropped on the sketch's window and hands each to the
 * sketch's dropEvent(DropEvent) on its animation thread, before the next draw().
 */
package sojamo.drop;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import processing.core.PApplet;

public class SDrop {
	final PApplet applet;
	final ConcurrentLinkedQueue<File> dropped = new ConcurrentLinkedQueue<File>();

	public SDrop(PApplet applet) {
		this.applet = applet;
		applet.registerMethod("pre", this);
		new DropTarget(applet, new DropTargetAdapter() {
			public void drop(DropTargetDropEvent e) {
				if (!e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
					e.rejectDrop();
					return;
				}
				e.acceptDrop(DnDConstants.ACTION_COPY);
				try {
					for (Object f : (List<?>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor)) {
						dropped.add((File) f);
					}
					e.dropComplete(true);
				} catch (Exception x) {
					x.printStackTrace();
					e.dropComplete(false);
				}
			}
		});
	}

	public void pre() {
		for (File f = dropped.poll(); f != null; f = dropped.poll()) {
			try {
				applet.getClass().getMethod("dropEvent", DropEvent.class).invoke(applet, new DropEvent(f));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
