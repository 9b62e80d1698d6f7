/*
 * Lets the user edit a device's configuration bytes in a modal dialog and, when OK is pressed,
 * hands them back to the bootloader. The constructor copies each byte in the range
 * loConfigMem..hiConfigMem into config. It then builds eight panels, most of whose widgets exist
 * only when the device's config-bit descriptor reports the matching bit, and has each panel's
 * selectConfig set its widgets from the bootloader's stored bytes. The widget fields of the outer
 * class are the state shared by the panels and setConfiguration, which every item change calls to
 * rewrite the widget-controlled bits of config in place. actionPerformed copies config back only
 * for the OK command and then hides and disposes the dialog in every case.
 */
import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Configuration attributes dialog
public class ConfigDialog extends JDialog implements ActionListener {
	static final long serialVersionUID = 0L;
	/**
	 * Dialog size in pixels, used by setSize and again to centre the window on the screen.
	 */
	private final int WIDTH = 750;
	private final int HEIGHT = 550;
	/**
	 * Offsets of each configuration byte from device.loConfigMem. They index config directly and
	 * are added to loConfigMem when reading through bootloader.getConfig. Each L/H pair is
	 * consecutive, so CONFIGnL is 2(n-1) and CONFIGnH is 2(n-1)+1. For example, CONFIG4L is 6, so
	 * its byte comes from loConfigMem + 6. setConfiguration writes up to index 13 (CONFIG7H), so
	 * the configured address range must span at least fourteen bytes.
	 */
	private static final int CONFIG1L = 0;
	private static final int CONFIG1H = 1;
	private static final int CONFIG2L = 2;
	private static final int CONFIG2H = 3;
	private static final int CONFIG3L = 4;
	private static final int CONFIG3H = 5;
	private static final int CONFIG4L = 6;
	private static final int CONFIG4H = 7;
	private static final int CONFIG5L = 8;
	private static final int CONFIG5H = 9;
	private static final int CONFIG6L = 10;
	private static final int CONFIG6H = 11;
	private static final int CONFIG7L = 12;
	private static final int CONFIG7H = 13;

	// CONFIG1
	// CONFIG1H
	private JCheckBox usbpllCheckBox;
	/**
	 * Created by initCpudivChoice, which rebuilds its item list whenever FOSC changes. Its
	 * selected index is the two-bit field in bits 3-4 of CONFIG1L.
	 */
	private Choice cpudivChoice;
	/**
	 * Eight entries; the selected index 0..7 is written unshifted into bits 0-2 of CONFIG1L.
	 */
	private Choice plldivChoice;
	/**
	 * IESO, FCMEN and OSCSEN map to bits 7, 6 and 5 of CONFIG1H; each is null when the descriptor
	 * lacks the bit.
	 */
	private JCheckBox iesoCheckBox;
	private JCheckBox fcmenCheckBox;
	private JCheckBox oscsenCheckBox;
	/**
	 * Its selected index is the raw FOSC field in the low three or four bits of CONFIG1H,
	 * depending on whether the device reports FOSC20 or FOSC30. It is null when the device reports
	 * neither.
	 */
	private Choice foscChoice;

	// CONFIG2
	private JCheckBox vregenCheckBox;
	/**
	 * Always created with four entries. The index goes to bits 3-4 of CONFIG2L on BOREN10 devices
	 * and to bits 2-3 on all others.
	 */
	private Choice borvChoice;
	private JCheckBox bodenCheckBox;
	/**
	 * Only present on BOREN10 devices. Its index fills bits 1-2 of CONFIG2L, which includes the
	 * bit the BODEN box also writes.
	 */
	private Choice borenChoice;
	private JCheckBox pwrtenCheckBox;
	private JCheckBox winenCheckBox;
	/**
	 * Eight entries, or sixteen when the device reports WDTPS30. The index is written starting at
	 * bit 1 of CONFIG2H.
	 */
	private Choice wdtpChoice;
	/**
	 * Always created; it drives bit 0 of CONFIG2H.
	 */
	private JCheckBox wdtenCheckBox;

	// CONFIG3
	// CONFIG3L
	private JCheckBox waitCheckBox;
	private JCheckBox bwCheckBox;
	/**
	 * Four address-bus widths encoded in bits 4-5 of CONFIG3L.
	 */
	private Choice abwChoice;
	/**
	 * GPTREN and the inverted T1OSCMX box below both drive bit 5 of CONFIG3L.
	 */
	private JCheckBox gptrenCheckBox;
	private JCheckBox nott1oscmxCheckBox;
	/**
	 * HPOL, LPOL and PWMPIN drive bits 4, 3 and 2 of CONFIG3L.
	 */
	private JCheckBox hpolCheckBox;
	private JCheckBox lpolCheckBox;
	private JCheckBox pwmpinCheckBox;
	/**
	 * Processor-mode choice; its index 0..3 lands in the low bits of CONFIG3L.
	 */
	private Choice pmChoice;
	// CONFIG3H
	private JCheckBox mclreCheckBox;
	/**
	 * CONFIG3H bit 4. The CONFIG3H boxes below share bits: SSPMX and LPT1OSC use bit 2; PBADEN,
	 * T1OSCMX and ECCPMX use bit 1; FLTAMX and CCP2MX use bit 0.
	 */
	private JCheckBox exclkmxCheckBox;
	private JCheckBox pwm4mxCheckBox;
	private JCheckBox sspmxCheckBox;
	private JCheckBox lpt1oscCheckBox;
	private JCheckBox eccpmxCheckBox;
	private JCheckBox t1oscmxCheckBox;
	private JCheckBox pbadenCheckBox;
	private JCheckBox fltamxCheckBox;
	private JCheckBox ccp2mxCheckBox;

	// CONFIG 4
	// CONFIG4L
	private JCheckBox debugCheckBox;
	/**
	 * XINST is bit 6 of CONFIG4L, and DEBUG, created on every device, is bit 7.
	 */
	private JCheckBox xinstCheckBox;
	/**
	 * Boot block size, a two-bit field in bits 4-5 of CONFIG4L.
	 */
	private Choice bbsizChoice;
	/**
	 * Bit 5 of CONFIG4L, the same position as the upper BBSIZ bit.
	 */
	private JCheckBox icprtCheckBox;
	/**
	 * LVP (bit 2) and STVREN (bit 0) are created on every device.
	 */
	private JCheckBox lvpCheckBox;
	private JCheckBox stvrenCheckBox;

	// CONFIG5
	// CONFIG5L
	private JCheckBox cpCheckBox;
	/**
	 * CP0..CP7 map to bits 0..7 of CONFIG5L. The single CP box also drives bit 0.
	 */
	private JCheckBox cp0CheckBox;
	private JCheckBox cp1CheckBox;
	private JCheckBox cp2CheckBox;
	private JCheckBox cp3CheckBox;
	private JCheckBox cp4CheckBox;
	private JCheckBox cp5CheckBox;
	private JCheckBox cp6CheckBox;
	private JCheckBox cp7CheckBox;
	// CONFIG5H
	private JCheckBox cpbCheckBox;
	/**
	 * Bit 7 of CONFIG5H; CPB is bit 6.
	 */
	private JCheckBox cpdCheckBox;

	// CONFIG6
	// CONFIG6L
	private JCheckBox wrt0CheckBox;
	/**
	 * WRT0..WRT7 map to bits 0..7 of CONFIG6L.
	 */
	private JCheckBox wrt1CheckBox;
	private JCheckBox wrt2CheckBox;
	private JCheckBox wrt3CheckBox;
	private JCheckBox wrt4CheckBox;
	private JCheckBox wrt5CheckBox;
	private JCheckBox wrt6CheckBox;
	private JCheckBox wrt7CheckBox;
	// CONFIG6H
	private JCheckBox wrtcCheckBox;
	/**
	 * In CONFIG6H, WRTB is bit 6, WRTD bit 7 and WRTC bit 5.
	 */
	private JCheckBox wrtbCheckBox;
	private JCheckBox wrtdCheckBox;

	// CONFIG7
	// CONFIG7L
	private JCheckBox ebtrCheckBox;  // EBTR0
	/**
	 * Shares bit 0 of CONFIG7L with the EBTR box above; EBTR1..EBTR7 follow as bits 1..7.
	 */
	private JCheckBox ebtr0CheckBox;  // EBTR0
	private JCheckBox ebtr1CheckBox;
	private JCheckBox ebtr2CheckBox;
	private JCheckBox ebtr3CheckBox;
	private JCheckBox ebtr4CheckBox;
	private JCheckBox ebtr5CheckBox;
	private JCheckBox ebtr6CheckBox;
	private JCheckBox ebtr7CheckBox;
	// CONFIG7H
	private JCheckBox ebtrbCheckBox;

	/**
	 * Parent window. It supplies the device and the stored configuration bytes through getConfig,
	 * and receives the edited bytes through loadConfig on OK.
	 */
	private Bootloader bootloader;
	/**
	 * Read once in the constructor. Every panel constructor consults its config-bit descriptor and
	 * name to decide which widgets to build.
	 */
	private PicDevice device;
	/**
	 * config[i] holds the byte at address loConfigMem + i.
	 */
	private byte[] config; // New config to be output

	/**
	 * The dialog is modal and setVisible(true) is the last step, so this constructor returns only
	 * after the dialog is hidden. By then actionPerformed has already written config back if OK
	 * was chosen.
	 */
	public ConfigDialog(Bootloader parent, SerialConnection connection) {
		// true makes the dialog modal over the bootloader window.
		super(parent, true);

		Container contentPane = getContentPane();

		JPanel configPanel = new JPanel();
		// The grid always has eight rows. When some panels are left out below, the remaining ones
		// keep one row each and the spare rows stay empty.
		configPanel.setLayout(new GridLayout(8, 1));
		bootloader = parent;

		device = bootloader.getDevice();
		// Sized to the inclusive address range; for example, lo 100 and hi 113 give fourteen
		// bytes.
		config = new byte[device.hiConfigMem - device.loConfigMem + 1];
		// Address loConfigMem lands in config[0], so address i is stored at i - loConfigMem.
		for (int i = device.loConfigMem; i <= device.hiConfigMem; ++i) {
			// This must finish before the panels are created. Config1Panel reads config[CONFIG1H] to
			// choose the CPUDIV options while FOSC has no widget yet.
			config[i - device.loConfigMem] = bootloader.getConfig(i);
		}

		// All eight panels are built before any selectConfig runs. A check box whose state changes
		// fires an item event, which runs setConfiguration, and that method reads widgets from
		// every panel. The constructors only create widgets, so boxes start unchecked and each
		// Choice starts at its first entry.
		Config1Panel config1Panel = new Config1Panel();
		Config2Panel config2Panel = new Config2Panel();
		Config3LPanel config3LPanel = new Config3LPanel();
		Config3HPanel config3HPanel = new Config3HPanel();
		Config4LPanel config4LPanel = new Config4LPanel();
		Config5Panel config5Panel = new Config5Panel();
		Config6Panel config6Panel = new Config6Panel();
		Config7Panel config7Panel = new Config7Panel();

		// selectConfig reads from the bootloader, not from config, so the widgets start at the
		// stored device values. Choice.select fires no item event, so setConfiguration runs once
		// after the last selectConfig and config holds what the widgets show. Each field's bit
		// width matches its list length (two bits for four entries, three for eight, four for
		// sixteen), so no select gets an index out of range.
		config1Panel.selectConfig();
		config2Panel.selectConfig();
		config3LPanel.selectConfig();
		config3HPanel.selectConfig();
		config4LPanel.selectConfig();
		config5Panel.selectConfig();
		config6Panel.selectConfig();
		config7Panel.selectConfig();
		// Check-box changes in the selectConfig calls above already ran setConfiguration while
		// later panels still showed their defaults. This final call rebuilds config once every
		// widget holds its stored value.
		setConfiguration();

		// Create all the panels for the various config bytes, but only add them if the device
		// supports them
		configPanel.add(config1Panel);
		configPanel.add(config2Panel);
		// A panel left out here has still been built and selected, so any widgets it holds keep
		// feeding setConfiguration even though they are not on screen.
		if (device.getConfigBits().isWait()
				|| device.getConfigBits().isBw()
				|| device.getConfigBits().isNott1oscmx()
				|| device.getConfigBits().isHpol()
				|| device.getConfigBits().isLpol()
				|| device.getConfigBits().isPwmpin()
				|| device.getConfigBits().isPm())
			configPanel.add(config3LPanel);
		// The CONFIG3H panel is shown when any of its ten bits exists on the device.
		if (device.getConfigBits().isMclre()
				|| device.getConfigBits().isExclkmx()
				|| device.getConfigBits().isPwm4mx()
				|| device.getConfigBits().isSspmx()
				|| device.getConfigBits().isLpt1osc()
				|| device.getConfigBits().isPbaden()
				|| device.getConfigBits().isT1oscmx()
				|| device.getConfigBits().isEccpmx()
				|| device.getConfigBits().isFltamx()
				|| device.getConfigBits().isCcp2mx())
			configPanel.add(config3HPanel);
		// CONFIG4L, CONFIG5 and CONFIG7 panels are added on every device, even when they contain
		// no widgets.
		configPanel.add(config4LPanel);
		configPanel.add(config5Panel);
		// The CONFIG6 panel is shown when the device has WRT0 or WRTB.
		if (device.getConfigBits().isWrt0() || device.getConfigBits().isWrtb())
			configPanel.add(config6Panel);
		configPanel.add(config7Panel);

		contentPane.add(configPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		// A JButton's action command defaults to its text, so actionPerformed tells OK from Cancel
		// by comparing with the same resource string.
		JButton okButton = new JButton(
				BootloaderResourceBundle.getString("OK_TEXT"));
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		JButton cancelButton = new JButton(
				BootloaderResourceBundle.getString("CANCEL_TEXT"));
		// Cancel uses the same listener; any command other than OK_TEXT closes the dialog without
		// writing.
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		setSize(WIDTH, HEIGHT);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the dialog on the screen. On a 1920x1080 screen, x = 960 - 375 = 585 and y = 540
		// - 275 = 265.
		setLocation(screenSize.width / 2 - WIDTH / 2, screenSize.height / 2
				- HEIGHT / 2);
		setTitle(BootloaderResourceBundle.getString("EDIT_CONFIGURATION_TEXT"));
		// Blocks here until actionPerformed hides the modal dialog.
		setVisible(true);
	}

	/**
	 * Rebuilds every widget-controlled bit in config from the current widget state. Bits with no
	 * widget keep the value read from the bootloader. A null check box writes 0 to its bit, unless
	 * another widget earlier in this method writes that bit too, and a checked one writes 1, even
	 * when its label starts with "!". This runs after every item change in any panel.
	 */
	private void setConfiguration() {

		// Each single-bit flag ORs its bit in when checked and ANDs with the complement otherwise.
		// For example, 0xdf is 1101 1111 and clears only bit 5. Compound assignment narrows the
		// int result back to byte, so masks above 0x7f need no cast.
		if (usbpllCheckBox != null && usbpllCheckBox.isSelected())
			config[CONFIG1L] |= 0x20;
		else
			config[CONFIG1L] &= 0xdf;

		// Two-bit field: 0xe7 clears bits 3-4, then the index shifts up by three, so index 2
		// writes 0x10. The descriptor test matches the one that created cpudivChoice, so the
		// choice exists here.
		if (device.getConfigBits().isCpudiv()) {
			config[CONFIG1L] &= 0xe7;
			config[CONFIG1L] |= (cpudivChoice.getSelectedIndex() << 3);
		}
		// 0xf8 clears bits 0-2, and the index goes in unshifted; index 5 (divide by 6) writes 101.
		if (device.getConfigBits().isPlldiv()) {
			config[CONFIG1L] &= 0xf8;
			config[CONFIG1L] |= plldivChoice.getSelectedIndex(); // 0xXXXX X111
		}

		// IESO, FCMEN and OSCSEN set bits 7, 6 and 5 of CONFIG1H.
		if (iesoCheckBox != null && iesoCheckBox.isSelected())
			config[CONFIG1H] |= 0x80;
		else
			config[CONFIG1H] &= 0x7f;

		if (fcmenCheckBox != null && fcmenCheckBox.isSelected())
			config[CONFIG1H] |= 0x40;
		else
			config[CONFIG1H] &= 0xbf;

		if (oscsenCheckBox != null && oscsenCheckBox.isSelected())
			config[CONFIG1H] |= 0x20;
		else
			config[CONFIG1H] &= 0xdf;

		// The FOSC width follows the descriptor: four bits for FOSC30, otherwise three. The index
		// is written unshifted.
		if (device.getConfigBits().isFosc20() || device.getConfigBits().isFosc30()) {
			int mask;

			if (device.getConfigBits().isFosc30())
				mask = 0x0f;
			else
				mask = 0x07;
			// ~mask is a negative int, and & 0xff keeps only the low byte. With the three-bit mask
			// this gives 0xf8, clearing bits 0-2 before, for example, index 6 sets 110.
			config[CONFIG1H] &= ~mask & 0xff;
			config[CONFIG1H] |= foscChoice.getSelectedIndex();
		}

		// VREGEN is bit 5 of CONFIG2L.
		if (vregenCheckBox != null && vregenCheckBox.isSelected())
			config[CONFIG2L] |= 0x20;
		else
			config[CONFIG2L] &= 0xdf;

		// BOREN10 devices keep BORV in bits 3-4, cleared by 0xe7; others keep it in bits 2-3,
		// cleared by 0xf3. Index 3 becomes 0x18 in the first case and 0x0c in the second.
		if (device.getConfigBits().isBoren10()) {
			config[CONFIG2L] &= 0xe7;
			config[CONFIG2L] |= (borvChoice.getSelectedIndex() << 3);
		} else {
			config[CONFIG2L] &= 0xf3;
			config[CONFIG2L] |= (borvChoice.getSelectedIndex() << 2); // 0xXXXX
																			// 00XX
		}

		// BODEN is bit 1 of CONFIG2L.
		if (bodenCheckBox != null && bodenCheckBox.isSelected())
			config[CONFIG2L] |= 0x02;
		else
			config[CONFIG2L] &= 0xfd;

		// 0xf9 clears bits 1-2 for the BOREN field. It is written after the BODEN box, so on a
		// device with both, the choice's index decides bit 1.
		if (borenChoice != null) {
			config[CONFIG2L] &= 0xf9;
			config[CONFIG2L] |= (borenChoice.getSelectedIndex() << 1);
		}

		// PWRTEN is bit 0 of CONFIG2L; the box exists on every device.
		if (pwrtenCheckBox != null && pwrtenCheckBox.isSelected())
			config[CONFIG2L] |= 0x01;
		else
			config[CONFIG2L] &= 0xfe;

		// WINEN is bit 5 of CONFIG2H.
		if (winenCheckBox != null && winenCheckBox.isSelected())
			config[CONFIG2H] |= 0x20;
		else
			config[CONFIG2H] &= 0xdf;

		// With WDTPS30, 0xe1 clears the four bits 1-4; otherwise 0xf1 clears the three bits 1-3.
		// Index 9 (1:512) shifted left by one writes 0x12.
		if (wdtpChoice != null) {
			if (device.getConfigBits().isWdtps30())
				config[CONFIG2H] &= 0xe1;
			else
				config[CONFIG2H] &= 0xf1;
			config[CONFIG2H] |= (wdtpChoice.getSelectedIndex() << 1);
		}

		// WDTEN is bit 0 of CONFIG2H.
		if (wdtenCheckBox != null && wdtenCheckBox.isSelected())
			config[CONFIG2H] |= 0x01;
		else
			config[CONFIG2H] &= 0xfe;

		// WAIT and BW are bits 7 and 6 of CONFIG3L.
		if (waitCheckBox != null && waitCheckBox.isSelected())
			config[CONFIG3L] |= 0x80;
		else
			config[CONFIG3L] &= 0x7f;

		if (bwCheckBox != null && bwCheckBox.isSelected())
			config[CONFIG3L] |= 0x40;
		else
			config[CONFIG3L] &= 0xbf;

		// 0xcf clears bits 4-5 for ABW; index 3 writes 0x30.
		if (abwChoice != null) {
			config[CONFIG3L] &= 0xcf;
			config[CONFIG3L] |= (abwChoice.getSelectedIndex() << 4);
		}

		// This box and the one below only clear bit 5 when they exist, so on a device without
		// either, bit 5 keeps what ABW or the stored byte left. Both are written after ABW, so
		// whichever exists last decides bit 5.
		if (gptrenCheckBox != null && gptrenCheckBox.isSelected())
			config[CONFIG3L] |= 0x20;
		else if (gptrenCheckBox != null)
			config[CONFIG3L] &= 0xdf;

		if (nott1oscmxCheckBox != null && nott1oscmxCheckBox.isSelected())
			config[CONFIG3L] |= 0x20;
		else if (nott1oscmxCheckBox != null)
			config[CONFIG3L] &= 0xdf;

		// Like the two above, HPOL only clears bit 4 when present, which leaves ABW's lower bit in
		// place on devices without it.
		if (hpolCheckBox != null && hpolCheckBox.isSelected())
			config[CONFIG3L] |= 0x10;
		else if (hpolCheckBox != null)
			config[CONFIG3L] &= 0xef;

		// LPOL is bit 3 and PWMPIN bit 2; both clear their bit even when the box is absent.
		if (lpolCheckBox != null && lpolCheckBox.isSelected())
			config[CONFIG3L] |= 0x08;
		else
			config[CONFIG3L] &= 0xf7;

		if (pwmpinCheckBox != null && pwmpinCheckBox.isSelected())
			config[CONFIG3L] |= 0x04;
		else
			config[CONFIG3L] &= 0xfb;

		// 0xf8 clears bits 0-2 before the PM index 0..3 is ORed in; index 2 writes ...010.
		if (pmChoice != null) {
			config[CONFIG3L] &= 0xf8;
			config[CONFIG3L] |= pmChoice.getSelectedIndex();
		}

		// MCLRE bit 7, EXCLKMX bit 4, PWM4MX bit 3 of CONFIG3H.
		if (mclreCheckBox != null && mclreCheckBox.isSelected())
			config[CONFIG3H] |= 0x80;
		else
			config[CONFIG3H] &= 0x7f;

		if (exclkmxCheckBox != null && exclkmxCheckBox.isSelected())
			config[CONFIG3H] |= 0x10;
		else
			config[CONFIG3H] &= 0xef;

		if (pwm4mxCheckBox != null && pwm4mxCheckBox.isSelected())
			config[CONFIG3H] |= 0x08;
		else
			config[CONFIG3H] &= 0xf7;

		// SSPMX clears bit 2 when absent. LPT1OSC, written next, decides the bit whenever it
		// exists.
		if (sspmxCheckBox != null && sspmxCheckBox.isSelected())
			config[CONFIG3H] |= 0x04;
		else
			config[CONFIG3H] &= 0xfb;

		if (lpt1oscCheckBox != null && lpt1oscCheckBox.isSelected())
			config[CONFIG3H] |= 0x04;
		else if (lpt1oscCheckBox != null)
			config[CONFIG3H] &= 0xfb;

		// Bit 1 is written three times. PBADEN clears it when absent, then T1OSCMX and ECCPMX
		// override it only if they exist. The last present box in that order decides the bit, and
		// with none present it is 0.
		if (pbadenCheckBox != null && pbadenCheckBox.isSelected())
			config[CONFIG3H] |= 0x02;
		else
			config[CONFIG3H] &= 0xfd;

		if (t1oscmxCheckBox != null && t1oscmxCheckBox.isSelected())
			config[CONFIG3H] |= 0x02;
		else if (t1oscmxCheckBox != null)
			config[CONFIG3H] &= 0xfd;

		if (eccpmxCheckBox != null && eccpmxCheckBox.isSelected())
			config[CONFIG3H] |= 0x02;
		else if (eccpmxCheckBox != null)
			config[CONFIG3H] &= 0xfd;

		// Bit 0 follows the same pattern: FLTAMX clears it when absent, and CCP2MX overrides it
		// when present.
		if (fltamxCheckBox != null && fltamxCheckBox.isSelected())
			config[CONFIG3H] |= 0x01;
		else
			config[CONFIG3H] &= 0xfe;

		if (ccp2mxCheckBox != null && ccp2mxCheckBox.isSelected())
			config[CONFIG3H] |= 0x01;
		else if (ccp2mxCheckBox != null)
			config[CONFIG3H] &= 0xfe;

		// No null test: Config4LPanel creates DEBUG, LVP and STVREN on every device.
		if (debugCheckBox.isSelected())
			config[CONFIG4L] |= 0x80;
		else
			config[CONFIG4L] &= 0x7f;

		// XINST is bit 6 of CONFIG4L.
		if (xinstCheckBox != null && xinstCheckBox.isSelected())
			config[CONFIG4L] |= 0x40;
		else
			config[CONFIG4L] &= 0xbf;

		// 0xcf clears bits 4-5 for BBSIZ; index 1 writes 0x10.
		if (device.getConfigBits().isBbsiz()) {
			config[CONFIG4L] &= 0xcf;
			config[CONFIG4L] |= (bbsizChoice.getSelectedIndex() << 4);
		}

		// Written after BBSIZ, so when ICPRT exists it decides bit 5, the upper BBSIZ bit;
		// otherwise BBSIZ's value stands.
		if (icprtCheckBox != null && icprtCheckBox.isSelected())
			config[CONFIG4L] |= 0x20;
		else if (icprtCheckBox != null)
			config[CONFIG4L] &= 0xdf;

		// LVP is bit 2 and STVREN bit 0 of CONFIG4L.
		if (lvpCheckBox.isSelected())
			config[CONFIG4L] |= 0x04;
		else
			config[CONFIG4L] &= 0xfb;

		if (stvrenCheckBox.isSelected())
			config[CONFIG4L] |= 0x01;
		else
			config[CONFIG4L] &= 0xfe;

		// CP and CP0 both control bit 0 of CONFIG5L. CP clears the bit when absent, then CP0
		// decides it if present.
		if (cpCheckBox != null && cpCheckBox.isSelected())
			config[CONFIG5L] |= 0x01;
		else
			config[CONFIG5L] &= 0xfe;

		if (cp0CheckBox != null && cp0CheckBox.isSelected())
			config[CONFIG5L] |= 0x01;
		else if (cp0CheckBox != null)
			config[CONFIG5L] &= 0xfe;

		// CP1 to CP7 use bit n for CPn, e.g. CP5 is 0x20. Each clears its bit when the box is
		// absent.
		if (cp1CheckBox != null && cp1CheckBox.isSelected())
			config[CONFIG5L] |= 0x02;
		else
			config[CONFIG5L] &= 0xfd;

		if (cp2CheckBox != null && cp2CheckBox.isSelected())
			config[CONFIG5L] |= 0x04;
		else
			config[CONFIG5L] &= 0xfb;

		if (cp3CheckBox != null && cp3CheckBox.isSelected())
			config[CONFIG5L] |= 0x08;
		else
			config[CONFIG5L] &= 0xf7;

		if (cp4CheckBox != null && cp4CheckBox.isSelected())
			config[CONFIG5L] |= 0x10;
		else
			config[CONFIG5L] &= 0xef;

		if (cp5CheckBox != null && cp5CheckBox.isSelected())
			config[CONFIG5L] |= 0x20;
		else
			config[CONFIG5L] &= 0xdf;

		if (cp6CheckBox != null && cp6CheckBox.isSelected())
			config[CONFIG5L] |= 0x40;
		else
			config[CONFIG5L] &= 0xbf;

		if (cp7CheckBox != null && cp7CheckBox.isSelected())
			config[CONFIG5L] |= 0x80;
		else
			config[CONFIG5L] &= 0x7f;

		// CPD is bit 7 and CPB bit 6 of CONFIG5H.
		if (cpdCheckBox != null && cpdCheckBox.isSelected())
			config[CONFIG5H] |= 0x80;
		else
			config[CONFIG5H] &= 0x7f;

		if (cpbCheckBox != null && cpbCheckBox.isSelected())
			config[CONFIG5H] |= 0x40;
		else
			config[CONFIG5H] &= 0xbf;

		// WRTn uses bit n of CONFIG6L; each clears its bit when the box is absent.
		if (wrt0CheckBox != null && wrt0CheckBox.isSelected())
			config[CONFIG6L] |= 0x01;
		else
			config[CONFIG6L] &= 0xfe;

		if (wrt1CheckBox != null && wrt1CheckBox.isSelected())
			config[CONFIG6L] |= 0x02;
		else
			config[CONFIG6L] &= 0xfd;

		if (wrt2CheckBox != null && wrt2CheckBox.isSelected())
			config[CONFIG6L] |= 0x04;
		else
			config[CONFIG6L] &= 0xfb;

		if (wrt3CheckBox != null && wrt3CheckBox.isSelected())
			config[CONFIG6L] |= 0x08;
		else
			config[CONFIG6L] &= 0xf7;

		if (wrt4CheckBox != null && wrt4CheckBox.isSelected())
			config[CONFIG6L] |= 0x10;
		else
			config[CONFIG6L] &= 0xef;

		if (wrt5CheckBox != null && wrt5CheckBox.isSelected())
			config[CONFIG6L] |= 0x20;
		else
			config[CONFIG6L] &= 0xdf;

		if (wrt6CheckBox != null && wrt6CheckBox.isSelected())
			config[CONFIG6L] |= 0x40;
		else
			config[CONFIG6L] &= 0xbf;

		if (wrt7CheckBox != null && wrt7CheckBox.isSelected())
			config[CONFIG6L] |= 0x80;
		else
			config[CONFIG6L] &= 0x7f;

		// WRTD bit 7, WRTB bit 6, WRTC bit 5 of CONFIG6H.
		if (wrtdCheckBox != null && wrtdCheckBox.isSelected())
			config[CONFIG6H] |= 0x80;
		else
			config[CONFIG6H] &= 0x7f;

		if (wrtbCheckBox != null && wrtbCheckBox.isSelected())
			config[CONFIG6H] |= 0x40;
		else
			config[CONFIG6H] &= 0xbf;

		if (wrtcCheckBox != null && wrtcCheckBox.isSelected())
			config[CONFIG6H] |= 0x20;
		else
			config[CONFIG6H] &= 0xdf;

		// EBTR and EBTR0 share bit 0 of CONFIG7L. EBTR clears the bit when absent, then EBTR0
		// decides it if present.
		if (ebtrCheckBox != null && ebtrCheckBox.isSelected())
			config[CONFIG7L] |= 0x01;
		else
			config[CONFIG7L] &= 0xfe;

		if (ebtr0CheckBox != null && ebtr0CheckBox.isSelected())
			config[CONFIG7L] |= 0x01;
		else if (ebtr0CheckBox != null)
			config[CONFIG7L] &= 0xfe;

		// EBTRn uses bit n of CONFIG7L, e.g. EBTR3 is 0x08.
		if (ebtr1CheckBox != null && ebtr1CheckBox.isSelected())
			config[CONFIG7L] |= 0x02;
		else
			config[CONFIG7L] &= 0xfd;

		if (ebtr2CheckBox != null && ebtr2CheckBox.isSelected())
			config[CONFIG7L] |= 0x04;
		else
			config[CONFIG7L] &= 0xfb;

		if (ebtr3CheckBox != null && ebtr3CheckBox.isSelected())
			config[CONFIG7L] |= 0x08;
		else
			config[CONFIG7L] &= 0xf7;

		if (ebtr4CheckBox != null && ebtr4CheckBox.isSelected())
			config[CONFIG7L] |= 0x10;
		else
			config[CONFIG7L] &= 0xef;

		if (ebtr5CheckBox != null && ebtr5CheckBox.isSelected())
			config[CONFIG7L] |= 0x20;
		else
			config[CONFIG7L] &= 0xdf;

		if (ebtr6CheckBox != null && ebtr6CheckBox.isSelected())
			config[CONFIG7L] |= 0x40;
		else
			config[CONFIG7L] &= 0xbf;

		if (ebtr7CheckBox != null && ebtr7CheckBox.isSelected())
			config[CONFIG7L] |= 0x80;
		else
			config[CONFIG7L] &= 0x7f;

		// EBTRB is bit 6 of CONFIG7H.
		if (ebtrbCheckBox != null && ebtrbCheckBox.isSelected())
			config[CONFIG7H] |= 0x40;
		else
			config[CONFIG7H] &= 0xbf;

	}

	// Inner class for CONFIG1L and CONFIG1H
	class Config1Panel extends JPanel implements ItemListener {
		static final long serialVersionUID = 0L; // To make compiler happy

		/**
		 * JPanel's default FlowLayout places widgets left to right in the order they are added.
		 * USBPLL, CPUDIV and PLLDIV drive CONFIG1L, and the rest drive CONFIG1H.
		 */
		public Config1Panel() {
			super();
			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG1H"));

			JLabel label;
			if (device.getConfigBits().isUsbpll()) {
				usbpllCheckBox = new JCheckBox("USBPLL");
				usbpllCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("USBPLL_TEXT"));
				usbpllCheckBox.addItemListener(this);
				add(usbpllCheckBox);
			} else {
				usbpllCheckBox = null;
			}
			if (device.getConfigBits().isCpudiv()) {
				label = new JLabel("CPUDIV:", JLabel.CENTER);
				add(label);
				label.setToolTipText(BootloaderResourceBundle
						.getString("CPUDIV_TEXT"));
				// foscChoice is still null here because FOSC is built further down.
				// initCpudivChoice therefore takes the oscillator mode from config[CONFIG1H].
				initCpudivChoice();
			} else {
				cpudivChoice = null;
			}
			if (device.getConfigBits().isPlldiv()) {
				label = new JLabel("PLLDIV:", JLabel.CENTER);
				add(label);
				label.setToolTipText(BootloaderResourceBundle
						.getString("PLLDIV_TEXT"));
				// The item order is the encoded value, so eight divisors fill the three-bit PLLDIV
				// field exactly.
				plldivChoice = new Choice();
				plldivChoice.addItemListener(this);
				plldivChoice.add("No prescale");
				plldivChoice.add("Divide by 2");
				plldivChoice.add("Divide by 3");
				plldivChoice.add("Divide by 4");
				plldivChoice.add("Divide by 5");
				plldivChoice.add("Divide by 6");
				plldivChoice.add("Divide by 10");
				plldivChoice.add("Divide by 12");
				add(plldivChoice);
			} else {
				plldivChoice = null;
			}

			// Each optional box is created, given its tooltip and listener, and added only when
			// the descriptor has the bit; otherwise its field is null so setConfiguration and
			// selectConfig skip it.
			if (device.getConfigBits().isIeso()) {
				iesoCheckBox = new JCheckBox("IESO");
				iesoCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("IESO_TEXT"));
				iesoCheckBox.addItemListener(this);
				add(iesoCheckBox);
			} else {
				iesoCheckBox = null;
			}
			if (device.getConfigBits().isFscm()) {
				fcmenCheckBox = new JCheckBox("FCMEN");
				fcmenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("FCMEN_TEXT"));
				fcmenCheckBox.addItemListener(this);
				add(fcmenCheckBox);
			} else {
				fcmenCheckBox = null;
			}
			if (device.getConfigBits().isOscsen()) {
				oscsenCheckBox = new JCheckBox("!OSCSEN");
				oscsenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("OSCSEN_TEXT"));
				oscsenCheckBox.addItemListener(this);
				add(oscsenCheckBox);
			} else {
				oscsenCheckBox = null;
			}

			// Entry order is the FOSC encoding, because the selected index goes into CONFIG1H
			// unchanged. Repeated labels keep later indices aligned with their codes.
			if (device.getConfigBits().isFosc20() || device.getConfigBits().isFosc30()) {
				label = new JLabel("FOSC:", JLabel.CENTER);
				label.setToolTipText(BootloaderResourceBundle
						.getString("FOSC_TEXT"));
				add(label);
				foscChoice = new Choice();
				// CPUDIV devices get a fixed sixteen-entry list for the four-bit field.
				if (device.configBits.isCpudiv()) {
					foscChoice.add("XT");
					foscChoice.add("XT");
					foscChoice.add("XTPLL");
					foscChoice.add("XTPLL");
					foscChoice.add("ECIO");
					foscChoice.add("EC");
					foscChoice.add("ECPIO");
					foscChoice.add("ECPLL");
					foscChoice.add("INTIO");
					foscChoice.add("INTCKO");
					foscChoice.add("INTXT");
					foscChoice.add("INTHS");
					foscChoice.add("HS");
					foscChoice.add("HS");
					foscChoice.add("HSPLL");
					foscChoice.add("HSPLL");
				} else {
					// 18F chips
					if (!device.name.endsWith("39")) {
						foscChoice.add("LP");
						foscChoice.add("XT");
					} else {
						foscChoice.add("Reserved");
						foscChoice.add("Reserved");
					}
					// Slot 2 is HS on every device in this branch; slot 3 follows from the FOSC
					// width and name suffix.
					foscChoice.add("HS");
					if (device.getConfigBits().isFosc20()) {
						if (device.name.endsWith("2")
								|| device.name.endsWith("8")) {
							foscChoice.add("RC");
						} else if (device.name.endsWith("39")) {
							foscChoice.add("Reserved");
						} else {
							foscChoice.add("RC/OSC2 divide-by-4");
						}
					} else {
						if (device.name.endsWith("6525")
								|| device.name.endsWith("6621")
								|| device.name.endsWith("8525")
								|| device.name.endsWith("8621")) {
							foscChoice.add("RC/OSC2 divide-by-4");
						} else if (device.name.endsWith("1220")
								|| device.name.endsWith("1320")) {
							foscChoice.add("Reserved");
						} else {
							foscChoice.add("External RC/CLKO RA6");
						}
					}
					// These suffixes choose the labels for slots 4 and 5.
					if (device.name.endsWith("1220")
							|| device.name.endsWith("1320")
							|| device.name.endsWith("2525")
							|| device.name.endsWith("2620")
							|| device.name.endsWith("4525")
							|| device.name.endsWith("4620")
							|| device.name.endsWith("90")) {
						foscChoice.add("EC/CLKO RA6");
						foscChoice.add("EC/port RA6");
					} else {
						foscChoice.add("EC/OSC2 divide-by-4");
						foscChoice.add("EC/OSC2 RA6");
					}
					// Slot 6.
					foscChoice.add("HS/PLL");
					// Slot 7 closes the three-bit list; four-bit lists continue through slot 15.
					if (device.getConfigBits().isFosc20()) {
						if (device.name.endsWith("39")) {
							foscChoice.addItem("Reserved");
						} else 	if (device.getConfigBits().isFosc20()) {
							foscChoice.add("RC/OSC2 RA6");
					}
					} else if (device.getConfigBits().isOscsen()) {
						foscChoice.add("RC/OSC2 RA6");
						foscChoice.add("Reserved");
						foscChoice.add("Reserved");
						foscChoice.add("Reserved");
						foscChoice.add("Reserved");
						foscChoice.add("EC/OSC2 RA6 HW PLL");
						foscChoice.add("EC/OSC2 RA6 SW PLL");
						foscChoice.add("HS/SW PLL");
						foscChoice.add("RC/OSC2 RA6");
					} else {
						foscChoice.add("External RC/port RA6");
						foscChoice.add("Internal oscillator block/port RA6/RA7");
						foscChoice.add("Internal oscillator block/CLKO RA6");
						foscChoice.add("External RC/CLKO RA6");
						foscChoice.add("External RC/CLKO RA6");
						foscChoice.add("External RC/CLKO RA6");
						foscChoice.add("External RC/CLKO RA6");
						foscChoice.add("External RC/CLKO RA6");
						foscChoice.add("External RC/CLKO RA6");
					}
				}
				// FOSC changes reach itemStateChanged, which rebuilds the CPUDIV list before
				// config is rewritten.
				foscChoice.addItemListener(this);
				add(foscChoice);
			} else {
				foscChoice = null;
			}
		}

		/**
		 * Creates cpudivChoice on the first call and, on every call, replaces its items with the
		 * four-entry list for the current oscillator mode. The widget keeps the position where it
		 * was first added. After removeAll and the new adds, the first entry is selected, so a
		 * FOSC change resets the CPUDIV field to index 0.
		 */
		private void initCpudivChoice() {
			// Null only on the call from the constructor; later calls reuse the widget and its
			// listener.
			if (cpudivChoice == null) {
				cpudivChoice = new Choice();
				cpudivChoice.addItemListener(this);
				add(cpudivChoice);
			}
			cpudivChoice.removeAll();

			int fosc;
			if (foscChoice == null) {
				// The low nibble of CONFIG1H is the FOSC field.
				fosc = config[CONFIG1H] & 0x0f;
			} else {
				// Once FOSC has a widget, the list follows the user's current choice instead of
				// the stored byte.
				fosc = foscChoice.getSelectedIndex();
			}

			// The divider options offered depend on the selected oscillator mode
			if (((fosc & 0x0e) == 0x0e) || (fosc == 0x07) || (fosc == 0x06) || ((fosc & 0x0e) == 0x02)) {
				cpudivChoice.add("Primary oscillator divided by 2");
				cpudivChoice.add("Primary oscillator divided by 3");
				cpudivChoice.add("Primary oscillator divided by 4");
				cpudivChoice.add("Primary oscillator divided by 6");
			} else {
				cpudivChoice.add("No Postscaler");
				cpudivChoice.add("Primary oscillator divided by 2");
				cpudivChoice.add("Primary oscillator divided by 3");
				cpudivChoice.add("Primary oscillator divided by 4");
			}
		}

		/**
		 * Sets this panel's widgets from the bootloader's stored CONFIG1L and CONFIG1H. Check
		 * boxes whose state changes fire setConfiguration here; Choice.select does not.
		 */
		private void selectConfig() {

			int sel;
			// & 0xff turns the signed byte into 0..255, so tests on bit 7 yield a positive value.
			int conf = bootloader.getConfig(device.loConfigMem + CONFIG1L) & 0xff;

			if (usbpllCheckBox != null) {
				if ((conf & 0x20) > 0)
					usbpllCheckBox.setSelected(true);
				else
					usbpllCheckBox.setSelected(false);
			}

			if (cpudivChoice != null) {
				// Bits 3-4 shifted down; conf 0x1b gives (0x1b & 0x18) >> 3 = 3.
				sel = (conf & 0x18) >> 3;
				cpudivChoice.select(sel);
			}

			if (plldivChoice != null) {
				sel = conf & 0x07;
				plldivChoice.select(sel);
			}


			// CONFIG1H is read only after all CONFIG1L fields are set.
			conf = bootloader.getConfig(device.loConfigMem + CONFIG1H) & 0xff;

			if (iesoCheckBox != null) {
				if ((conf & 0x80) > 0)
					iesoCheckBox.setSelected(true);
				else
					iesoCheckBox.setSelected(false);
			}
			
			if (fcmenCheckBox != null) {
				if ((conf & 0x40) > 0)
					fcmenCheckBox.setSelected(true);
				else
					fcmenCheckBox.setSelected(false);
			}

			if (oscsenCheckBox != null) {
				if ((conf & 0x20) > 0)
					oscsenCheckBox.setSelected(true);
				else
					oscsenCheckBox.setSelected(false);
			}

			// Uses the same three- or four-bit width that setConfiguration writes. conf 0x2e gives
			// 6 with FOSC20 and 14 with FOSC30. Selecting here fires no event, so the CPUDIV list
			// built from the same stored byte is not rebuilt.
			if (foscChoice != null) {
				if (device.getConfigBits().isFosc30())
					sel = conf & 0x0f;
				else
					sel = conf & 0x07;

				foscChoice.select(sel);
			}
		}

		/**
		 * A FOSC change rebuilds the CPUDIV list first, so setConfiguration writes the index from
		 * the rebuilt list, which is 0.
		 */
		public void itemStateChanged(ItemEvent e) {
			if (e.getItemSelectable() == foscChoice && cpudivChoice != null) {
				initCpudivChoice();
			}
			setConfiguration();
		}
	}

	// Inner class for CONFIG2 in 18F-series
	class Config2Panel extends JPanel implements ItemListener {
		static final long serialVersionUID = 0L; // To make compiler happy

		/**
		 * The BORV widget, PWRTEN, WDTP and WDTEN are created on every device; the other widgets
		 * depend on descriptor bits.
		 */
		public Config2Panel() {
			super();
			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG2H & CONFIG2L"));
			JLabel borvLabel, borenLabel;

			if (device.getConfigBits().isVregen()) {
				vregenCheckBox = new JCheckBox("VREGEN");
				vregenCheckBox.addItemListener(this);
				vregenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("VREGEN_TEXT"));
				add(vregenCheckBox);
			}

			borvLabel = new JLabel("BORV:", JLabel.CENTER);
			add(borvLabel);
			borvLabel.setToolTipText(BootloaderResourceBundle
					.getString("BORV_TEXT"));
			// Each name-suffix branch adds exactly four entries, matching the two-bit BORV field.
			borvChoice = new Choice();
			if (device.name.endsWith("10") || device.name.endsWith("50")
					|| device.name.endsWith("55") || device.name.endsWith("80")
					|| device.name.endsWith("85") || device.name.endsWith("90")) {
				borvChoice.add("4.6V");
				borvChoice.add("4.3V");
				borvChoice.add("2.8V");
				borvChoice.add("2.1V");
			} else if (device.name.endsWith("2525")
					|| device.name.endsWith("2620")
					|| device.name.endsWith("4525")
					|| device.name.endsWith("4620")
					|| device.name.endsWith("2423")
					|| device.name.endsWith("2523")
					|| device.name.endsWith("4423")
					|| device.name.endsWith("4523")
					|| device.name.endsWith("6722")
					|| device.name.endsWith("8722")
					|| device.name.endsWith("6527")
					|| device.name.endsWith("6622")
					|| device.name.endsWith("6627")
					|| device.name.endsWith("8527")
					|| device.name.endsWith("8622")
					|| device.name.endsWith("8627")) {
				borvChoice.add("Maximum setting");
				borvChoice.add("Intermediate setting >");
				borvChoice.add("Intermediate setting <");
				borvChoice.add("Minimum setting");
			} else {
				borvChoice.add("4.5V");
				borvChoice.add("4.2V");
				borvChoice.add("2.7V");
				// The fourth BORV entry depends on the exact device name or its suffix.
				if (device.name.equals("PIC18F6620")
						|| device.name.equals("PIC18F6720")
						|| device.name.equals("PIC18F8620")
						|| device.name.equals("PIC18F8720")
						|| device.name.endsWith("2")
						|| device.name.endsWith("39")) {
					borvChoice.add("2.5V");
				} else if (device.name.endsWith("1220")
						|| device.name.endsWith("1320")
						|| device.name.endsWith("31")) {
					borvChoice.add("Reserved");
				} else {
					borvChoice.add("2.0V");
				}
			}
			borvChoice.addItemListener(this);
			add(borvChoice);

			if (device.getConfigBits().isBoren()) {
				bodenCheckBox = new JCheckBox("BODEN");
				bodenCheckBox.addItemListener(this);
				bodenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("BODEN_TEXT"));
				add(bodenCheckBox);
			}

			// Four BOREN modes for the two-bit field in bits 1-2.
			if (device.getConfigBits().isBoren10()) {
				borenLabel = new JLabel("BOREN:", JLabel.CENTER);
				add(borenLabel);
				borenLabel.setToolTipText(BootloaderResourceBundle
						.getString("BOREN_TEXT"));
				borenChoice = new Choice();
				borenChoice.addItemListener(this);
				borenChoice.add("BOR HW");
				borenChoice.add("BOR HW/disabled sleep mode");
				borenChoice.add("BOR SW");
				borenChoice.add("BOR disabled HW/SW");
				add(borenChoice);
			} else {
				borenChoice = null;
			}

			pwrtenCheckBox = new JCheckBox("!PWRTEN");
			pwrtenCheckBox.setToolTipText(BootloaderResourceBundle
					.getString("PWRT_TEXT"));
			pwrtenCheckBox.addItemListener(this);
			add(pwrtenCheckBox);

			if (device.getConfigBits().isWinen()) {
				winenCheckBox = new JCheckBox("!WINEN");
				winenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WINEN_TEXT"));
				winenCheckBox.addItemListener(this);
				add(winenCheckBox);
			} else {
				winenCheckBox = null;
			}

			JLabel label = new JLabel("WDTP:", JLabel.CENTER);
			label.setToolTipText(BootloaderResourceBundle
					.getString("WDTP_TEXT"));
			add(label);
			// Eight entries cover the three-bit prescaler. WDTPS30 devices get eight more for the
			// four-bit field.
			wdtpChoice = new Choice();
			wdtpChoice.add("1:1");
			wdtpChoice.add("1:2");
			wdtpChoice.add("1:4");
			wdtpChoice.add("1:8");
			wdtpChoice.add("1:16");
			wdtpChoice.add("1:32");
			wdtpChoice.add("1:64");
			wdtpChoice.add("1:128");
			if (device.getConfigBits().isWdtps30()) {
				wdtpChoice.add("1:256");
				wdtpChoice.add("1:512");
				wdtpChoice.add("1:1,024");
				wdtpChoice.add("1:2,048");
				wdtpChoice.add("1:4,096");
				wdtpChoice.add("1:8,192");
				wdtpChoice.add("1:16,384");
				wdtpChoice.add("1:32,768");
			}
			wdtpChoice.addItemListener(this);
			add(wdtpChoice);

			wdtenCheckBox = new JCheckBox("WDTEN");
			wdtenCheckBox.setToolTipText(BootloaderResourceBundle.getString("WDTEN_TEXT"));
			wdtenCheckBox.addItemListener(this);
			add(wdtenCheckBox);
		}

		/**
		 * Sets the CONFIG2 widgets from the stored CONFIG2L and CONFIG2H bytes.
		 */
		private void selectConfig() {
			int sel;
			int conf = bootloader.getConfig(device.loConfigMem + CONFIG2L) & 0xff;

			if (vregenCheckBox != null) {
				if ((conf & 0x20) > 0)
					vregenCheckBox.setSelected(true);
				else
					vregenCheckBox.setSelected(false);
			}

			// BOREN10 layout: BORV in bits 3-4 and BOREN in bits 1-2. For conf 0x1e this gives
			// BORV 3 and BOREN 3. borenChoice exists exactly when this test holds.
			if (device.getConfigBits().isBoren10()) {
				sel = (conf & 0x18) >> 3;
				borvChoice.select(sel);
				sel = (conf & 0x06) >> 1;
				borenChoice.select(sel);
			} else {
				// Non-BOREN10 layout: BORV in bits 2-3 and BODEN in bit 1. This branch needs the
				// descriptor to report BOREN, since that is what creates bodenCheckBox.
				sel = (conf & 0x0c) >> 2;
				borvChoice.select(sel);

				if ((conf & 0x02) > 0)
					bodenCheckBox.setSelected(true);
				else
					bodenCheckBox.setSelected(false);
			}

			if ((conf & 0x01) > 0)
				pwrtenCheckBox.setSelected(true);
			else
				pwrtenCheckBox.setSelected(false);

			conf = bootloader.getConfig(device.loConfigMem + CONFIG2H) & 0xff;

			if (winenCheckBox != null) {
				if ((conf & 0x20) > 0)
					winenCheckBox.setSelected(true);
				else
					winenCheckBox.setSelected(false);
			}

			// With WDTPS30, four bits 1-4 are read, so conf 0x13 gives 9 (1:512); otherwise three
			// bits give 1.
			if (device.getConfigBits().isWdtps30()) {
				sel = (conf & 0x1e) >> 1;
			} else {
				sel = (conf & 0x0e) >> 1;
			}
			wdtpChoice.select(sel);

			if ((conf & 0x01) > 0)
				wdtenCheckBox.setSelected(true);
			else
				wdtenCheckBox.setSelected(false);
		}

		/**
		 * Any change in this panel rebuilds all of config, not just the CONFIG2 bytes.
		 */
		public void itemStateChanged(ItemEvent e) {
			setConfiguration();
		}
	}

	// Inner class for CONFIG3L config byte in 18F-series
	class Config3LPanel extends JPanel implements ItemListener {
		static final long serialVersionUID = 0L;

		/**
		 * Builds the CONFIG3L widgets, each only when the descriptor reports its bit.
		 */
		public Config3LPanel() {
			super();

			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG3L"));
			JLabel abwLabel;
			JLabel pmLabel;

			if (device.getConfigBits().isWait()) {
				waitCheckBox = new JCheckBox("WAIT");
				waitCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WAIT_TEXT"));
				waitCheckBox.addItemListener(this);
				add(waitCheckBox);
			} else {
				waitCheckBox = null;
			}

			if (device.getConfigBits().isBw()) {
				bwCheckBox = new JCheckBox("!BW");
				bwCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("BW_TEXT"));
				bwCheckBox.addItemListener(this);
				add(bwCheckBox);
			} else {
				bwCheckBox = null;
			}
			if (device.getConfigBits().isAbw()) {
				abwLabel = new JLabel("ABW:", JLabel.CENTER);
				add(abwLabel);
				abwLabel.setToolTipText(BootloaderResourceBundle
						.getString("ABW_TEXT"));
				abwChoice = new Choice();
				abwChoice.addItemListener(this);
				abwChoice.add("8-bit address bus");
				abwChoice.add("12-bit address bus");
				abwChoice.add("16-bit address bus");
				abwChoice.add("20-bit address bus");
				add(abwChoice);
			} else {
				abwChoice = null;
			}
			if (device.getConfigBits().isGptren()) {
				gptrenCheckBox = new JCheckBox("!GPTREN");
				gptrenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("GPTREN_TEXT"));
				gptrenCheckBox.addItemListener(this);
				add(gptrenCheckBox);
			} else {
				gptrenCheckBox = null;
			}
			if (device.getConfigBits().isNott1oscmx()) {
				nott1oscmxCheckBox = new JCheckBox("!T1OSCMX");
				nott1oscmxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("NOTT1OSCMX_TEXT"));
				nott1oscmxCheckBox.addItemListener(this);
				add(nott1oscmxCheckBox);
			} else {
				nott1oscmxCheckBox = null;
			}
			if (device.getConfigBits().isHpol()) {
				hpolCheckBox = new JCheckBox("HPOL");
				hpolCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("HPOL_TEXT"));
				hpolCheckBox.addItemListener(this);
				add(hpolCheckBox);
			} else {
				hpolCheckBox = null;
			}
			if (device.getConfigBits().isLpol()) {
				lpolCheckBox = new JCheckBox("LPOL");
				lpolCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("LPOL_TEXT"));
				lpolCheckBox.addItemListener(this);
				add(lpolCheckBox);
			} else {
				lpolCheckBox = null;
			}
			if (device.getConfigBits().isPwmpin()) {
				pwmpinCheckBox = new JCheckBox("PWMPIN");
				pwmpinCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("PWMPIN_TEXT"));
				pwmpinCheckBox.addItemListener(this);
				add(pwmpinCheckBox);
			} else {
				pwmpinCheckBox = null;
			}

			// The PM label is added on every device; the choice only when the descriptor has PM.
			pmLabel = new JLabel("PM:", JLabel.CENTER);
			add(pmLabel);
			if (device.getConfigBits().isPm()) {
				pmChoice = new Choice();
				pmChoice.addItemListener(this);
				pmChoice.addItem("Extended Microcontroller Mode");
				pmChoice.addItem("Microprocessor with Boot Block Mode");
				pmChoice.addItem("Microprocessor Mode");
				pmChoice.addItem("Microcontroller Mode");
				add(pmChoice);
			} else {
				pmChoice = null;
			}
		}

		/**
		 * Sets the CONFIG3L widgets from the stored byte.
		 */
		private void selectConfig() {
			int sel;
			int conf = bootloader.getConfig(device.loConfigMem + CONFIG3L) & 0xff;

			if (waitCheckBox != null) {
				if ((conf & 0x80) > 0)
					waitCheckBox.setSelected(true);
				else
					waitCheckBox.setSelected(false);
			}
			if (bwCheckBox != null) {
				if ((conf & 0x40) > 0)
					bwCheckBox.setSelected(true);
				else
					bwCheckBox.setSelected(false);
			}
			// GPTREN and !T1OSCMX both show bit 5 of the stored byte.
			if (gptrenCheckBox != null) {
				if ((conf & 0x20) > 0)
					gptrenCheckBox.setSelected(true);
				else
					gptrenCheckBox.setSelected(false);
			}
			if (nott1oscmxCheckBox != null) {
				if ((conf & 0x20) > 0)
					nott1oscmxCheckBox.setSelected(true);
				else
					nott1oscmxCheckBox.setSelected(false);
			}
			if (hpolCheckBox != null) {
				if ((conf & 0x10) > 0)
					hpolCheckBox.setSelected(true);
				else
					hpolCheckBox.setSelected(false);
			}
			if (lpolCheckBox != null) {
				if ((conf & 0x08) > 0)
					lpolCheckBox.setSelected(true);
				else
					lpolCheckBox.setSelected(false);
			}
			if (pwmpinCheckBox != null) {
				if ((conf & 0x04) > 0)
					pwmpinCheckBox.setSelected(true);
				else
					pwmpinCheckBox.setSelected(false);
			}
			// conf 0x30 selects ABW index 3, the 20-bit bus.
			if (abwChoice != null) {
				sel = (conf & 0x30) >> 4;
				abwChoice.select(sel);
			}
			if (pmChoice != null) {
				// PM is read from bits 0-1, so conf 0x03 selects index 3.
				sel = conf & 3;
				pmChoice.select(sel);
			}
		}

		/**
		 * Rebuilds all of config on any change here.
		 */
		public void itemStateChanged(ItemEvent e) {
			setConfiguration();
		}
	}

	// Inner class for CONFIG3H config byte in 18F-series
	class Config3HPanel extends JPanel implements ItemListener {
		static final long serialVersionUID = 0L;

		/**
		 * Builds the CONFIG3H widgets. Their screen order differs from their bit order, which
		 * plays no part in the encoding.
		 */
		public Config3HPanel() {
			super();

			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG3H"));
			if (device.getConfigBits().isMclre()) {
				mclreCheckBox = new JCheckBox("MCLRE");
				mclreCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("MCLRE_TEXT"));
				mclreCheckBox.addItemListener(this);
				add(mclreCheckBox);
			} else {
				mclreCheckBox = null;
			}
			if (device.getConfigBits().isExclkmx()) {
				exclkmxCheckBox = new JCheckBox("EXCLKMX");
				exclkmxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EXCLKMX_TEXT"));
				exclkmxCheckBox.addItemListener(this);
				add(exclkmxCheckBox);
			} else {
				exclkmxCheckBox = null;
			}
			if (device.getConfigBits().isPwm4mx()) {
				pwm4mxCheckBox = new JCheckBox("PWM4MX");
				pwm4mxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("PWM4MX_TEXT"));
				pwm4mxCheckBox.addItemListener(this);
				add(pwm4mxCheckBox);
			} else {
				pwm4mxCheckBox = null;
			}
			if (device.getConfigBits().isSspmx()) {
				sspmxCheckBox = new JCheckBox("SSPMX");
				sspmxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("SSPMX_TEXT"));
				sspmxCheckBox.addItemListener(this);
				add(sspmxCheckBox);
			} else {
				sspmxCheckBox = null;
			}
			if (device.getConfigBits().isFltamx()) {
				fltamxCheckBox = new JCheckBox("FLTAMX");
				fltamxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("FLTAMX_TEXT"));
				fltamxCheckBox.addItemListener(this);
				add(fltamxCheckBox);
			} else {
				fltamxCheckBox = null;
			}
			if (device.getConfigBits().isLpt1osc()) {
				lpt1oscCheckBox = new JCheckBox("LPT1OSC");
				lpt1oscCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("LPT1OSC_TEXT"));
				lpt1oscCheckBox.addItemListener(this);
				add(lpt1oscCheckBox);
			} else {
				lpt1oscCheckBox = null;
			}
			if (device.getConfigBits().isPbaden()) {
				pbadenCheckBox = new JCheckBox("PBADEN");
				pbadenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("PBADEN_TEXT"));
				pbadenCheckBox.addItemListener(this);
				add(pbadenCheckBox);
			} else {
				pbadenCheckBox = null;
			}
			if (device.getConfigBits().isT1oscmx()) {
				t1oscmxCheckBox = new JCheckBox("T1OSCMX");
				t1oscmxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("T1OSCMX_TEXT"));
				t1oscmxCheckBox.addItemListener(this);
				add(t1oscmxCheckBox);
			} else {
				t1oscmxCheckBox = null;
			}
			if (device.getConfigBits().isEccpmx()) {
				eccpmxCheckBox = new JCheckBox("ECCPMX");
				eccpmxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("ECCPMX_TEXT"));
				eccpmxCheckBox.addItemListener(this);
				add(eccpmxCheckBox);
			} else {
				eccpmxCheckBox = null;
			}
			if (device.getConfigBits().isCcp2mx()) {
				ccp2mxCheckBox = new JCheckBox("CCP2MX");
				ccp2mxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CCP2MX_TEXT"));
				ccp2mxCheckBox.addItemListener(this);
				add(ccp2mxCheckBox);
			} else {
				ccp2mxCheckBox = null;
			}
		}

		/**
		 * Boxes that share a bit all show the same stored value. For example, conf 0x02 checks
		 * PBADEN, T1OSCMX and ECCPMX together.
		 */
		private void selectConfig() {
			int conf = bootloader.getConfig(device.loConfigMem + CONFIG3H) & 0xff;

			if (mclreCheckBox != null) {
				if ((conf & 0x80) > 0)
					mclreCheckBox.setSelected(true);
				else
					mclreCheckBox.setSelected(false);
			}
			if (exclkmxCheckBox != null) {
				if ((conf & 0x10) > 0)
					exclkmxCheckBox.setSelected(true);
				else
					exclkmxCheckBox.setSelected(false);
			}
			if (pwm4mxCheckBox != null) {
				if ((conf & 0x08) > 0)
					pwm4mxCheckBox.setSelected(true);
				else
					pwm4mxCheckBox.setSelected(false);
			}
			if (sspmxCheckBox != null) {
				if ((conf & 0x04) > 0)
					sspmxCheckBox.setSelected(true);
				else
					sspmxCheckBox.setSelected(false);
			}
			if (lpt1oscCheckBox != null) {
				if ((conf & 0x04) > 0)
					lpt1oscCheckBox.setSelected(true);
				else
					lpt1oscCheckBox.setSelected(false);
			}
			if (pbadenCheckBox != null) {
				if ((conf & 0x02) > 0)
					pbadenCheckBox.setSelected(true);
				else
					pbadenCheckBox.setSelected(false);
			}
			if (t1oscmxCheckBox != null) {
				if ((conf & 0x02) > 0)
					t1oscmxCheckBox.setSelected(true);
				else
					t1oscmxCheckBox.setSelected(false);
			}
			if (eccpmxCheckBox != null) {
				if ((conf & 0x02) > 0)
					eccpmxCheckBox.setSelected(true);
				else
					eccpmxCheckBox.setSelected(false);
			}
			if (fltamxCheckBox != null) {
				if ((conf & 0x01) > 0)
					fltamxCheckBox.setSelected(true);
				else
					fltamxCheckBox.setSelected(false);
			}
			if (ccp2mxCheckBox != null) {
				if ((conf & 0x01) > 0)
					ccp2mxCheckBox.setSelected(true);
				else
					ccp2mxCheckBox.setSelected(false);
			}
		}

		/**
		 * Rebuilds all of config on any change here.
		 */
		public void itemStateChanged(ItemEvent e) {
			setConfiguration();
		}
	}

	// Inner class for CONFIG4L config byte in 18F-series
	class Config4LPanel extends JPanel implements ItemListener {
		static final long serialVersionUID = 0L;

		/**
		 * Builds the CONFIG4L widgets; DEBUG, LVP and STVREN are unconditional.
		 */
		public Config4LPanel() {
				super();

				setBorder(BorderFactory.createTitledBorder(BorderFactory
						.createEtchedBorder(), "CONFIG4L"));
				debugCheckBox = new JCheckBox("!DEBUG");
				debugCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("DEBUG_TEXT"));
				debugCheckBox.addItemListener(this);
				add(debugCheckBox);

				if (device.getConfigBits().isXinst()) {
					xinstCheckBox = new JCheckBox("XINST");
					xinstCheckBox.setToolTipText(BootloaderResourceBundle
							.getString("XINST_TEXT"));
					xinstCheckBox.addItemListener(this);
					add(xinstCheckBox);
				} else {
					xinstCheckBox = null;
				}
				// Four sizes for the two-bit BBSIZ field in bits 4-5.
				if (device.getConfigBits().isBbsiz()) {
					JLabel label = new JLabel("BBSIZ:", JLabel.CENTER);
					add(label);
					label.setToolTipText(BootloaderResourceBundle
							.getString("BBSIZ_TEXT"));
					bbsizChoice = new Choice();
					bbsizChoice.addItemListener(this);
					bbsizChoice.add("8K word");
					bbsizChoice.add("4K word");
					bbsizChoice.add("2K word");
					bbsizChoice.add("1K word");
					add(bbsizChoice);
				} else {
					bbsizChoice = null;
				}
				if (device.getConfigBits().isIcprt()) {
					icprtCheckBox = new JCheckBox("ICPRT");
					icprtCheckBox.setToolTipText(BootloaderResourceBundle
							.getString("ICPRT_TEXT"));
					icprtCheckBox.addItemListener(this);
					add(icprtCheckBox);
				} else {
					icprtCheckBox = null;
				}

				lvpCheckBox = new JCheckBox("LVP");
				lvpCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("LVP_TEXT"));
				lvpCheckBox.addItemListener(this);
				add(lvpCheckBox);

				stvrenCheckBox = new JCheckBox("STVREN");
				stvrenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("STVREN_TEXT"));
				stvrenCheckBox.addItemListener(this);
				add(stvrenCheckBox);
		}

		/**
		 * Sets the CONFIG4L widgets from the stored byte.
		 */
		private void selectConfig() {
			int sel;
			int conf = bootloader.getConfig(device.loConfigMem + CONFIG4L) & 0xff;

			if ((conf & 0x80) > 0)
				debugCheckBox.setSelected(true);
			else
				debugCheckBox.setSelected(false);

			if (xinstCheckBox != null) {
				if ((conf & 0x40) > 0)
					xinstCheckBox.setSelected(true);
				else
					xinstCheckBox.setSelected(false);
			}
			// conf 0x20 selects BBSIZ index 2 and also checks ICPRT, which reads the same bit 5.
			if (bbsizChoice != null) {
				sel = (conf & 0x30) >> 4;
				bbsizChoice.select(sel);
			}
			if (icprtCheckBox != null) {
				if ((conf & 0x20) > 0)
					icprtCheckBox.setSelected(true);
				else
					icprtCheckBox.setSelected(false);
			}

			if ((conf & 0x04) > 0)
				lvpCheckBox.setSelected(true);
			else
				lvpCheckBox.setSelected(false);

			if ((conf & 0x01) > 0)
				stvrenCheckBox.setSelected(true);
			else
				stvrenCheckBox.setSelected(false);
		}

		/**
		 * Rebuilds all of config on any change here.
		 */
		public void itemStateChanged(ItemEvent e) {
			setConfiguration();
		}
	}

	// Inner class for CONFIG5L and CONFIG5H config bytes in 18F-series
	class Config5Panel extends JPanel implements ItemListener {
		static final long serialVersionUID = 0L;

		/**
		 * Adds CP7 down to CP0, so the boxes run from the high bit to the low bit, then CP, CPD
		 * and CPB.
		 */
		public Config5Panel() {
			super();

			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG5L & CONFIG5H"));
			if (device.getConfigBits().isCp7()) {
				cp7CheckBox = new JCheckBox("CP7");
				cp7CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP7_TEXT"));
				cp7CheckBox.addItemListener(this);
				add(cp7CheckBox);
			} else {
				cp7CheckBox = null;
			}

			if (device.getConfigBits().isCp6()) {
				cp6CheckBox = new JCheckBox("CP6");
				cp6CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP6_TEXT"));
				cp6CheckBox.addItemListener(this);
				add(cp6CheckBox);
			} else {
				cp6CheckBox = null;
			}
			if (device.getConfigBits().isCp5()) {
				cp5CheckBox = new JCheckBox("CP5");
				cp5CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP5_TEXT"));
				cp5CheckBox.addItemListener(this);
				add(cp5CheckBox);
			} else {
				cp5CheckBox = null;
			}
			if (device.getConfigBits().isCp4()) {
				cp4CheckBox = new JCheckBox("CP4");
				cp4CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP4_TEXT"));
				cp4CheckBox.addItemListener(this);
				add(cp4CheckBox);
			} else {
				cp4CheckBox = null;
			}
			if (device.getConfigBits().isCp3()) {
				cp3CheckBox = new JCheckBox("CP3");
				cp3CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP3_TEXT"));
				cp3CheckBox.addItemListener(this);
				add(cp3CheckBox);
			} else {
				cp3CheckBox = null;
			}
			if (device.getConfigBits().isCp2()) {
				cp2CheckBox = new JCheckBox("CP2");
				cp2CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP2_TEXT"));
				cp2CheckBox.addItemListener(this);
				add(cp2CheckBox);
			} else {
				cp2CheckBox = null;
			}
			if (device.getConfigBits().isCp1()) {
				cp1CheckBox = new JCheckBox("CP1");
				cp1CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP1_TEXT"));
				cp1CheckBox.addItemListener(this);
				add(cp1CheckBox);
			} else {
				cp1CheckBox = null;
			}
			if (device.getConfigBits().isCp0()) {
				cp0CheckBox = new JCheckBox("CP0");
				cp0CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP0_TEXT"));
				cp0CheckBox.addItemListener(this);
				add(cp0CheckBox);
			} else {
				cp0CheckBox = null;
			}
			if (device.getConfigBits().isCp()) {
				cpCheckBox = new JCheckBox("CP");
				cpCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP_TEXT"));
				cpCheckBox.addItemListener(this);
				add(cpCheckBox);
			} else {
				cpCheckBox = null;
			}
			if (device.getConfigBits().isCpd()) {
				cpdCheckBox = new JCheckBox("CPD");
				cpdCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CPD_TEXT"));
				cpdCheckBox.addItemListener(this);
				add(cpdCheckBox);
			} else {
				cpdCheckBox = null;
			}
			if (device.getConfigBits().isCpb()) {
				cpbCheckBox = new JCheckBox("CPB");
				cpbCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CPB_TEXT"));
				cpbCheckBox.addItemListener(this);
				add(cpbCheckBox);
			} else {
				cpbCheckBox = null;
			}
		}

		/**
		 * Reads CONFIG5L for the CP boxes, then CONFIG5H for CPD and CPB.
		 */
		private void selectConfig() {

			int conf = bootloader.getConfig(device.loConfigMem + CONFIG5L) & 0xff;

			if (cp7CheckBox != null) {
				if ((conf & 0x80) > 0)
					cp7CheckBox.setSelected(true);
				else
					cp7CheckBox.setSelected(false);
			}
			if (cp6CheckBox != null) {
				if ((conf & 0x40) > 0)
					cp6CheckBox.setSelected(true);
				else
					cp6CheckBox.setSelected(false);
			}
			if (cp5CheckBox != null) {
				if ((conf & 0x20) > 0)
					cp5CheckBox.setSelected(true);
				else
					cp5CheckBox.setSelected(false);
			}
			if (cp4CheckBox != null) {
				if ((conf & 0x10) > 0)
					cp4CheckBox.setSelected(true);
				else
					cp4CheckBox.setSelected(false);
			}
			if (cp3CheckBox != null) {
				if ((conf & 0x08) > 0)
					cp3CheckBox.setSelected(true);
				else
					cp3CheckBox.setSelected(false);
			}
			if (cp2CheckBox != null) {
				if ((conf & 0x04) > 0)
					cp2CheckBox.setSelected(true);
				else
					cp2CheckBox.setSelected(false);
			}
			if (cp1CheckBox != null) {
				if ((conf & 0x02) > 0)
					cp1CheckBox.setSelected(true);
				else
					cp1CheckBox.setSelected(false);
			}
			if (cp0CheckBox != null) {
				if ((conf & 0x01) > 0)
					cp0CheckBox.setSelected(true);
				else
					cp0CheckBox.setSelected(false);
			}
			// CP reads bit 0, the same bit as CP0.
			if (cpCheckBox != null) {
				if ((conf & 0x01) > 0)
					cpCheckBox.setSelected(true);
				else
					cpCheckBox.setSelected(false);
			}

			conf = bootloader.getConfig(device.loConfigMem + CONFIG5H) & 0xff;

			if (cpdCheckBox != null) {
				if ((conf & 0x80) > 0)
					cpdCheckBox.setSelected(true);
				else
					cpdCheckBox.setSelected(false);
			}
			if (cpbCheckBox != null) {
				if ((conf & 0x40) > 0)
					cpbCheckBox.setSelected(true);
				else
					cpbCheckBox.setSelected(false);
			}
		}

		/**
		 * Rebuilds all of config on any change here.
		 */
		public void itemStateChanged(ItemEvent e) {
			setConfiguration();
		}
	}

	// Inner class for CONFIG6L and CONFIG6H config bytes in 18F-series
	class Config6Panel extends JPanel implements ItemListener {
		static final long serialVersionUID = 0L;

		/**
		 * Adds WRT7 down to WRT0, then WRTD, WRTB and WRTC, each only when the descriptor has it.
		 */
		public Config6Panel() {
			super();

			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG6L & CONFIG6H"));
			if (device.getConfigBits().isWrt7()) {
				wrt7CheckBox = new JCheckBox("WRT7");
				wrt7CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT7_TEXT"));
				wrt7CheckBox.addItemListener(this);
				add(wrt7CheckBox);
			} else {
				wrt7CheckBox = null;
			}
			if (device.getConfigBits().isWrt6()) {
				wrt6CheckBox = new JCheckBox("WRT6");
				wrt6CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT6_TEXT"));
				wrt6CheckBox.addItemListener(this);
				add(wrt6CheckBox);
			} else {
				wrt6CheckBox = null;
			}
			if (device.getConfigBits().isWrt5()) {
				wrt5CheckBox = new JCheckBox("WRT5");
				wrt5CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT5_TEXT"));
				wrt5CheckBox.addItemListener(this);
				add(wrt5CheckBox);
			} else {
				wrt5CheckBox = null;
			}
			if (device.getConfigBits().isWrt4()) {
				wrt4CheckBox = new JCheckBox("WRT4");
				wrt4CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT4_TEXT"));
				wrt4CheckBox.addItemListener(this);
				add(wrt4CheckBox);
			} else {
				wrt4CheckBox = null;
			}
			if (device.getConfigBits().isWrt3()) {
				wrt3CheckBox = new JCheckBox("WRT3");
				wrt3CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT3_TEXT"));
				wrt3CheckBox.addItemListener(this);
				add(wrt3CheckBox);
			} else {
				wrt3CheckBox = null;
			}
			if (device.getConfigBits().isWrt2()) {
				wrt2CheckBox = new JCheckBox("WRT2");
				wrt2CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT2_TEXT"));
				wrt2CheckBox.addItemListener(this);
				add(wrt2CheckBox);
			} else {
				wrt2CheckBox = null;
			}
			if (device.getConfigBits().isWrt1()) {
				wrt1CheckBox = new JCheckBox("WRT1");
				wrt1CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT1_TEXT"));
				wrt1CheckBox.addItemListener(this);
				add(wrt1CheckBox);
			} else {
				wrt1CheckBox = null;
			}
			if (device.getConfigBits().isWrt0()) {
				wrt0CheckBox = new JCheckBox("WRT0");
				wrt0CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT0_TEXT"));
				wrt0CheckBox.addItemListener(this);
				add(wrt0CheckBox);
			} else {
				wrt0CheckBox = null;
			}
			if (device.getConfigBits().isWrtd()) {
				wrtdCheckBox = new JCheckBox("WRTD");
				wrtdCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRTD_TEXT"));
				wrtdCheckBox.addItemListener(this);
				add(wrtdCheckBox);
			} else {
				wrtdCheckBox = null;
			}
			if (device.getConfigBits().isWrtb()) {
				wrtbCheckBox = new JCheckBox("WRTB");
				wrtbCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRTB_TEXT"));
				wrtbCheckBox.addItemListener(this);
				add(wrtbCheckBox);
			} else {
				wrtbCheckBox = null;
			}
			if (device.getConfigBits().isWrtc()) {
				wrtcCheckBox = new JCheckBox("WRTC");
				wrtcCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRTC_TEXT"));
				wrtcCheckBox.addItemListener(this);
				add(wrtcCheckBox);
			} else {
				wrtcCheckBox = null;
			}
		}

		/**
		 * Reads CONFIG6L for WRT0..WRT7, then CONFIG6H for WRTD, WRTB and WRTC.
		 */
		private void selectConfig() {

			int conf = bootloader.getConfig(device.loConfigMem + CONFIG6L) & 0xff;

			if (wrt7CheckBox != null) {
				if ((conf & 0x80) > 0)
					wrt7CheckBox.setSelected(true);
				else
					wrt7CheckBox.setSelected(false);
			}
			if (wrt6CheckBox != null) {
				if ((conf & 0x40) > 0)
					wrt6CheckBox.setSelected(true);
				else
					wrt6CheckBox.setSelected(false);
			}
			if (wrt5CheckBox != null) {
				if ((conf & 0x20) > 0)
					wrt5CheckBox.setSelected(true);
				else
					wrt5CheckBox.setSelected(false);
			}
			if (wrt4CheckBox != null) {
				if ((conf & 0x10) > 0)
					wrt4CheckBox.setSelected(true);
				else
					wrt4CheckBox.setSelected(false);
			}
			if (wrt3CheckBox != null) {
				if ((conf & 0x08) > 0)
					wrt3CheckBox.setSelected(true);
				else
					wrt3CheckBox.setSelected(false);
			}
			if (wrt2CheckBox != null) {
				if ((conf & 0x04) > 0)
					wrt2CheckBox.setSelected(true);
				else
					wrt2CheckBox.setSelected(false);
			}
			if (wrt1CheckBox != null) {
				if ((conf & 0x02) > 0)
					wrt1CheckBox.setSelected(true);
				else
					wrt1CheckBox.setSelected(false);
			}
			if (wrt0CheckBox != null) {
				if ((conf & 0x01) > 0)
					wrt0CheckBox.setSelected(true);
				else
					wrt0CheckBox.setSelected(false);
			}

			conf = bootloader.getConfig(device.loConfigMem + CONFIG6H) & 0xff;

			if (wrtdCheckBox != null) {
				if ((conf & 0x80) > 0)
					wrtdCheckBox.setSelected(true);
				else
					wrtdCheckBox.setSelected(false);
			}
			if (wrtbCheckBox != null) {
				if ((conf & 0x40) > 0)
					wrtbCheckBox.setSelected(true);
				else
					wrtbCheckBox.setSelected(false);
			}
			if (wrtcCheckBox != null) {
				if ((conf & 0x20) > 0)
					wrtcCheckBox.setSelected(true);
				else
					wrtcCheckBox.setSelected(false);
			}
		}

		/**
		 * Rebuilds all of config on any change here.
		 */
		public void itemStateChanged(ItemEvent e) {
			setConfiguration();
		}
	}

	// Inner class for CONFIG7L and CONFIG7H config bytes in 18F-series
	class Config7Panel extends JPanel implements ItemListener {
		static final long serialVersionUID = 0L;

		/**
		 * Adds EBTR7 down to EBTR0, then EBTR and EBTRB, each only when the descriptor has it.
		 */
		public Config7Panel() {
			super();

			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG7L & CONFIG7H"));
			if (device.getConfigBits().isEbtr7()) {
				ebtr7CheckBox = new JCheckBox("EBTR7");
				ebtr7CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR7_TEXT"));
				ebtr7CheckBox.addItemListener(this);
				add(ebtr7CheckBox);
			} else {
				ebtr7CheckBox = null;
			}
			if (device.getConfigBits().isEbtr6()) {
				ebtr6CheckBox = new JCheckBox("EBTR6");
				ebtr6CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR6_TEXT"));
				ebtr6CheckBox.addItemListener(this);
				add(ebtr6CheckBox);
			} else {
				ebtr6CheckBox = null;
			}
			if (device.getConfigBits().isEbtr5()) {
				ebtr5CheckBox = new JCheckBox("EBTR5");
				ebtr5CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR5_TEXT"));
				ebtr5CheckBox.addItemListener(this);
				add(ebtr5CheckBox);
			} else {
				ebtr5CheckBox = null;
			}
			if (device.getConfigBits().isEbtr4()) {
				ebtr4CheckBox = new JCheckBox("EBTR4");
				ebtr4CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR4_TEXT"));
				ebtr4CheckBox.addItemListener(this);
				add(ebtr4CheckBox);
			} else {
				ebtr4CheckBox = null;
			}
			if (device.getConfigBits().isEbtr3()) {
				ebtr3CheckBox = new JCheckBox("EBTR3");
				ebtr3CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR3_TEXT"));
				ebtr3CheckBox.addItemListener(this);
				add(ebtr3CheckBox);
			} else {
				ebtr3CheckBox = null;
			}
			if (device.getConfigBits().isEbtr2()) {
				ebtr2CheckBox = new JCheckBox("EBTR2");
				ebtr2CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR2_TEXT"));
				ebtr2CheckBox.addItemListener(this);
				add(ebtr2CheckBox);
			} else {
				ebtr2CheckBox = null;
			}
			if (device.getConfigBits().isEbtr1()) {
				ebtr1CheckBox = new JCheckBox("EBTR1");
				ebtr1CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR1_TEXT"));
				ebtr1CheckBox.addItemListener(this);
				add(ebtr1CheckBox);
			} else {
				ebtr1CheckBox = null;
			}
			if (device.getConfigBits().isEbtr0()) {
				ebtr0CheckBox = new JCheckBox("EBTR0");
				ebtr0CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR0_TEXT"));
				ebtr0CheckBox.addItemListener(this);
				add(ebtr0CheckBox);
			} else {
				ebtr0CheckBox = null;
			}
			// The EBTR box reuses the EBTR0 tooltip text.
			if (device.getConfigBits().isEbtr()) {
				ebtrCheckBox = new JCheckBox("EBTR");
				ebtrCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR0_TEXT"));
				ebtrCheckBox.addItemListener(this);
				add(ebtrCheckBox);
			} else {
				ebtrCheckBox = null;
			}

			if (device.getConfigBits().isEbtrb()) {
				ebtrbCheckBox = new JCheckBox("EBTRB");
				ebtrbCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTRB_TEXT"));
				ebtrbCheckBox.addItemListener(this);
				add(ebtrbCheckBox);
			} else {
				ebtrbCheckBox = null;
			}
		}

		/**
		 * Reads CONFIG7L for the EBTR boxes, then CONFIG7H for EBTRB.
		 */
		private void selectConfig() {

			int conf = bootloader.getConfig(device.loConfigMem + CONFIG7L) & 0xff;

			// Inside this block, EBTR6 to EBTR4 are set without their own null tests, so a device
			// that reports EBTR7 must also report those three.
			if (ebtr7CheckBox != null) {
				if ((conf & 0x80) > 0)
					ebtr7CheckBox.setSelected(true);
				else
					ebtr7CheckBox.setSelected(false);
				if ((conf & 0x40) > 0)
					ebtr6CheckBox.setSelected(true);
				else
					ebtr6CheckBox.setSelected(false);
				if ((conf & 0x20) > 0)
					ebtr5CheckBox.setSelected(true);
				else
					ebtr5CheckBox.setSelected(false);
				if ((conf & 0x10) > 0)
					ebtr4CheckBox.setSelected(true);
				else
					ebtr4CheckBox.setSelected(false);
			}
			if (ebtr3CheckBox != null) {
				if ((conf & 0x08) > 0)
					ebtr3CheckBox.setSelected(true);
				else
					ebtr3CheckBox.setSelected(false);
			}
			if (ebtr2CheckBox != null) {
				if ((conf & 0x04) > 0)
					ebtr2CheckBox.setSelected(true);
				else
					ebtr2CheckBox.setSelected(false);
			}
			if (ebtr1CheckBox != null) {
				if ((conf & 0x02) > 0)
					ebtr1CheckBox.setSelected(true);
				else
					ebtr1CheckBox.setSelected(false);
			}
			if (ebtr0CheckBox != null) {
				if ((conf & 0x01) > 0)
					ebtr0CheckBox.setSelected(true);
				else
					ebtr0CheckBox.setSelected(false);
			}
			// EBTR reads bit 0, the same bit as EBTR0.
			if (ebtrCheckBox != null) {
				if ((conf & 0x01) > 0)
					ebtrCheckBox.setSelected(true);
				else
					ebtrCheckBox.setSelected(false);
			}

			conf = bootloader.getConfig(device.loConfigMem + CONFIG7H) & 0xff;

			if (ebtrbCheckBox != null) {
				// 1 << 6 is 0x40, the bit setConfiguration writes for EBTRB.
				if ((conf & (1 << 6)) > 0)
					ebtrbCheckBox.setSelected(true);
				else
					ebtrbCheckBox.setSelected(false);
			}
		}

		/**
		 * Rebuilds all of config on any change here.
		 */
		public void itemStateChanged(ItemEvent e) {
			setConfiguration();
		}
	}

	/**
	 * Handles both buttons by their label text. Closing the window from its frame reaches neither
	 * branch, so nothing is written.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals(BootloaderResourceBundle.getString("OK_TEXT"))) {
			// Writes every byte in the range, including those no widget touched, which still hold
			// the values read at construction.
			for (int i = device.loConfigMem; i <= device.hiConfigMem; ++i) {
				bootloader.loadConfig(i, config[i - device.loConfigMem]);
			}
		}
		// Runs for both buttons. Hiding the modal dialog lets the constructor's setVisible(true)
		// call return.
		setVisible(false);
		dispose();
	}
}
