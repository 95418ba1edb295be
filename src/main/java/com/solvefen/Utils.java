package com.solvefen;

import com.solvefen.i18n.Messages;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Méthodes utilitaires
 * 
 * @ClassName Utils
 */
public class Utils {

	/**
	 * logger
	 */
	private static final Logger logger = Logger.getLogger(Utils.class);

	/**
	 * Type de message : erreur
	 */
	public static final int MESSAGE_ERROR = JOptionPane.ERROR_MESSAGE;

	/**
	 * Nom du système d'exploitation
	 */
	private static final String OS = System.getProperty("os.name").toLowerCase();

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}

	public static boolean isMacOsX() {
		return OS.startsWith("mac os x");
	}

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	/**
	 * Affichage d'un message au dessus du parent, dans le thread Swing ; rend la main une fois le message fermé
	 * 
	 * @param message
	 *            texte à afficher
	 * @param type
	 *            type de message
	 * @param parent
	 *            composant parent
	 */
	public static void showMessages(final String message, final int type, final Component parent) {
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JOptionPane.showMessageDialog(parent, message, Messages.getString("update.frame.title"), type);
				}
			});
		} catch (Exception e) {
			logger.error(e);
		}
	}
}
