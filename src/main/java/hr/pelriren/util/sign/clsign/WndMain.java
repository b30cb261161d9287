/*
 * Builds a small fixed-size status window and starts the application with it. main constructs the
 * frame, stores it in a static field and hands it, together with the command-line arguments, to
 * AppMain.main. The label, panel and frame reference are all static, so setLblStatusText can
 * update the one label from anywhere once the constructor has run. The icon is loaded only when
 * the window is first opened, and it is applied through the static frame reference rather than
 * through this.
 */
package hr.pelriren.util.sign.clsign;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class WndMain extends JFrame {

	private static JPanel contentPane;
	private static JLabel lblStatus = null;
	private static WndMain frame = null;
	/**
	 * Launch the application.
	 */	
	public static void main(String[] args) {
		// A construction failure is only printed, so frame stays null and AppMain.main is still
		// called, with null as the frame.
		try {
			frame = new WndMain();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppMain.main(args, frame);
	}
	
	/**
	 * Before the first constructor call lblStatus is null and this throws NullPointerException;
	 * each new WndMain replaces the label this method targets.
	 */
	public static void setLblStatusText(String text){
		lblStatus.setText(text);
	}

	/**
	 * Create the frame.
	 */
	public WndMain() {
		// Runs when the window is first opened; a missing resource leaves the default icon in
		// place instead of failing.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Getting image resource
				URL iconURL = getClass().getResource("/hr/pelriren/util/clsign/icons/hzzo_logo_cp-45_48.png");

				if (iconURL != null) {
					// Getting image by resource
					ImageIcon icon = new ImageIcon(iconURL);
					// Setting window icon
					WndMain.frame.setIconImage(icon.getImage());
				}
			}
		});
		setAlwaysOnTop(true);
		setResizable(false);
		setForeground(UIManager.getColor("windowText"));
		setBackground(UIManager.getColor("window"));
		// Closing the window ends the whole JVM, not just this frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("HZZO - Pomoćni program za rad s certifikatima");
		// Fixed 410 by 80 pixel window at screen position 100,100; resizing is disabled above.
		setBounds(100, 100, 410, 80);
		contentPane = new JPanel();
		contentPane.setForeground(UIManager.getColor("Panel.foreground"));
		contentPane.setBackground(UIManager.getColor("Panel.background"));
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		
		
		// Initial status text, which is later replaced through setLblStatusText.
		lblStatus = new JLabel("Dohvat certifikata...");
		lblStatus.setBackground(UIManager.getColor("Label.background"));
		lblStatus.setForeground(UIManager.getColor("Label.foreground"));
		GroupLayout gl_contentPane = new GroupLayout(contentPane);
		// The label is fixed at 384 pixels wide, and the trailing container gap absorbs any extra
		// width.
		gl_contentPane.setHorizontalGroup(
			gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addComponent(lblStatus, GroupLayout.PREFERRED_SIZE, 384, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// The label is fixed at 28 pixels high, followed by a gap with a preferred size of 21
		// pixels that can grow.
		gl_contentPane.setVerticalGroup(
			gl_contentPane.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(gl_contentPane.createSequentialGroup()
					.addComponent(lblStatus, GroupLayout.PREFERRED_SIZE, 28, GroupLayout.PREFERRED_SIZE)
					.addContainerGap(21, Short.MAX_VALUE))
		);
		contentPane.setLayout(gl_contentPane);
		contentPane.repaint();
	}
}
