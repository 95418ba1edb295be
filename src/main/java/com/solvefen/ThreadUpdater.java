/*
 * Applies an update staged in a local "tmp" folder on a background thread and reports progress to
 * the UpdateDialog that created it. It reads tmp/update.xml, picks the file list for the current
 * OS, and copies each listed file from tmp into each of its destination directories. Progress bar
 * changes and dialog disposal are queued onto the Swing event thread through invokeLater, so this
 * thread never touches the components itself. On success it deletes tmp, launches the yellow
 * application for the platform and exits the JVM. If processing update.xml throws, it deletes tmp,
 * shows the error and closes the dialog.
 */
package com.solvefen;

import com.solvefen.i18n.Messages;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Thread Updater
 * 
 * @ClassName ThreadUpdater
 */
public class ThreadUpdater extends Thread {

	/**
	 * logger
	 */
	private static final Logger logger = Logger.getLogger(ThreadUpdater.class);

	/**
	 * Dialogue de l'updater
	 */
	private UpdateDialog dialog;

	/**
	 * This is a relative path, so it resolves against the process working directory and not
	 * against the code location logged below.
	 */
	private static final String tempFolder = "tmp";
	private String tempLocation = null;

	/**
	 * Constructeur
	 * 
	 * @param dialog
	 */
	public ThreadUpdater(UpdateDialog dialog) {
		this.dialog = dialog;
	}

	public void run() {

		try {
			// Waits a fixed 2.5 seconds before scanning. An interrupt is only logged, and the
			// update continues.
			Thread.sleep(2500);
		} catch (InterruptedException e1) {
			logger.error(e1);
		}

		// chercher dans le dossier tmp le fichier update
		tempLocation = tempFolder;

		logger.debug("-------- Current location -----------");
		logger.debug(this.getClass().getProtectionDomain().getCodeSource().getLocation());
		logger.debug("-------------------------------------");

		File temp = new File(tempLocation);

		logger.debug("-------- Temp looking location -----------");
		logger.debug(temp.getAbsolutePath());

		if (temp.exists()) {

			logger.debug("-------------------------------- Temp folder exists -----------------------------------");

			File updateXml = new File(tempLocation + System.getProperty("file.separator") + "update.xml");

			if (updateXml.exists()) {

				logger.debug("-------------------------------- Load Update Xml -----------------------------------");

				updateBarText(Messages.getString("update.load.information"));

				SAXBuilder sax = new SAXBuilder();

				try {

					Document document = sax.build(updateXml);

					Element root = document.getRootElement();

					// Stays null on an OS that none of the three checks recognises, which sends
					// control to the else branch that only closes the dialog.
					String plateforme = null;

					if (Utils.isWindows())
						plateforme = "windows";
					else if (Utils.isMacOsX())
						plateforme = "mac";
					else if (Utils.isLinux())
						plateforme = "linux";

					if (!StringUtils.isEmpty(plateforme)) {

						Element filesElement = root.getChild("files");
						// Expected layout: root > files > windows|mac|linux > file elements, each
						// with a name and one or more destination children, and root also holding
						// a core element.
						Element files = filesElement.getChild(plateforme);

						logger.debug("--------------------Filter files : " + plateforme + "-------------------------------");

						List liste = files.getChildren("file");

						// Counts destinations rather than files because the bar advances once per
						// destination. For example, two files with 3 and 1 destinations give a
						// maximum of 4.
						int total = 0;
						for (Object file : liste)
							total += ((Element) file).getChildren("destination").size();
						updateSize(0, total);

						for (Object file : liste) {

							Element eFile = (Element) file;

							Element name = eFile.getChild("name");

							logger.debug("--------------------Process File name : " + name.getTextTrim() + "-------------------------------");
							updateBarText(Messages.getString("update.copy.files") + " " + name.getTextTrim());

							List listeDestination = eFile.getChildren("destination");

							for (Object destination : listeDestination) {

								Element eDestination = (Element) destination;

								// traitement pour la core plus !

								String path = eDestination.getTextTrim();

								logger.debug("--------------------Destination File name : " + path + "-------------------------------");

								// Files marked version="plus" are skipped when core reads
								// "standard". The bar still advances for them, so it can reach its
								// maximum.
								if (eFile.getAttribute("version") != null) {
									logger.debug("-------------------- Test Version -------------------------------");
									String v = eFile.getAttribute("version").getValue();
									logger.debug("-------------------- Version actual : " + root.getChild("core").getValue().equals("standard") + " -------------------------------");
									if (v.equals("plus")) {
										// si la version est + et la version
										// installée standard, ne pas compléter
										if (root.getChild("core").getValue().equals("standard")) {
											increaserBar();
											continue;
										}
									}
								}

								File newFile = new File(tempLocation + System.getProperty("file.separator") + name.getTextTrim());
								// The destination text is prefixed directly to the file name, so
								// it needs a trailing separator: "lib/" and "a.jar" give
								// "lib/a.jar".
								File oldFile = new File(path + name.getTextTrim());

								// The old copy is removed only when the new one is present in tmp.
								if (oldFile.exists() && newFile.exists()) {
									logger.debug("--------------------Delete file  : " + oldFile.getAbsolutePath()
											+ "-------------------------------");
									oldFile.delete();
								}

								copyFile(newFile, oldFile);

								logger.debug("-------------------- Increase Bar -------------------------------");

								increaserBar();
							}
						}

						// Disposal is only queued here while this thread goes on to delete tmp and
						// launch the application.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								dialog.dispose();
							}
						});

						// suppression du dossier temp
						logger.debug("Clean temp directory");
						// Removes tmp recursively, so a later run finds no folder and reports it
						// as missing.
						FileUtils.deleteDirectory(temp);

						// tout s'est bien passé -> lancement de yellow
						if (Utils.isWindows())
							Desktop.getDesktop().open(new File("yellow.exe"));
						else if (Utils.isLinux()) {
							// Like tmp, the launch targets resolve against the working directory.
							Runtime.getRuntime().exec("." + System.getProperty("file.separator") + "yellow.sh");
						} else if (Utils.isMacOsX()) {
							Runtime.getRuntime().exec(new String[] { "open", "yellow.app" });
						}

						// Ends the whole process, modal dialog included, right after the launch
						// request.
						System.exit(0);
					} else {
						logger.debug("impossible to determine plateforme");
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								dialog.dispose();
							}
						});
					}
				} catch (Exception e) {
					logger.error(e);
					// tmp is deleted on failure as well, so the same staged files are not applied
					// again.
					try {
						FileUtils.deleteDirectory(temp);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// The dialog is the parent of the error message and is closed only after it.
					Utils.showMessages(e.getMessage(), Utils.MESSAGE_ERROR, dialog);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog.dispose();
						}
					});
				}
			} else {
				// With no update.xml, the bar shows a message and the dialog closes, leaving tmp
				// in place.
				updateBarText(Messages.getString("update.noupdate.file"));

				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dialog.dispose();
					}
				});
			}
		} else {
			logger.debug("-------------------------------- Temp folder doesn't exists -----------------------------------");
			Utils.showMessages("Temp folder doesn't exists", Utils.MESSAGE_ERROR, dialog);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					dialog.dispose();
				}
			});
		}
	}

	/**
	 * Copier un fichier dans un autre
	 * 
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	public static void copyFile(File in, File out) throws IOException {
		logger.debug("-------------------------------- Copy Files -----------------------------------");
		logger.debug("in : " + in.getAbsolutePath());
		logger.debug("out : " + out.getAbsolutePath());

		// Commons IO creates any missing parent directories of the destination and overwrites an
		// existing file.
		FileUtils.copyFile(in, out);
	}

	/**
	 * Mise à jour du texte informations
	 * 
	 * @param s
	 *            texte à afficher
	 */
	private void updateBarText(final String s) {
		// Each bar helper wraps its change in invokeLater, so calls from the worker thread are
		// applied in order on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.getBar().setString(s);
			}
		});
	}

	/**
	 * Mise à jour des valeurs min et max de la barre
	 * 
	 * @param min
	 *            valeur minimale
	 * @param max
	 *            valeur maximale
	 */
	private void updateSize(final int min, final int max) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dialog.getBar().setMinimum(min);
				dialog.getBar().setMaximum(max);
			}
		});
	}

	/**
	 * Incrémentation de la barre
	 */
	private void increaserBar() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Reads the value when the task runs, so queued increments accumulate one after
				// another.
				dialog.getBar().setValue(dialog.getBar().getValue() + 1);
			}
		});
	}

	/**
	 * Extracts every entry of a zip archive into the working directory, 2048 bytes at a time. Each
	 * target path comes from resolveEntry, and every entry is written as a file.
	 */
	public void unzipFile(File f) throws Exception {

		int BUFFER = 2048;
		BufferedOutputStream dest = null;

		FileInputStream fis = new FileInputStream(f);
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
		ZipEntry entry;

		try {
			while ((entry = zis.getNextEntry()) != null) {
				System.out.println("Extracting: " + entry);
				int count;
				byte data[] = new byte[BUFFER];

				// write the files to the disk
				FileOutputStream fos = new FileOutputStream(resolveEntry(entry.getName()));
				dest = new BufferedOutputStream(fos, BUFFER);
				try {
					// A return of -1 marks the end of the current entry, not of the archive.
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
				} finally {
					// Only the entry's output stream is closed here, so zis stays open for the
					// next getNextEntry.
					dest.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	/**
	 * Résolution d'une entrée d'archive dans le dossier courant
	 * 
	 * @param name
	 *            nom de l'entrée
	 * @return fichier de destination
	 * @throws IOException
	 */
	private static File resolveEntry(String name) throws IOException {
		// Both paths are made canonical so that ".." parts and links are resolved before
		// comparing. For example, "../x" lands outside base and is rejected.
		File base = new File(".").getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator keeps a sibling such as "/app2" from matching base "/app".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.getPath().startsWith(basePath)) {
			throw new IOException("Invalid zip entry: " + name);
		}
		return target;
	}
}
