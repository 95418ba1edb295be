/*
 * Starts the updater on the Swing event thread. It applies the system look and feel on Mac OS X
 * and a Substance skin elsewhere, then builds the modal UpdateDialog, which runs the update. Any
 * exception during this setup is only logged.
 */
package com.solvefen;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;
import org.pushingpixels.substance.api.skin.SubstanceGeminiLookAndFeel;

/**
 * Launcher d'application
 * 
 * @ClassName Launcher
 */
public class Launcher {

	private static final Logger logger = Logger.getLogger(Launcher.class);

	public static void main(String[] args) {

		logger.debug("-------------------------------- Launcher Called -----------------------------------");

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				try {
					if (Utils.isMacOsX()) {
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
					} else {
						UIManager.setLookAndFeel(new SubstanceGeminiLookAndFeel());
					}

					new UpdateDialog();

				} catch (Exception e) {
                    logger.error(e);
				}
			}
		});
	}
}
