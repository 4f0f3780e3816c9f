/*
 * Shows an undecorated window with the splash image as background and white labels for licence,
 * version and a status line. It implements StatusInterface so the plugin loader can report
 * progress on it. The constructor only builds the labels; showSplashScreen lays them out, sizes
 * the window to the image and shows it centred.
 */
package cz.renvelin.pixelman.jmpxloader;

import cz.renvelin.pixelman.shared.SharedFuncs;
import cz.renvelin.pixelman.shared.logging.FileLogger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class SplashScreen extends JFrame implements StatusInterface {

	public static final String PIXELMAN_SPLASH = "/resources/splash.png";
	private JLabel mStatusLabel;
	private JLabel mVersionLabel;
	private JLabel mRegisteredLabel;
	private JLabel mVersion;
	private JLabel mRegistered;

	public SplashScreen() {
		mStatusLabel = new JLabel("Initializing...");
		mVersionLabel = new JLabel("Version");
		mRegisteredLabel = new JLabel("Licence:");
		mVersion = new JLabel("");
		mRegistered = new JLabel("");
	}

	public void showSplashScreen() {
		SharedFuncs.setFrameIconImage(this);
		setTitle("Pixelman");
		setUndecorated(true);
		// Two columns pushed apart, the right one right-aligned; the status row is pushed to the
		// bottom and spans both.
		ImagePanel panel = new ImagePanel(new MigLayout("", "4 [] push [align right] 4",
			"2 [] 0 [] push [align bottom] 2"));
		// Non-opaque, so super.paint doesn't fill a background over the image drawn in paint.
		panel.setOpaque(false);
		mStatusLabel.setForeground(Color.white);
		mVersionLabel.setForeground(Color.white);
		mRegisteredLabel.setForeground(Color.white);
		mVersion.setForeground(Color.white);
		mRegistered.setForeground(Color.white);
		panel.add(mRegisteredLabel, "");
		panel.add(mVersionLabel, "wrap");
		panel.add(mRegistered, "");
		panel.add(mVersion, "wrap");
		panel.add(mStatusLabel, "span 2");
		add(panel);
		pack();
		// null centres the window on the screen.
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public void status(String text) {
		mStatusLabel.setText(text);
	}

	public void setLicence(String licence) {
		mRegistered.setText(licence);
	}

	public void setVersion(String version) {
		mVersion.setText(version);
	}

	class ImagePanel extends JPanel {
		private Image mImage;
		private ImageIcon mIcon;

		/**
		 * The image comes from the class path; a read failure is only logged.
		 */
		public ImagePanel(LayoutManager layout) {
			super(layout);
			try {
				mImage = ImageIO.read(SharedFuncs.class.getResourceAsStream(PIXELMAN_SPLASH));
				mIcon = new ImageIcon(mImage);
			} catch (IOException ex) {
				FileLogger.logException(ex);

			}
		}

		@Override
		public void paint(Graphics g) {
			// The image goes first, then super.paint draws the labels on top.
			g.drawImage(mImage, 0, 0, null);
			super.paint(g);
		}

		@Override
		public Dimension getPreferredSize() {
			// The preferred size equals the image's size, so pack fits the window to it.
			return new Dimension(mIcon.getIconWidth(), mIcon.getIconHeight());
		}

	};

}
