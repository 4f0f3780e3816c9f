/*
 * Builds and shows an About window with an icon, the given version, the build date read from the
 * jar manifest, and an OK button that hides and disposes the window. initialize must run before
 * setPixelmanVersion, because initialize creates the version label that setPixelmanVersion
 * updates.
 */
package cz.renvelin.pixelman.jmpxloader;

import cz.renvelin.pixelman.shared.dialogs.JFrameWithIcon;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class AboutFrame extends JFrameWithIcon{
	public static final String PIXELMAN_ICON = "/resources/icon_small.png";
	private static final String PIXELMAN_VERSION = "Pixelman version";
	private static String mLicence;
	private JLabel jLblVersion;
	
	public void initialize(String version)
	{		
		setTitle("About");
		
		URL myurl = getClass().getResource(PIXELMAN_ICON);
		Toolkit tk = getToolkit();
		
		// Layout
		setLayout(new MigLayout("", "r [] 20 [grow, fill] 10 [] r", "r []  0 [] 0 [] r"));
		
		
		JPanel textPanel = new JPanel(new MigLayout("", "0 [] 0", " r [] r [] r [] r"));
		JPanel iconPanel = new JPanel();
		
		// Any failure while loading the icon leaves iconPanel empty, and the rest of the window is
		// still built.
		try
		{	
			Image img = tk.getImage(myurl);
			ImageIcon icon = new ImageIcon(img);
			iconPanel.add(new JLabel(icon));
		}catch(Exception ex) {}
		add(iconPanel,"");
		
	
	
		
		add(textPanel,"");
		textPanel.add(jLblVersion = new JLabel("Pixelman version " + version), "wrap");
		textPanel.add(new JLabel("Build date: " +  readBuildDate()), "wrap");
		textPanel.add(new JLabel("Copyright (C) 2005-2013 IEAP CTU"), "wrap");
		
		JButton btnOK = new JButton("OK");
		btnOK.addActionListener(new ActionListener() {
			  public void actionPerformed(ActionEvent e) {
				  setVisible(false);
				  dispose();
			  }
		});
		add(btnOK, "w 80::");
		
		pack();
		// The fixed 410 x 130 size replaces the size that pack computed.
		setSize(410, 130);
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	public void setPixelmanVersion(String version) {
		jLblVersion.setText("Pixelman version " + version);
	}
	
	public static void setLicence(String licence)	{mLicence = licence;}
	
	private String readBuildDate()
	{
		String version = "Unknown";
		
		try
        {
            // For a code source at file:/x/pixelman.jar this builds
            // jar:file:/x/pixelman.jar!/META-INF/MANIFEST.MF; when the classes are not in a jar,
            // opening that URL fails and the result stays Unknown.
            String classContainer = Main.class.getProtectionDomain().getCodeSource().getLocation().toString();
            URL manifestUrl = new URL("jar:" + classContainer + "!/META-INF/MANIFEST.MF");
            Manifest manifest = new Manifest(manifestUrl.openStream());
            Attributes attr = manifest.getMainAttributes();
            
            version = attr.getValue("Built-Date");
        }
        catch (Exception ex)
        {
        }
		
		// getValue returns null when the manifest has no Built-Date attribute.
		if(version == null)
			return "Unknown";
			
		return version;
	}
}
