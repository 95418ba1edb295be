package com.solvefen;

import com.solvefen.i18n.Messages;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Dialogue pour l'updater
 * 
 * @ClassName UpdateDialog
 */
public class UpdateDialog extends JDialog {

	/**
	 * Label affichant les infos
	 */
	private JLabel state;

	/**
	 * Barre de progression
	 */
	private JProgressBar bar;

	/**
	 * thread updater
	 */
	private ThreadUpdater processUpdate;

	private static final long serialVersionUID = 1L;

	/**
	 * Constructeur
	 */
	public UpdateDialog() {

		setSize(400, 120);
		setResizable(false);
		setTitle(Messages.getString("update.frame.title"));
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/com/solvefen/images/frames-icon.png")));
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());

		// Appel du thread pour l'updater
		processUpdate = new ThreadUpdater(this);

		initComponents();

		setLocationRelativeTo(getParent());

		processUpdate.start();

		setModal(true);
		setVisible(true);
	}

	/**
	 * Initialisation des composants
	 */
	private void initComponents() {
		getContentPane().add(getLabel(), BorderLayout.NORTH);
		getContentPane().add(getProgress(), BorderLayout.CENTER);
	}

	/**
	 * Panel contenant le barre de progression
	 * 
	 * @return contenu
	 */
	private Component getProgress() {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));

		bar = new JProgressBar();
		bar.setPreferredSize(new Dimension(350, 25));
		bar.setStringPainted(true);

		p.add(bar);

		return p;
	}

	/**
	 * Panel contenant le label avec les informations
	 * 
	 * @return contenu
	 */
	private Component getLabel() {
		JPanel p = new JPanel(new FlowLayout(FlowLayout.CENTER));
		state = new JLabel();
		p.add(state);

		return p;
	}

	public JProgressBar getBar() {
		return bar;
	}

	public static void main(String[] args) {
		new UpdateDialog();
	}
}
