/*
 * Shows a modal dialog for editing a PIC's configuration bytes: it copies them from the bootloader
 * into a working array, builds one titled panel per register pair whose widgets exist only for the
 * features the device reports, seeds each widget from the bootloader's values, and on OK writes
 * the array back one byte per address. Every item change in any panel calls setConfiguration,
 * which rebuilds the whole array from the shared widget fields. The array must be filled before
 * the panels are built, and every panel must be built before any is seeded, because seeding check
 * boxes fires item events that read widgets of all panels.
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
import javax.swing.SwingConstants;

/**
 * This is the dialog for changing the PICmicro configuration.
 * 
 */
public class ConfigDialog extends JDialog implements ActionListener {

	static final long serialVersionUID = 0L;

	/* These define the dialog size */
	private final int WIDTH = 750;
	/**
	 * Together with WIDTH this fixes the dialog size and the centering offset used in the
	 * constructor; on a 1920 by 1080 screen the corner lands at 960 - 375 = 585 and 540 - 275 =
	 * 265.
	 */
	private final int HEIGHT = 550;

	/* These are for the configuration panels. */
	private static final int CONFIG1L = 0;
	/**
	 * Each index is one more than the last, so CONFIG1L to CONFIG7H run 0 to 13. They index the
	 * config array and, added to loConfigMem, give the addresses read through getConfig.
	 * setConfiguration writes config[CONFIG7H] on every run, so the array needs at least 14 bytes.
	 */
	private static final int CONFIG1H = CONFIG1L + 1;
	private static final int CONFIG2L = CONFIG1H + 1;
	private static final int CONFIG2H = CONFIG2L + 1;
	private static final int CONFIG3L = CONFIG2H + 1;
	private static final int CONFIG3H = CONFIG3L + 1;
	private static final int CONFIG4L = CONFIG3H + 1;
	private static final int CONFIG4H = CONFIG4L + 1;
	private static final int CONFIG5L = CONFIG4H + 1;
	private static final int CONFIG5H = CONFIG5L + 1;
	private static final int CONFIG6L = CONFIG5H + 1;
	private static final int CONFIG6H = CONFIG6L + 1;
	private static final int CONFIG7L = CONFIG6H + 1;
	/**
	 * CONFIG7H is 13, the highest slot any method here touches.
	 */
	private static final int CONFIG7H = CONFIG7L + 1;

	/* These are various configuration widgets. */
	private JCheckBox usbpllCheckBox;
	/**
	 * Created by initCpudivChoice and refilled whenever the FOSC choice changes, so its list and
	 * its selected index depend on the FOSC code; its index goes into CONFIG1L bits 3-4.
	 */
	private Choice cpudivChoice;
	/**
	 * Its index is written straight into CONFIG1L bits 0-2, and its eight entries give codes 0 to
	 * 7.
	 */
	private Choice plldivChoice;
	private JCheckBox iesoCheckBox;
	private JCheckBox fcmenCheckBox;
	private JCheckBox oscsenCheckBox;
	/**
	 * The selected position is the FOSC field value itself, so the order in which Config1Panel
	 * adds entries is the encoding; the non-CPUDIV list has 8 entries on isFosc20 devices and 16
	 * otherwise, and the CPUDIV list has 16.
	 */
	private Choice foscChoice;
	/**
	 * Created only when the device reports VREGEN; otherwise the field keeps its initial null, so
	 * setConfiguration clears CONFIG2L bit 5.
	 */
	private JCheckBox vregenCheckBox;
	/**
	 * Created unconditionally by Config2Panel, so setConfiguration and Config2Panel.selectConfig
	 * use it without a null check; its index lands in CONFIG2L bits 3-4 or bits 2-3, depending on
	 * isBoren10.
	 */
	private Choice borvChoice;
	/**
	 * Created only when isBoren holds; otherwise it stays null.
	 */
	private JCheckBox bodenCheckBox;
	/**
	 * Non-null exactly when isBoren10 holds; its index fills CONFIG2L bits 1-2, which include the
	 * bit that BODEN writes.
	 */
	private Choice borenChoice;
	/**
	 * Created unconditionally, so setConfiguration's null test on it never fails.
	 */
	private JCheckBox pwrtenCheckBox;
	private JCheckBox winenCheckBox;
	/**
	 * Created unconditionally, with 8 entries on three-bit devices and 16 when isWdtps30 holds,
	 * written to CONFIG2H starting at bit 1.
	 */
	private Choice wdtpChoice;
	private JCheckBox wdtenCheckBox;
	private JCheckBox waitCheckBox;
	private JCheckBox bwCheckBox;
	/**
	 * Its index fills CONFIG3L bits 4-5, a range that GPTREN, NOTT1OSCMX and HPOL also write.
	 */
	private Choice abwChoice;
	private JCheckBox gptrenCheckBox;
	private JCheckBox nott1oscmxCheckBox;
	private JCheckBox hpolCheckBox;
	private JCheckBox lpolCheckBox;
	private JCheckBox pwmpinCheckBox;
	/**
	 * Its index fills CONFIG3L from bit 0; the read in Config3LPanel.selectConfig takes only bits
	 * 0-1.
	 */
	private Choice pmChoice;
	private JCheckBox mclreCheckBox;
	private JCheckBox exclkmxCheckBox;
	private JCheckBox pwm4mxCheckBox;
	private JCheckBox sspmxCheckBox;
	private JCheckBox lpt1oscCheckBox;
	private JCheckBox eccpmxCheckBox;
	private JCheckBox t1oscmxCheckBox;
	private JCheckBox pbadenCheckBox;
	private JCheckBox fltamxCheckBox;
	private JCheckBox ccp2mxCheckBox;
	/**
	 * Created unconditionally in Config4LPanel, like lvpCheckBox and stvrenCheckBox, which is why
	 * setConfiguration tests these three boxes without a null check.
	 */
	private JCheckBox debugCheckBox;
	private JCheckBox xinstCheckBox;
	/**
	 * Its index fills CONFIG4L bits 4-5.
	 */
	private Choice bbsizChoice;
	private JCheckBox icprtCheckBox;
	private JCheckBox lvpCheckBox;
	private JCheckBox stvrenCheckBox;
	/**
	 * Shares CONFIG5L bit 0 with cp0CheckBox.
	 */
	private JCheckBox cpCheckBox;
	private JCheckBox cp0CheckBox;
	private JCheckBox cp1CheckBox;
	private JCheckBox cp2CheckBox;
	private JCheckBox cp3CheckBox;
	private JCheckBox cp4CheckBox;
	private JCheckBox cp5CheckBox;
	private JCheckBox cp6CheckBox;
	private JCheckBox cp7CheckBox;
	private JCheckBox cpbCheckBox;
	private JCheckBox cpdCheckBox;
	private JCheckBox wrt0CheckBox;
	private JCheckBox wrt1CheckBox;
	private JCheckBox wrt2CheckBox;
	private JCheckBox wrt3CheckBox;
	private JCheckBox wrt4CheckBox;
	private JCheckBox wrt5CheckBox;
	private JCheckBox wrt6CheckBox;
	private JCheckBox wrt7CheckBox;
	private JCheckBox wrtcCheckBox;
	private JCheckBox wrtbCheckBox;
	private JCheckBox wrtdCheckBox;
	/**
	 * Shares CONFIG7L bit 0 with ebtr0CheckBox.
	 */
	private JCheckBox ebtrCheckBox;
	private JCheckBox ebtr0CheckBox;
	private JCheckBox ebtr1CheckBox;
	private JCheckBox ebtr2CheckBox;
	private JCheckBox ebtr3CheckBox;
	private JCheckBox ebtr4CheckBox;
	private JCheckBox ebtr5CheckBox;
	private JCheckBox ebtr6CheckBox;
	private JCheckBox ebtr7CheckBox;
	private JCheckBox ebtrbCheckBox;

	/* The incoming bootloader and PIC device. */
	private Bootloader bootloader;
	/**
	 * Source of every feature flag that decides which widgets exist and which bit layout
	 * setConfiguration uses.
	 */
	private PicDevice device;
	/**
	 * Working copy of the configuration bytes, with slot 0 holding the byte at loConfigMem; the
	 * panels edit only this array, and actionPerformed copies it back to the bootloader on OK.
	 */
	private byte[] config;

	/**
	 * Create a new ConfigDialog.
	 */
	public ConfigDialog(Bootloader bootloader, SerialConnection connection) {
		// Passing true makes the dialog modal and owned by the bootloader window, so
		// setVisible(true) at the end of this constructor blocks the caller until the dialog is
		// hidden.
		super(bootloader, true);

		Container contentPane = getContentPane();

		JPanel configPanel = new JPanel();
		// Eight rows, one per possible panel; GridLayout keeps eight rows when a conditional panel
		// is left out, leaving blank rows at the bottom.
		configPanel.setLayout(new GridLayout(8, 1));

		/* Get configuration. */
		this.bootloader = bootloader;
		device = bootloader.getDevice();
		// Both bounds are inclusive, so the array holds hi - lo + 1 bytes; a range of 0 to 13
		// would give exactly the 14 slots that the index constants need.
		config = new byte[device.hiConfigMem - device.loConfigMem + 1];
		// Copies the byte at address i into slot i - loConfigMem, so slot 0 is CONFIG1L and the
		// index constants line up with array slots.
		for (int i = device.loConfigMem; i <= device.hiConfigMem; ++i)
			config[i - device.loConfigMem] = bootloader.getConfig(i);

		/* These panels have the configuration information. */
		Config1Panel config1Panel = new Config1Panel();
		// All eight panels are built even for features the device lacks, since each constructor
		// assigns its widget fields, null for absent features, and setConfiguration reads all of
		// them.
		Config2Panel config2Panel = new Config2Panel();
		Config3LPanel config3LPanel = new Config3LPanel();
		Config3HPanel config3HPanel = new Config3HPanel();
		Config4LPanel config4LPanel = new Config4LPanel();
		Config5Panel config5Panel = new Config5Panel();
		Config6Panel config6Panel = new Config6Panel();
		Config7Panel config7Panel = new Config7Panel();

		/* Select proper configuration. */
		config1Panel.selectConfig();
		// Seeding starts only after every panel exists. setSelected on a check box fires its item
		// listener when the state changes, and that listener runs setConfiguration over widgets
		// from all panels, including debugCheckBox and lvpCheckBox, which it uses without null
		// checks. Choice.select fires no item event, so seeding a choice on its own does not
		// rebuild the array.
		config2Panel.selectConfig();
		config3LPanel.selectConfig();
		config3HPanel.selectConfig();
		config4LPanel.selectConfig();
		config5Panel.selectConfig();
		config6Panel.selectConfig();
		config7Panel.selectConfig();

		/* Add the configuration panels in the right order. */
		configPanel.add(config1Panel);
		configPanel.add(config2Panel);
		// Config3LPanel is shown only if one of these seven flags holds, but it is constructed and
		// seeded either way, so its widgets still feed setConfiguration when it is not shown.
		if (device.getConfigBits().isWait()
				|| device.getConfigBits().isBw()
				|| device.getConfigBits().isNott1oscmx()
				|| device.getConfigBits().isHpol()
				|| device.getConfigBits().isLpol()
				|| device.getConfigBits().isPwmpin()
				|| device.getConfigBits().isPm())
			configPanel.add(config3LPanel);

		// The same rule applies to Config3HPanel with ten flags; panels 1, 2, 4, 5 and 7 are added
		// unconditionally.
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
		configPanel.add(config4LPanel);
		configPanel.add(config5Panel);
		// Config6Panel is added only when WRT0 or WRTB exists; any other write-protect boxes it
		// created still take part in setConfiguration.
		if (device.getConfigBits().isWrt0() || device.getConfigBits().isWrtb())
			configPanel.add(config6Panel);
		configPanel.add(config7Panel);

		/* Do the layout. */
		contentPane.add(configPanel, BorderLayout.CENTER);

		/* Add the buttons. */
		JPanel buttons = new JPanel();
		// actionPerformed tells OK from Cancel by comparing the action command with OK_TEXT. A
		// JButton with no explicit command reports its label, so this label and that comparison
		// must remain the same string.
		JButton okButton = new JButton(
				BootloaderResourceBundle.getString("OK_TEXT"));
		okButton.addActionListener(this);
		buttons.add(okButton);

		JButton cancelButton = new JButton(BootloaderResourceBundle
				.getString("CANCEL_TEXT"));
		// Cancel needs no test of its own, because any command other than OK_TEXT skips the
		// write-back.
		cancelButton.addActionListener(this);
		buttons.add(cancelButton);

		contentPane.add(buttons, BorderLayout.SOUTH);

		/* Set the dialog height and width. */
		setSize(WIDTH, HEIGHT);
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers on the fixed WIDTH and HEIGHT rather than the actual size; on a screen smaller
		// than 750 by 550 the coordinates become negative.
		setLocation(size.width / 2 - WIDTH / 2, size.height / 2 - HEIGHT / 2);

		setTitle(BootloaderResourceBundle.getString("EDIT_CONFIGURATION_TEXT"));
		// Because the dialog is modal, this call returns only once the dialog is hidden, either by
		// actionPerformed or by closing the window, which writes nothing back.
		setVisible(true);
	}

	/**
	 * Set the PIC configuration.
	 */
	private void setConfiguration() {
		/* Set USBPLL. */
		if (usbpllCheckBox != null && usbpllCheckBox.isSelected()) {
			// setConfiguration rebuilds every field of the working array from the widgets on each
			// call and sends nothing to the device. A null check box takes the else branch, so the
			// bit of a feature this device lacks is cleared, unless an earlier widget writes that
			// bit for a feature the device has. Compound operators on a byte
			// narrow the int result back to eight bits, so setting 0x80 leaves the byte negative.
			config[CONFIG1L] |= 0x20;
		} else {
			// 0xdf is 0x20 removed from a full byte, and every clear mask in this method is built
			// the same way, e.g. 0x7f clears 0x80 and 0xfe clears 0x01.
			config[CONFIG1L] &= 0xdf;
		}

		/* Set CPU prescale. */
		if (device.getConfigBits().isCpudiv()) {
			/* First clear the prescale. */
			config[CONFIG1L] &= 0xe7;

			/* Now set the prescale. */
			config[CONFIG1L] |= (cpudivChoice.getSelectedIndex() << 3);
		}

		/* Set PLL prescale. */
		if (device.getConfigBits().isPlldiv()) {
			/* First clear the prescale. */
			config[CONFIG1L] &= 0xf8;

			/* Now set the prescale. */
			config[CONFIG1L] |= plldivChoice.getSelectedIndex();
		}

		/* Set IESO. */
		if (iesoCheckBox != null && iesoCheckBox.isSelected()) {
			// CONFIG1H as written here: IESO in bit 7, FCMEN in bit 6, OSCSEN in bit 5, and FOSC
			// from bit 0.
			config[CONFIG1H] |= 0x80;
		} else {
			config[CONFIG1H] &= 0x7f;
		}

		/* Set FCMEN. */
		if (fcmenCheckBox != null && fcmenCheckBox.isSelected()) {
			config[CONFIG1H] |= 0x40;
		} else {
			config[CONFIG1H] &= 0xbf;
		}

		/* Set OSCSEN. */
		if (oscsenCheckBox != null && oscsenCheckBox.isSelected()) {
			config[CONFIG1H] |= 0x20;
		} else {
			config[CONFIG1H] &= 0xdf;
		}

		/* Set FOSC. */
		if (device.getConfigBits().isFosc20()
				|| device.getConfigBits().isFosc30()) {
			// FOSC30 devices use a four-bit field and the rest a three-bit one; ~mask & 0xff keeps
			// the complement within a byte, e.g. ~0x07 & 0xff = 0xf8, so only bits 0-2 are cleared
			// before the choice index is ORed in as the new code.
			int mask = (device.getConfigBits().isFosc30()) ? 0x0f : 0x07;

			/* First clear the FOSC bits. */
			config[CONFIG1H] &= ~mask & 0xff;

			/* Set FOSC. */
			config[CONFIG1H] |= foscChoice.getSelectedIndex();
		}

		/* Set VREGEN. */
		if (vregenCheckBox != null && vregenCheckBox.isSelected()) {
			// CONFIG2L as written: VREGEN in bit 5, BORV in bits 3-4 on isBoren10 devices or bits
			// 2-3 otherwise, BOREN in bits 1-2 or BODEN in bit 1, and PWRTEN in bit 0. The BORV
			// block below runs on every call and uses borvChoice without a null check.
			config[CONFIG2L] |= 0x20;
		} else {
			config[CONFIG2L] &= 0xdf;
		}

		/* Set BOR voltage. */
		if (device.getConfigBits().isBoren10()) {
			/* First clear the BOR voltage bits. */
			config[CONFIG2L] &= 0xe7;

			/* Now set them appropriately. */
			config[CONFIG2L] |= (borvChoice.getSelectedIndex() << 3);
		} else {
			/* First clear the BOR voltage bits. */
			config[CONFIG2L] &= 0xf3;

			/* Set the BOR voltage. */
			config[CONFIG2L] |= (borvChoice.getSelectedIndex() << 2);
		}

		/* Set BODEN. */
		if (bodenCheckBox != null && bodenCheckBox.isSelected()) {
			// By this point BORV has gone into bits 3-4 on isBoren10 devices (index 2 gives 0x10)
			// or into bits 2-3 otherwise (index 2 gives 0x08); BODEN then takes bit 1.
			config[CONFIG2L] |= 0x02;
		} else {
			// A missing BODEN box clears bit 1 here, but the BOREN step below runs afterwards and
			// rewrites bits 1-2, so on isBoren10 devices the choice decides that bit; e.g. BOREN
			// index 3 sets 0x06.
			config[CONFIG2L] &= 0xfd;
		}

		/* Set BOREN. */
		if (borenChoice != null) {
			/* First clear BOREN. */
			config[CONFIG2L] &= 0xf9;

			/* Set BOREN appropriately. */
			config[CONFIG2L] |= (borenChoice.getSelectedIndex() << 1);
		}

		/* Set PWRTEN. */
		if (pwrtenCheckBox != null && pwrtenCheckBox.isSelected()) {
			// PWRTEN runs last in CONFIG2L and owns only bit 0, so it leaves BORV and BOREN
			// untouched.
			config[CONFIG2L] |= 0x01;
		} else {
			config[CONFIG2L] &= 0xfe;
		}

		/* Set WINEN. */
		if (winenCheckBox != null && winenCheckBox.isSelected()) {
			// CONFIG2H: WINEN in bit 5, WDTPS starting at bit 1, and WDTEN in bit 0.
			config[CONFIG2H] |= 0x20;
		} else {
			config[CONFIG2H] &= 0xdf;
		}

		/* Set WDTPS. */
		if (wdtpChoice != null) {

			if (device.getConfigBits().isWdtps30()) {
				// 0xe1 clears bits 1-4 for the four-bit postscaler, while 0xf1 below clears only
				// bits 1-3; in both cases WINEN in bit 5 is kept.
				config[CONFIG2H] &= 0xe1;
			} else {
				config[CONFIG2H] &= 0xf1;
			}

			// The shift aligns the index with bit 1; e.g. "1:256", index 8, becomes 0x10, and
			// "1:128", index 7, becomes 0x0e.
			config[CONFIG2H] |= (wdtpChoice.getSelectedIndex() << 1);
		}

		/* Set WDTEN. */
		if (wdtenCheckBox != null && wdtenCheckBox.isSelected()) {
			config[CONFIG2H] |= 0x01;
		} else {
			config[CONFIG2H] &= 0xfe;
		}

		/* Set WAIT. */
		if (waitCheckBox != null && waitCheckBox.isSelected()) {
			// CONFIG3L as written: WAIT in bit 7, BW in bit 6, ABW in bits 4-5, GPTREN or
			// NOTT1OSCMX in bit 5, HPOL in bit 4, LPOL in bit 3, PWMPIN in bit 2, and PM from bit
			// 0. Where these ranges overlap, later steps overwrite earlier ones.
			config[CONFIG3L] |= 0x80;
		} else {
			config[CONFIG3L] &= 0x7f;
		}

		/* Set BW. */
		if (bwCheckBox != null && bwCheckBox.isSelected()) {
			config[CONFIG3L] |= 0x40;
		} else {
			config[CONFIG3L] &= 0xbf;
		}

		/* Set ABW. */
		if (abwChoice != null) {
			/* First clear ABW. */
			config[CONFIG3L] &= 0xcf;

			/* Set ABW. */
			config[CONFIG3L] |= (abwChoice.getSelectedIndex() << 4);
		}

		/* Set GPTREN. */
		if (gptrenCheckBox != null && gptrenCheckBox.isSelected()) {
			// GPTREN and NOTT1OSCMX share bit 5, so each clears it only when its own box exists;
			// an absent widget leaves the bit as ABW or the other box set it.
			config[CONFIG3L] |= 0x20;
		} else if (gptrenCheckBox != null) {
			config[CONFIG3L] &= 0xdf;
		}

		/* Set NOTT1OSCMX. */
		if (nott1oscmxCheckBox != null && nott1oscmxCheckBox.isSelected()) {
			config[CONFIG3L] |= 0x20;
		} else if (nott1oscmxCheckBox != null) {
			config[CONFIG3L] &= 0xdf;
		}

		/* Set HPOL. */
		if (hpolCheckBox != null && hpolCheckBox.isSelected()) {
			// HPOL shares bit 4 with the low ABW bit; when both exist, the check box decides that
			// bit because it runs after ABW.
			config[CONFIG3L] |= 0x10;
		} else if (hpolCheckBox != null) {
			config[CONFIG3L] &= 0xef;
		}

		/* Set LPOL. */
		if (lpolCheckBox != null && lpolCheckBox.isSelected()) {
			// LPOL uses a plain else, so a missing LPOL box clears bit 3.
			config[CONFIG3L] |= 0x08;
		} else {
			config[CONFIG3L] &= 0xf7;
		}

		/* Set PWMPIN. */
		if (pwmpinCheckBox != null && pwmpinCheckBox.isSelected()) {
			config[CONFIG3L] |= 0x04;
		} else {
			config[CONFIG3L] &= 0xfb;
		}

		/* Set PM. */
		if (pmChoice != null) {
			/* First clear PM. */
			config[CONFIG3L] &= 0xf8;

			/* Set PM. */
			config[CONFIG3L] |= (pmChoice.getSelectedIndex());
		}

		/* Set MCLRE. */
		if (mclreCheckBox != null && mclreCheckBox.isSelected()) {
			// CONFIG3H as written: MCLRE in bit 7, EXCLKMX in bit 4, PWM4MX in bit 3, SSPMX or
			// LPT1OSC in bit 2, PBADEN, T1OSCMX or ECCPMX in bit 1, and FLTAMX or CCP2MX in bit 0.
			config[CONFIG3H] |= 0x80;
		} else {
			config[CONFIG3H] &= 0x7f;
		}

		/* Set EXCLKMX. */
		if (exclkmxCheckBox != null && exclkmxCheckBox.isSelected()) {
			config[CONFIG3H] |= 0x10;
		} else {
			config[CONFIG3H] &= 0xef;
		}

		/* Set PWM4MX. */
		if (pwm4mxCheckBox != null && pwm4mxCheckBox.isSelected()) {
			config[CONFIG3H] |= 0x08;
		} else {
			config[CONFIG3H] &= 0xf7;
		}

		/* Set SSPMX. */
		if (sspmxCheckBox != null && sspmxCheckBox.isSelected()) {
			config[CONFIG3H] |= 0x04;
		} else {
			config[CONFIG3H] &= 0xfb;
		}

		/* Set LPT1OSC. */
		if (lpt1oscCheckBox != null && lpt1oscCheckBox.isSelected()) {
			// The first writer of each shared bit (SSPMX, PBADEN, FLTAMX) uses a plain else and
			// clears the bit when its box is missing. The later writers clear only when their own
			// box exists, so on a device with LPT1OSC alone, bit 2 follows LPT1OSC.
			config[CONFIG3H] |= 0x04;
		} else if (lpt1oscCheckBox != null) {
			config[CONFIG3H] &= 0xfb;
		}

		/* Set PBADEN. */
		if (pbadenCheckBox != null && pbadenCheckBox.isSelected()) {
			config[CONFIG3H] |= 0x02;
		} else {
			config[CONFIG3H] &= 0xfd;
		}

		/* Set T1OSCMX. */
		if (t1oscmxCheckBox != null && t1oscmxCheckBox.isSelected()) {
			config[CONFIG3H] |= 0x02;
		} else if (t1oscmxCheckBox != null) {
			config[CONFIG3H] &= 0xfd;
		}

		/* Set ECCPMX. */
		if (eccpmxCheckBox != null && eccpmxCheckBox.isSelected()) {
			// If both T1OSCMX and ECCPMX exist, ECCPMX runs last and decides bit 1.
			config[CONFIG3H] |= 0x02;
		} else if (eccpmxCheckBox != null) {
			config[CONFIG3H] &= 0xfd;
		}

		/* Set FLTAMX. */
		if (fltamxCheckBox != null && fltamxCheckBox.isSelected()) {
			config[CONFIG3H] |= 0x01;
		} else {
			config[CONFIG3H] &= 0xfe;
		}

		/* Set CCP2MX. */
		if (ccp2mxCheckBox != null && ccp2mxCheckBox.isSelected()) {
			// CCP2MX runs after FLTAMX, so when both exist CCP2MX decides bit 0.
			config[CONFIG3H] |= 0x01;
		} else if (ccp2mxCheckBox != null) {
			config[CONFIG3H] &= 0xfe;
		}

		/* Set DEBUG. */
		if (debugCheckBox.isSelected()) {
			// There is no null check because Config4LPanel creates this box unconditionally.
			// CONFIG4L: DEBUG in bit 7, XINST in bit 6, BBSIZ in bits 4-5, ICPRT in bit 5, LVP in
			// bit 2, and STVREN in bit 0.
			config[CONFIG4L] |= 0x80;
		} else {
			config[CONFIG4L] &= 0x7f;
		}

		/* Set XINST. */
		if (xinstCheckBox != null && xinstCheckBox.isSelected()) {
			config[CONFIG4L] |= 0x40;
		} else {
			config[CONFIG4L] &= 0xbf;
		}

		/* Set BBSIZ. */
		if (device.getConfigBits().isBbsiz()) {
			/* First clear BBSIZ. */
			config[CONFIG4L] &= 0xcf;

			/* Set BBSIZ. */
			config[CONFIG4L] |= (bbsizChoice.getSelectedIndex() << 4);
		}

		/* Set ICPRT. */
		if (icprtCheckBox != null && icprtCheckBox.isSelected()) {
			// ICPRT shares bit 5 with the high BBSIZ bit and overrides it when the box exists,
			// because it runs after BBSIZ; a missing ICPRT box leaves the bit as BBSIZ set it.
			config[CONFIG4L] |= 0x20;
		} else if (icprtCheckBox != null) {
			config[CONFIG4L] &= 0xdf;
		}

		/* Set LVP. */
		if (lvpCheckBox.isSelected()) {
			config[CONFIG4L] |= 0x04;
		} else {
			config[CONFIG4L] &= 0xfb;
		}

		/* Set STVREN. */
		if (stvrenCheckBox.isSelected()) {
			config[CONFIG4L] |= 0x01;
		} else {
			config[CONFIG4L] &= 0xfe;
		}

		/* Set CP. */
		if (cpCheckBox != null && cpCheckBox.isSelected()) {
			// CONFIG5L holds one protect bit per block, from CP0 in bit 0 up to CP7 in bit 7; the
			// single CP box shares bit 0 with CP0.
			config[CONFIG5L] |= 0x01;
		} else {
			config[CONFIG5L] &= 0xfe;
		}

		/* Set CP0. */
		if (cp0CheckBox != null && cp0CheckBox.isSelected()) {
			// CP0 clears bit 0 only when its own box exists, so on a device with CP alone, the bit
			// follows CP.
			config[CONFIG5L] |= 0x01;
		} else if (cp0CheckBox != null) {
			config[CONFIG5L] &= 0xfe;
		}

		/* Set CP1. */
		if (cp1CheckBox != null && cp1CheckBox.isSelected()) {
			config[CONFIG5L] |= 0x02;
		} else {
			config[CONFIG5L] &= 0xfd;
		}

		/* Set CP2. */
		if (cp2CheckBox != null && cp2CheckBox.isSelected()) {
			config[CONFIG5L] |= 0x04;
		} else {
			config[CONFIG5L] &= 0xfb;
		}

		/* Set CP3. */
		if (cp3CheckBox != null && cp3CheckBox.isSelected()) {
			config[CONFIG5L] |= 0x08;
		} else {
			config[CONFIG5L] &= 0xf7;
		}

		/* Set CP4. */
		if (cp4CheckBox != null && cp4CheckBox.isSelected()) {
			config[CONFIG5L] |= 0x10;
		} else {
			config[CONFIG5L] &= 0xef;
		}

		/* Set CP5. */
		if (cp5CheckBox != null && cp5CheckBox.isSelected()) {
			config[CONFIG5L] |= 0x20;
		} else {
			config[CONFIG5L] &= 0xdf;
		}

		/* Set CP6. */
		if (cp6CheckBox != null && cp6CheckBox.isSelected()) {
			config[CONFIG5L] |= 0x40;
		} else {
			config[CONFIG5L] &= 0xbf;
		}

		/* Set CP7. */
		if (cp7CheckBox != null && cp7CheckBox.isSelected()) {
			config[CONFIG5L] |= 0x80;
		} else {
			config[CONFIG5L] &= 0x7f;
		}

		/* Set CPD. */
		if (cpdCheckBox != null && cpdCheckBox.isSelected()) {
			// CONFIG5H: CPD in bit 7 and CPB in bit 6.
			config[CONFIG5H] |= 0x80;
		} else {
			config[CONFIG5H] &= 0x7f;
		}

		/* Set CPB. */
		if (cpbCheckBox != null && cpbCheckBox.isSelected()) {
			config[CONFIG5H] |= 0x40;
		} else {
			config[CONFIG5H] &= 0xbf;
		}

		/* Set WRT0. */
		if (wrt0CheckBox != null && wrt0CheckBox.isSelected()) {
			// CONFIG6L mirrors CONFIG5L, with WRT0 in bit 0 up to WRT7 in bit 7, each using a
			// plain else, so every missing box clears its bit.
			config[CONFIG6L] |= 0x01;
		} else {
			config[CONFIG6L] &= 0xfe;
		}

		/* Set WRT1. */
		if (wrt1CheckBox != null && wrt1CheckBox.isSelected()) {
			config[CONFIG6L] |= 0x02;
		} else {
			config[CONFIG6L] &= 0xfd;
		}

		/* Set WRT2. */
		if (wrt2CheckBox != null && wrt2CheckBox.isSelected()) {
			config[CONFIG6L] |= 0x04;
		} else {
			config[CONFIG6L] &= 0xfb;
		}

		/* Set WRT3. */
		if (wrt3CheckBox != null && wrt3CheckBox.isSelected()) {
			config[CONFIG6L] |= 0x08;
		} else {
			config[CONFIG6L] &= 0xf7;
		}

		/* Set WRT4. */
		if (wrt4CheckBox != null && wrt4CheckBox.isSelected()) {
			config[CONFIG6L] |= 0x10;
		} else {
			config[CONFIG6L] &= 0xef;
		}

		/* Set WRT5. */
		if (wrt5CheckBox != null && wrt5CheckBox.isSelected()) {
			config[CONFIG6L] |= 0x20;
		} else {
			config[CONFIG6L] &= 0xdf;
		}

		/* Set WRT6. */
		if (wrt6CheckBox != null && wrt6CheckBox.isSelected()) {
			config[CONFIG6L] |= 0x40;
		} else {
			config[CONFIG6L] &= 0xbf;
		}

		/* Set WRT7. */
		if (wrt7CheckBox != null && wrt7CheckBox.isSelected()) {
			config[CONFIG6L] |= 0x80;
		} else {
			config[CONFIG6L] &= 0x7f;
		}

		/* Set WRTD. */
		if (wrtdCheckBox != null && wrtdCheckBox.isSelected()) {
			// CONFIG6H: WRTD in bit 7, WRTB in bit 6, and WRTC in bit 5.
			config[CONFIG6H] |= 0x80;
		} else {
			config[CONFIG6H] &= 0x7f;
		}

		/* Set WRTB. */
		if (wrtbCheckBox != null && wrtbCheckBox.isSelected()) {
			config[CONFIG6H] |= 0x40;
		} else {
			config[CONFIG6H] &= 0xbf;
		}

		/* Set WRTC. */
		if (wrtcCheckBox != null && wrtcCheckBox.isSelected()) {
			config[CONFIG6H] |= 0x20;
		} else {
			config[CONFIG6H] &= 0xdf;
		}

		/* Set EBTR. */
		if (ebtrCheckBox != null && ebtrCheckBox.isSelected()) {
			// CONFIG7L has the same layout with EBTR0 to EBTR7. EBTR shares bit 0 with EBTR0, and
			// EBTR0 runs later and decides that bit only when its box exists.
			config[CONFIG7L] |= 0x01;
		} else {
			config[CONFIG7L] &= 0xfe;
		}

		/* Set EBTR0. */
		if (ebtr0CheckBox != null && ebtr0CheckBox.isSelected()) {
			config[CONFIG7L] |= 0x01;
		} else if (ebtr0CheckBox != null) {
			config[CONFIG7L] &= 0xfe;
		}

		/* Set EBTR1. */
		if (ebtr1CheckBox != null && ebtr1CheckBox.isSelected()) {
			config[CONFIG7L] |= 0x02;
		} else {
			config[CONFIG7L] &= 0xfd;
		}

		/* Set EBTR2. */
		if (ebtr2CheckBox != null && ebtr2CheckBox.isSelected()) {
			config[CONFIG7L] |= 0x04;
		} else {
			config[CONFIG7L] &= 0xfb;
		}

		/* Set EBTR3. */
		if (ebtr3CheckBox != null && ebtr3CheckBox.isSelected()) {
			config[CONFIG7L] |= 0x08;
		} else {
			config[CONFIG7L] &= 0xf7;
		}

		/* Set EBTR4. */
		if (ebtr4CheckBox != null && ebtr4CheckBox.isSelected()) {
			config[CONFIG7L] |= 0x10;
		} else {
			config[CONFIG7L] &= 0xef;
		}

		/* Set EBTR5. */
		if (ebtr5CheckBox != null && ebtr5CheckBox.isSelected()) {
			config[CONFIG7L] |= 0x20;
		} else {
			config[CONFIG7L] &= 0xdf;
		}

		/* Set EBTR6. */
		if (ebtr6CheckBox != null && ebtr6CheckBox.isSelected()) {
			config[CONFIG7L] |= 0x40;
		} else {
			config[CONFIG7L] &= 0xbf;
		}

		/* Set EBTR7. */
		if (ebtr7CheckBox != null && ebtr7CheckBox.isSelected()) {
			config[CONFIG7L] |= 0x80;
		} else {
			config[CONFIG7L] &= 0x7f;
		}

		/* Set EBTRB. */
		if (ebtrbCheckBox != null && ebtrbCheckBox.isSelected()) {
			// CONFIG7H carries only EBTRB in bit 6; this step writes slot 13 on every call,
			// whichever branch runs.
			config[CONFIG7H] |= 0x40;
		} else {
			config[CONFIG7H] &= 0xbf;
		}
	}

	/**
	 * 
	 * This panel handles CONFIG1L and CONFIG1H.
	 */
	class Config1Panel extends JPanel implements ItemListener {

		static final long serialVersionUID = 0L;

		/**
		 * Create a new Config1Panel object.
		 */
		public Config1Panel() {
			// The panel edits CONFIG1L (USBPLL, CPUDIV, PLLDIV) and CONFIG1H (IESO, FCMEN, OSCSEN,
			// FOSC), all through the working array.
			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG1H"));

			/* If this PIC has USBPLL, enable it. */
			if (device.getConfigBits().isUsbpll()) {
				// Each optional widget follows one pattern: create it, give it a tooltip from the
				// resource bundle, register this panel as its listener, and add it; otherwise set
				// the field to null so setConfiguration and selectConfig skip it.
				usbpllCheckBox = new JCheckBox("USBPLL");
				usbpllCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("USBPLL_TEXT"));
				usbpllCheckBox.addItemListener(this);
				add(usbpllCheckBox);
			} else {
				usbpllCheckBox = null;
			}

			/* If this PIC requires a CPU prescaler, enable it. */
			if (device.getConfigBits().isCpudiv()) {
				JLabel label = new JLabel("CPUDIV:", SwingConstants.CENTER);
				add(label);
				label.setToolTipText(BootloaderResourceBundle
						.getString("CPUDIV_TEXT"));

				// This runs before the FOSC block, while foscChoice is still null, so the first
				// CPUDIV list is chosen from the FOSC bits already in config[CONFIG1H]; that is
				// why the constructor fills the array before creating panels.
				initCpudivChoice();
			} else {
				cpudivChoice = null;
			}

			/* If this PIC requires a PLL prescaler, enable it. */
			if (device.getConfigBits().isPlldiv()) {
				JLabel label = new JLabel("PLLDIV:", SwingConstants.CENTER);
				add(label);
				label.setToolTipText(BootloaderResourceBundle
						.getString("PLLDIV_TEXT"));

				// Eight entries give indices 0-7, matching the three bits setConfiguration writes
				// at the bottom of CONFIG1L.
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

			/* If this PIC has IESO, enable it. */
			if (device.getConfigBits().isIeso()) {
				iesoCheckBox = new JCheckBox("IESO");
				iesoCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("IESO_TEXT"));
				iesoCheckBox.addItemListener(this);
				add(iesoCheckBox);
			} else {
				iesoCheckBox = null;
			}

			/* If this PIC has FCMEN, enable it. */
			if (device.getConfigBits().isFscm()) {
				fcmenCheckBox = new JCheckBox("FCMEN");
				fcmenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("FCMEN_TEXT"));
				fcmenCheckBox.addItemListener(this);
				add(fcmenCheckBox);
			} else {
				fcmenCheckBox = null;
			}

			/* If this PIC has OSCSEN, enable it. */
			if (device.getConfigBits().isOscsen()) {
				// The label carries a "!", but the box state equals bit 5 directly, both when it
				// is read and when it is written.
				oscsenCheckBox = new JCheckBox("!OSCSEN");
				oscsenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("OSCSEN_TEXT"));
				oscsenCheckBox.addItemListener(this);
				add(oscsenCheckBox);
			} else {
				oscsenCheckBox = null;
			}

			/* Select the proper FOSC. */
			if (device.getConfigBits().isFosc20()
					|| device.getConfigBits().isFosc30()) {
				JLabel label = new JLabel("FOSC:", SwingConstants.CENTER);
				label.setToolTipText(BootloaderResourceBundle
						.getString("FOSC_TEXT"));
				add(label);

				foscChoice = new Choice();

				// With CPUDIV the list has 16 fixed entries, repeated names included, so each
				// position from 0 to 15 is its own four-bit code.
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
					// Without CPUDIV, suffixes of device.name pick the label for each code in
					// turn: codes 0 and 1 here, HS as code 2, and codes 3 onward below.
					if (!device.name.endsWith("39")) {
						foscChoice.add("LP");
						foscChoice.add("XT");
					} else {
						foscChoice.add("Reserved");
						foscChoice.add("Reserved");
					}

					foscChoice.add("HS");

					// Code 3 on isFosc20 devices is RC for names ending in 2 or 8, Reserved for
					// names ending in 39, and the divide-by-4 RC label otherwise.
					if (device.getConfigBits().isFosc20()) {
						if (device.name.endsWith("2")
								|| device.name.endsWith("8")) {
							foscChoice.add("RC");
						} else if (device.name.endsWith("39")) {
							foscChoice.add("Reserved");
						} else {
							foscChoice
									.add("RC/OSC2 divide-by-4");
						}
					} else {
						// Code 3 on isFosc30 devices is the divide-by-4 RC label for four listed
						// suffixes, Reserved for 1220 and 1320, and the External RC label
						// otherwise.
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

					// Codes 4 and 5 are the two EC modes, with their wording chosen by suffix; a
					// name ending in 90, for example, takes the CLKO/port pair.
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
						foscChoice
								.add("EC/OSC2 divide-by-4");
						foscChoice
								.add("EC/OSC2 RA6");
					}

					// Code 6 is HS/PLL on every non-CPUDIV device.
					foscChoice.add("HS/PLL");

					// isFosc20 devices get one last entry, code 7, for 8 entries in all; isFosc30
					// devices get nine more, codes 7 to 15, for 16 in all, filling the four-bit
					// field.
					if (device.getConfigBits().isFosc20()) {
						if (device.name.endsWith("39")) {
							foscChoice.addItem("Reserved");
						} else if (device.getConfigBits().isFosc20()) {
							foscChoice
									.add("RC/OSC2 RA6");
						}
					} else {
						// On isOscsen devices codes 8 to 11 are Reserved, and code 15 repeats the
						// label of code 7.
						if (device.getConfigBits().isOscsen()) {
							foscChoice
									.add("RC/OSC2 RA6");
							foscChoice.add("Reserved");
							foscChoice.add("Reserved");
							foscChoice.add("Reserved");
							foscChoice.add("Reserved");
							foscChoice
									.add("EC/OSC2 RA6 HW PLL");
							foscChoice
									.add("EC/OSC2 RA6 SW PLL");
							foscChoice.add("HS/SW PLL");
							foscChoice
									.add("RC/OSC2 RA6");
						} else {
							// Without OSCSEN, codes 10 to 15 all show the same External RC label.
							foscChoice.add("External RC/port RA6");
							foscChoice
									.add("Internal oscillator block/port RA6/RA7");
							foscChoice
									.add("Internal oscillator block/CLKO RA6");
							foscChoice.add("External RC/CLKO RA6");
							foscChoice.add("External RC/CLKO RA6");
							foscChoice.add("External RC/CLKO RA6");
							foscChoice.add("External RC/CLKO RA6");
							foscChoice.add("External RC/CLKO RA6");
							foscChoice.add("External RC/CLKO RA6");
						}
					}
				}

				// Registered after the entries are in place; a later FOSC change reaches
				// itemStateChanged, which refills CPUDIV before rebuilding the array.
				foscChoice.addItemListener(this);
				add(foscChoice);
			} else {
				foscChoice = null;
			}
		}

		/**
		 * Fill the CPUDIV choice; its entries depend on the selected FOSC.
		 */
		private void initCpudivChoice() {
			// The first call creates and adds the choice, so it sits after the CPUDIV label; later
			// calls reuse it and keep its place in the panel.
			if (cpudivChoice == null) {
				cpudivChoice = new Choice();
				cpudivChoice.addItemListener(this);
				add(cpudivChoice);
			}

			// Emptying and refilling leaves the first new entry selected, so a FOSC change resets
			// CPUDIV to index 0, which setConfiguration then writes as 0 into CONFIG1L bits 3-4.
			cpudivChoice.removeAll();
			int index;
			if (foscChoice == null) {
				// Before foscChoice exists, the code comes from the working array's low four bits;
				// e.g. 0x27 gives 7.
				index = config[CONFIG1H] & 0x0f;
			} else {
				index = foscChoice.getSelectedIndex();
			}

			// Codes 2, 3, 6, 7, 14 and 15 select the list without a "No Postscaler" entry. For
			// example, code 3 gives 3 & 0xe = 2 and matches, while code 5 gives 4, which matches
			// none of the tests, so it falls to the second list; both lists have four entries for
			// a two-bit field.
			if ((index & 0xe) == 0xe || index == 7 || index == 6
					|| (index & 0xe) == 2) {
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
		 * Read the PIC configuration to configure the dialog.
		 */
		private void selectConfig() {
			/* Get CONFIG1L. */
			int config = bootloader.getConfig(device.loConfigMem + CONFIG1L);
			// getConfig returns a signed byte; masking yields 0 to 255, so a set bit 7 reads as
			// 128 rather than -128 and the > 0 tests work. The values come from the bootloader,
			// not from the working array.
			config &= 0xff;

			/* Set USBPLL. */
			if (usbpllCheckBox != null) {
				if ((config & 0x20) > 0)
					usbpllCheckBox.setSelected(true);
				else
					usbpllCheckBox.setSelected(false);
			}

			/* Set CPU prescale. */
			if (cpudivChoice != null)
				cpudivChoice.select(((config & 0x18) >> 3));

			/* Set PLL prescale. */
			if (plldivChoice != null)
				plldivChoice.select(config & 0x07);

			/* Get CONFIG1H. */
			config = bootloader.getConfig(device.loConfigMem + CONFIG1H);
			// CONFIG1H is read from the next address, loConfigMem + 1.
			config &= 0xff;

			/* Select IESO. */
			if (iesoCheckBox != null) {
				if ((config & 0x80) > 0)
					iesoCheckBox.setSelected(true);
				else
					iesoCheckBox.setSelected(false);
			}

			/* Select FCMEN. */
			if (fcmenCheckBox != null) {
				if ((config & 0x40) > 0)
					fcmenCheckBox.setSelected(true);
				else
					fcmenCheckBox.setSelected(false);
			}

			/* Select OSCSEN. */
			if (oscsenCheckBox != null) {
				if ((config & 0x20) > 0)
					oscsenCheckBox.setSelected(true);
				else
					oscsenCheckBox.setSelected(false);
			}

			/* Set FOSC. */
			if (foscChoice != null) {
				int value;
				// Reads the same field width that setConfiguration writes, four bits on isFosc30
				// devices and three otherwise; e.g. 0x26 on a three-bit device selects code 6.
				if (device.getConfigBits().isFosc30())
					value = config & 0x0f;
				else
					value = config & 0x07;

				// Choice.select throws IllegalArgumentException for a position past the last
				// entry, so the list must have an entry for every code the field can hold.
				foscChoice.select(value);
			}
		}

		/**
		 * Handle an itemStateChanged event from the CPUDIV, PLLDIV, USBPLL,
		 * IESO, FCMEN, OSCSEN, or FOSC combo boxes. This will change the PIC
		 * configuration.
		 * 
		 * @param event
		 *            the ItemEvent.
		 */
		@Override
		public void itemStateChanged(ItemEvent event) {
			/* If FOSC changed, we may have to change CPUDIV. */
			if (event.getItemSelectable() == foscChoice
					&& cpudivChoice != null)
				initCpudivChoice();

			/* Change the configuration. */
			setConfiguration();
		}
	}

	/**
	 * This handles CONFIG2H and CONFIG2L.
	 */
	class Config2Panel extends JPanel implements ItemListener {

		static final long serialVersionUID = 0L;

		/**
		 * Create a new Config2Panel object.
		 */
		public Config2Panel() {
			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG2H & CONFIG2L"));

			// Unlike the other optional widgets, vregenCheckBox and bodenCheckBox get no else
			// branch here; when absent they keep their initial null.
			if (device.getConfigBits().isVregen()) {
				vregenCheckBox = new JCheckBox("VREGEN");
				vregenCheckBox.addItemListener(this);
				vregenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("VREGEN_TEXT"));
				add(vregenCheckBox);
			}

			// The BORV label and choice are created unconditionally.
			JLabel label = new JLabel("BORV:", SwingConstants.CENTER);
			add(label);
			label.setToolTipText(BootloaderResourceBundle
					.getString("BORV_TEXT"));

			borvChoice = new Choice();

			// Each branch yields exactly four entries, matching the two-bit BORV field; suffix
			// tests choose between voltage labels and relative settings.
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

				// The fourth entry varies: 2.5V for the four full names or for names ending in 2
				// or 39, Reserved for names ending in 1220, 1320 or 31, and 2.0V otherwise.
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

			// BODEN appears only when isBoren holds; on isBoren10 devices, bit 1 is then also
			// written by the BOREN choice, which runs later in setConfiguration.
			if (device.getConfigBits().isBoren()) {
				bodenCheckBox = new JCheckBox("BODEN");
				bodenCheckBox.addItemListener(this);
				bodenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("BODEN_TEXT"));
				add(bodenCheckBox);
			}

			if (device.getConfigBits().isBoren10()) {
				label = new JLabel("BOREN:", SwingConstants.CENTER);
				add(label);
				label.setToolTipText(BootloaderResourceBundle
						.getString("BOREN_TEXT"));

				// Four entries give codes 0 to 3 for CONFIG2L bits 1-2.
				borenChoice = new Choice();
				borenChoice.addItemListener(this);
				borenChoice.add("BOR HW");
				borenChoice.add("BOR HW/disabled sleep mode");
				borenChoice.add("BOR SW");
				borenChoice.add("BOR disabled HW/SW");

				add(borenChoice);
			} else
				borenChoice = null;

			// Created unconditionally, which lets selectConfig set it without a null check; its
			// state is bit 0 as stored, regardless of the "!" in the label.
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
			} else
				winenCheckBox = null;

			label = new JLabel("WDTP:", SwingConstants.CENTER);
			label.setToolTipText(BootloaderResourceBundle
					.getString("WDTP_TEXT"));
			add(label);

			// The first eight ratios give codes 0 to 7, where position n stands for 1:2^n; e.g.
			// index 5 is 1:32.
			wdtpChoice = new Choice();
			wdtpChoice.add("1:1");
			wdtpChoice.add("1:2");
			wdtpChoice.add("1:4");
			wdtpChoice.add("1:8");
			wdtpChoice.add("1:16");
			wdtpChoice.add("1:32");
			wdtpChoice.add("1:64");
			wdtpChoice.add("1:128");

			// Four-bit devices get eight more, reaching 1:32,768 at index 15.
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

			// Created unconditionally, like pwrtenCheckBox, so both are seeded without null
			// checks.
			wdtenCheckBox = new JCheckBox("WDTEN");
			wdtenCheckBox.setToolTipText(BootloaderResourceBundle
					.getString("WDTEN_TEXT"));
			wdtenCheckBox.addItemListener(this);
			add(wdtenCheckBox);
		}

		/**
		 * Configure the dialog according to the current configuration.
		 */
		private void selectConfig() {
			/* Get CONFIG2L. */
			int config = bootloader.getConfig(device.loConfigMem + CONFIG2L);
			// Masks the signed byte to 0 to 255 before bits are tested.
			config &= 0xff;

			/* Select VREGEN. */
			if (vregenCheckBox != null) {
				if ((config & 0x20) > 0)
					vregenCheckBox.setSelected(true);
				else
					vregenCheckBox.setSelected(false);
			}

			/* Set BORV. */
			if (device.getConfigBits().isBoren10()) {
				// On isBoren10 devices BORV is bits 3-4 and BOREN is bits 1-2; e.g. 0x1E gives
				// BORV 3 and BOREN 3. borenChoice exists exactly in this case.
				borvChoice.select((config & 0x18) >> 3);
				borenChoice.select((config & 0x06) >> 1);
			} else {
				// Otherwise BORV is bits 2-3 and BODEN is bit 1; e.g. 0x0E gives BORV 3 with BODEN
				// checked. This branch uses bodenCheckBox directly, so it requires isBoren
				// whenever isBoren10 is false.
				borvChoice.select((config & 0x0c) >> 2);

				if ((config & 0x02) > 0)
					bodenCheckBox.setSelected(true);
				else
					bodenCheckBox.setSelected(false);
			}

			/* Select PWRT. */
			if ((config & 0x01) > 0)
				pwrtenCheckBox.setSelected(true);
			else
				pwrtenCheckBox.setSelected(false);

			/* Get CONFIG2H. */
			config = bootloader.getConfig(device.loConfigMem + CONFIG2H);
			config &= 0xff;

			/* Select WINEN. */
			if (winenCheckBox != null) {
				if ((config & 0x20) > 0)
					winenCheckBox.setSelected(true);
				else
					winenCheckBox.setSelected(false);
			}

			/* Select WDTPS. */
			int value;
			// Same widths as setConfiguration: 0x1F gives (0x1E >> 1) = 15, or 1:32,768, on
			// four-bit devices, while 0x0F gives 7, or 1:128, on three-bit ones.
			if (device.getConfigBits().isWdtps30())
				value = (config & 0x1e) >> 1;
			else
				value = (config & 0x0e) >> 1;

			// The value must be below the entry count, that is at most 7 with 8 entries and at
			// most 15 with 16.
			wdtpChoice.select(value);

			/* Select WDTEN. */
			if ((config & 0x01) > 0)
				wdtenCheckBox.setSelected(true);
			else
				wdtenCheckBox.setSelected(false);
		}

		/**
		 * Handle an itemStateChanged event from the VREGEN, BORV, BOREN,
		 * BODEN, PWRT, WINEN, WDTP, or WDTEN widgets. This will change the PIC
		 * configuration.
		 * 
		 * @param event
		 *            the ItemEvent.
		 */
		@Override
		public void itemStateChanged(ItemEvent event) {
			// Any change here rebuilds every slot from CONFIG1L to CONFIG7H, not just CONFIG2L and
			// CONFIG2H.
			setConfiguration();
		}
	}

	/**
	 * This handles CONFIG3L. 
	 */
	class Config3LPanel extends JPanel implements ItemListener {

		static final long serialVersionUID = 0L;

		/**
		 * Create a new Config3LPanel object.
		 */
		public Config3LPanel() {
			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG3L"));

			if (device.getConfigBits().isWait()) {
				waitCheckBox = new JCheckBox("WAIT");
				waitCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WAIT_TEXT"));
				waitCheckBox.addItemListener(this);
				add(waitCheckBox);
			} else
				waitCheckBox = null;

			if (device.getConfigBits().isBw()) {
				bwCheckBox = new JCheckBox("!BW");
				bwCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("BW_TEXT"));
				bwCheckBox.addItemListener(this);
				add(bwCheckBox);
			} else
				bwCheckBox = null;

			// Four entries give codes 0 to 3 for CONFIG3L bits 4-5.
			if (device.getConfigBits().isAbw()) {
				JLabel label = new JLabel("ABW:", SwingConstants.CENTER);
				add(label);
				label.setToolTipText(BootloaderResourceBundle
						.getString("ABW_TEXT"));

				abwChoice = new Choice();
				abwChoice.addItemListener(this);
				abwChoice.add("8-bit address bus");
				abwChoice.add("12-bit address bus");
				abwChoice.add("16-bit address bus");
				abwChoice.add("20-bit address bus");
				add(abwChoice);
			} else
				abwChoice = null;

			// GPTREN and NOTT1OSCMX map to the same bit 5, so a device reporting both gets two
			// boxes for that bit.
			if (device.getConfigBits().isGptren()) {
				gptrenCheckBox = new JCheckBox("!GPTREN");
				gptrenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("GPTREN_TEXT"));
				gptrenCheckBox.addItemListener(this);
				add(gptrenCheckBox);
			} else
				gptrenCheckBox = null;

			if (device.getConfigBits().isNott1oscmx()) {
				nott1oscmxCheckBox = new JCheckBox("!T1OSCMX");
				nott1oscmxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("NOTT1OSCMX_TEXT"));
				nott1oscmxCheckBox.addItemListener(this);
				add(nott1oscmxCheckBox);
			} else
				nott1oscmxCheckBox = null;

			if (device.getConfigBits().isHpol()) {
				hpolCheckBox = new JCheckBox("HPOL");
				hpolCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("HPOL_TEXT"));
				hpolCheckBox.addItemListener(this);
				add(hpolCheckBox);
			} else
				hpolCheckBox = null;

			if (device.getConfigBits().isLpol()) {
				lpolCheckBox = new JCheckBox("LPOL");
				lpolCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("LPOL_TEXT"));
				lpolCheckBox.addItemListener(this);
				add(lpolCheckBox);
			} else
				lpolCheckBox = null;

			if (device.getConfigBits().isLpol()) {
				pwmpinCheckBox = new JCheckBox("PWMPIN");
				pwmpinCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("PWMPIN_TEXT"));
				pwmpinCheckBox.addItemListener(this);
				add(pwmpinCheckBox);
			} else
				pwmpinCheckBox = null;

			// The PM label is added even when pmChoice is not created.
			add(new JLabel("PM:", SwingConstants.CENTER));

			// Four entries give codes 0 to 3.
			if (device.getConfigBits().isPm()) {
				pmChoice = new Choice();
				pmChoice.addItemListener(this);
				pmChoice.addItem("Extended Microcontroller Mode");
				pmChoice.addItem("Microprocessor with Boot Block Mode");
				pmChoice.addItem("Microprocessor Mode");
				pmChoice.addItem("Microcontroller Mode");
				add(pmChoice);
			} else
				pmChoice = null;
		}

		/**
		 * Configure the dialog according to the current configuration.
		 */
		private void selectConfig() {
			/* Get CONFIG3L. */
			int config = bootloader.getConfig(device.loConfigMem + CONFIG3L);
			// Masks the signed byte to 0 to 255, so the WAIT test on bit 7 sees 128.
			config &= 0xff;

			/* Select WAIT. */
			if (waitCheckBox != null) {
				if ((config & 0x80) > 0)
					waitCheckBox.setSelected(true);
				else
					waitCheckBox.setSelected(false);
			}

			/* Select BW. */
			if (bwCheckBox != null) {
				if ((config & 0x40) > 0)
					bwCheckBox.setSelected(true);
				else
					bwCheckBox.setSelected(false);
			}

			/* Select GPTREN. */
			if (gptrenCheckBox != null) {
				// GPTREN and NOTT1OSCMX both read bit 5, so they start in the same state.
				if ((config & 0x20) > 0)
					gptrenCheckBox.setSelected(true);
				else
					gptrenCheckBox.setSelected(false);
			}

			/* Select NOTT1OSCMX. */
			if (nott1oscmxCheckBox != null) {
				if ((config & 0x20) > 0)
					nott1oscmxCheckBox.setSelected(true);
				else
					nott1oscmxCheckBox.setSelected(false);
			}

			/* Select HPOL. */
			if (hpolCheckBox != null) {
				if ((config & 0x10) > 0)
					hpolCheckBox.setSelected(true);
				else
					hpolCheckBox.setSelected(false);
			}

			/* Select LPOL. */
			if (lpolCheckBox != null) {
				if ((config & 0x08) > 0)
					lpolCheckBox.setSelected(true);
				else
					lpolCheckBox.setSelected(false);
			}

			/* Select PWMPIN. */
			if (pwmpinCheckBox != null) {
				if ((config & 0x04) > 0)
					pwmpinCheckBox.setSelected(true);
				else
					pwmpinCheckBox.setSelected(false);
			}

			/* Select ABW. */
			if (abwChoice != null)
				abwChoice.select((config & 0x30) >> 4);

			/* Select PM. */
			if (pmChoice != null)
				pmChoice.select((config & 0x03));
		}

		/**
		 * Handle an itemStateChanged event from the ABW, WAIT, BW, GPTREN,
		 * NOTT1OSCMX, HPOL, LPOL, PWMPIN or PM widgets. This will change the
		 * PIC configuration.
		 * 
		 * @param event
		 *            the ItemEvent.
		 */
		@Override
		public void itemStateChanged(ItemEvent event) {
			// Rebuilds the whole array; the shared-bit order in setConfiguration decides which of
			// two boxes on one bit wins.
			setConfiguration();
		}
	}

	/**
	 * This class handles CONFIG3H.
	 */
	class Config3HPanel extends JPanel implements ItemListener {

		static final long serialVersionUID = 0L;

		/**
		 * Create a new Config3HPanel object.
		 */
		public Config3HPanel() {
			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG3H"));

			// Widgets are added in the order MCLRE, EXCLKMX, PWM4MX, SSPMX, FLTAMX, LPT1OSC,
			// PBADEN, T1OSCMX, ECCPMX, CCP2MX, which is not the bit order.
			if (device.getConfigBits().isMclre()) {
				mclreCheckBox = new JCheckBox("MCLRE");
				mclreCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("MCLRE_TEXT"));
				mclreCheckBox.addItemListener(this);
				add(mclreCheckBox);
			} else
				mclreCheckBox = null;

			if (device.getConfigBits().isExclkmx()) {
				exclkmxCheckBox = new JCheckBox("EXCLKMX");
				exclkmxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EXCLKMX_TEXT"));
				exclkmxCheckBox.addItemListener(this);
				add(exclkmxCheckBox);
			} else
				exclkmxCheckBox = null;

			if (device.getConfigBits().isPwm4mx()) {
				pwm4mxCheckBox = new JCheckBox("PWM4MX");
				pwm4mxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("PWM4MX_TEXT"));
				pwm4mxCheckBox.addItemListener(this);
				add(pwm4mxCheckBox);
			} else
				pwm4mxCheckBox = null;

			if (device.getConfigBits().isSspmx()) {
				sspmxCheckBox = new JCheckBox("SSPMX");
				sspmxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("SSPMX_TEXT"));
				sspmxCheckBox.addItemListener(this);
				add(sspmxCheckBox);
			} else
				sspmxCheckBox = null;

			if (device.getConfigBits().isFltamx()) {
				fltamxCheckBox = new JCheckBox("FLTAMX");
				fltamxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("FLTAMX_TEXT"));
				fltamxCheckBox.addItemListener(this);
				add(fltamxCheckBox);
			} else
				fltamxCheckBox = null;

			if (device.getConfigBits().isLpt1osc()) {
				lpt1oscCheckBox = new JCheckBox("LPT1OSC");
				lpt1oscCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("LPT1OSC_TEXT"));
				lpt1oscCheckBox.addItemListener(this);
				add(lpt1oscCheckBox);
			} else
				lpt1oscCheckBox = null;

			if (device.getConfigBits().isPbaden()) {
				pbadenCheckBox = new JCheckBox("PBADEN");
				pbadenCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("PBADEN_TEXT"));
				pbadenCheckBox.addItemListener(this);
				add(pbadenCheckBox);
			} else
				pbadenCheckBox = null;

			if (device.getConfigBits().isT1oscmx()) {
				t1oscmxCheckBox = new JCheckBox("T1OSCMX");
				t1oscmxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("T1OSCMX_TEXT"));
				t1oscmxCheckBox.addItemListener(this);
				add(t1oscmxCheckBox);
			} else
				t1oscmxCheckBox = null;

			if (device.getConfigBits().isEccpmx()) {
				eccpmxCheckBox = new JCheckBox("ECCPMX");
				eccpmxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("ECCPMX_TEXT"));
				eccpmxCheckBox.addItemListener(this);
				add(eccpmxCheckBox);
			} else
				eccpmxCheckBox = null;

			if (device.getConfigBits().isCcp2mx()) {
				ccp2mxCheckBox = new JCheckBox("CCP2MX");
				ccp2mxCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CCP2MX_TEXT"));
				ccp2mxCheckBox.addItemListener(this);
				add(ccp2mxCheckBox);
			} else
				ccp2mxCheckBox = null;
		}

		/**
		 * Configure the dialog according to the current configuration.
		 */
		private void selectConfig() {
			/* Get CONFIG3H. */
			int config = bootloader.getConfig(device.loConfigMem + CONFIG3H);
			// Masks the signed byte so the MCLRE test on bit 7 works.
			config &= 0xff;

			/* Select MCLRE. */
			if (mclreCheckBox != null) {
				if ((config & 0x80) > 0)
					mclreCheckBox.setSelected(true);
				else
					mclreCheckBox.setSelected(false);
			}

			/* Select EXCLKMX. */
			if (exclkmxCheckBox != null) {
				if ((config & 0x10) > 0)
					exclkmxCheckBox.setSelected(true);
				else
					exclkmxCheckBox.setSelected(false);
			}

			/* Select PWM4MX. */
			if (pwm4mxCheckBox != null) {
				if ((config & 0x08) > 0)
					pwm4mxCheckBox.setSelected(true);
				else
					pwm4mxCheckBox.setSelected(false);
			}

			/* Select SSPMX. */
			if (sspmxCheckBox != null) {
				// SSPMX and LPT1OSC both read bit 2.
				if ((config & 0x04) > 0)
					sspmxCheckBox.setSelected(true);
				else
					sspmxCheckBox.setSelected(false);
			}

			/* Select LPT1OSC. */
			if (lpt1oscCheckBox != null) {
				if ((config & 0x04) > 0)
					lpt1oscCheckBox.setSelected(true);
				else
					lpt1oscCheckBox.setSelected(false);
			}

			/* Select PBADEN. */
			if (pbadenCheckBox != null) {
				// PBADEN, T1OSCMX and ECCPMX all read bit 1.
				if ((config & 0x02) > 0)
					pbadenCheckBox.setSelected(true);
				else
					pbadenCheckBox.setSelected(false);
			}

			/* Select T1OSCMX. */
			if (t1oscmxCheckBox != null) {
				if ((config & 0x02) > 0)
					t1oscmxCheckBox.setSelected(true);
				else
					t1oscmxCheckBox.setSelected(false);
			}

			/* Select ECCPMX. */
			if (eccpmxCheckBox != null) {
				if ((config & 0x02) > 0)
					eccpmxCheckBox.setSelected(true);
				else
					eccpmxCheckBox.setSelected(false);
			}

			/* Select FLTAMX. */
			if (fltamxCheckBox != null) {
				// FLTAMX and CCP2MX both read bit 0.
				if ((config & 0x01) > 0)
					fltamxCheckBox.setSelected(true);
				else
					fltamxCheckBox.setSelected(false);
			}

			/* Select CCP2MX. */
			if (ccp2mxCheckBox != null) {
				if ((config & 0x01) > 0)
					ccp2mxCheckBox.setSelected(true);
				else
					ccp2mxCheckBox.setSelected(false);
			}
		}

		/**
		 * Handle an itemStateChanged event from the MCLRE, EXCLKMX, PWM4MX,
		 * SSPMX, LPT1OSC, PBADEN, T1OSCMX, ECCPMX, FLTAMX, or CCP2MX combo
		 * boxes. This will change the PIC configuration.
		 * 
		 * @param event
		 *            the ItemEvent.
		 */
		@Override
		public void itemStateChanged(ItemEvent event) {
			setConfiguration();
		}
	}

	/**
	 * This class handles CONFIG4L. 
	 */
	class Config4LPanel extends JPanel implements ItemListener {

		static final long serialVersionUID = 0L;

		/**
		 * Create a new Config4LPanel object.
		 */
		public Config4LPanel() {

			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG4L"));

			// The DEBUG, LVP and STVREN boxes are created unconditionally, which setConfiguration
			// and selectConfig rely on.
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
			} else
				xinstCheckBox = null;

			if (device.getConfigBits().isBbsiz()) {
				JLabel label = new JLabel("BBSIZ:", SwingConstants.CENTER);
				add(label);
				label.setToolTipText(BootloaderResourceBundle
						.getString("BBSIZ_TEXT"));

				// Four sizes give codes 0 to 3 for CONFIG4L bits 4-5, running from 8K word at 0 to
				// 1K word at 3.
				bbsizChoice = new Choice();
				bbsizChoice.addItemListener(this);
				bbsizChoice.add("8K word");
				bbsizChoice.add("4K word");
				bbsizChoice.add("2K word");
				bbsizChoice.add("1K word");
				add(bbsizChoice);
			} else
				bbsizChoice = null;

			// ICPRT writes bit 5, which is also the upper BBSIZ bit.
			if (device.getConfigBits().isIcprt()) {
				icprtCheckBox = new JCheckBox("ICPRT");
				icprtCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("ICPRT_TEXT"));
				icprtCheckBox.addItemListener(this);
				add(icprtCheckBox);
			} else
				icprtCheckBox = null;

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
		 * Configure the dialog according to the current configuration.
		 */
		private void selectConfig() {
			/* Get CONFIG4L. */
			int config = bootloader.getConfig(device.loConfigMem + CONFIG4L);
			// Masks the signed byte so the DEBUG test on bit 7 works.
			config &= 0xff;

			/* Select DEBUG. */
			if ((config & 0x80) > 0)
				debugCheckBox.setSelected(true);
			else
				debugCheckBox.setSelected(false);

			/* Select XINST. */
			if (xinstCheckBox != null) {
				if ((config & 0x40) > 0)
					xinstCheckBox.setSelected(true);
				else
					xinstCheckBox.setSelected(false);
			}

			/* Select BBSIZ. */
			if (bbsizChoice != null)
				bbsizChoice.select((config & 0x30) >> 4);

			/* Select ICPRT. */
			if (icprtCheckBox != null) {
				if ((config & 0x20) > 0)
					icprtCheckBox.setSelected(true);
				else
					icprtCheckBox.setSelected(false);
			}

			/* Select LVP. */
			if ((config & 0x04) > 0)
				lvpCheckBox.setSelected(true);
			else
				lvpCheckBox.setSelected(false);

			/* Select STVREN. */
			if ((config & 0x01) > 0)
				stvrenCheckBox.setSelected(true);
			else
				stvrenCheckBox.setSelected(false);
		}

		/**
		 * Handle an itemStateChanged event from the DEBUG, XINST, BBSIZ, LVP,
		 * and STVREN combo boxes. This will change the PIC configuration.
		 * 
		 * @param event
		 *            the ItemEvent.
		 */
		@Override
		public void itemStateChanged(ItemEvent event) {
			// Any change here rebuilds every slot, so editing DEBUG also rewrites all other
			// registers from their widgets.
			setConfiguration();
		}
	}

	/**
	 * This class handles CONFIG5L and CONFIG5H.
	 */
	class Config5Panel extends JPanel implements ItemListener {

		static final long serialVersionUID = 0L;

		/**
		 * Create a new Config5Panel object.
		 */
		public Config5Panel() {
			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG5L & CONFIG5H"));

			// Boxes are added from CP7 down to CP0, so they appear in bit order from high to low,
			// followed by CP, CPD and CPB.
			if (device.getConfigBits().isCp7()) {
				cp7CheckBox = new JCheckBox("CP7");
				cp7CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP7_TEXT"));
				cp7CheckBox.addItemListener(this);
				add(cp7CheckBox);
			} else
				cp7CheckBox = null;

			if (device.getConfigBits().isCp6()) {
				cp6CheckBox = new JCheckBox("CP6");
				cp6CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP6_TEXT"));
				cp6CheckBox.addItemListener(this);
				add(cp6CheckBox);
			} else
				cp6CheckBox = null;

			if (device.getConfigBits().isCp5()) {
				cp5CheckBox = new JCheckBox("CP5");
				cp5CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP5_TEXT"));
				cp5CheckBox.addItemListener(this);
				add(cp5CheckBox);
			} else
				cp5CheckBox = null;

			if (device.getConfigBits().isCp4()) {
				cp4CheckBox = new JCheckBox("CP4");
				cp4CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP4_TEXT"));
				cp4CheckBox.addItemListener(this);
				add(cp4CheckBox);
			} else
				cp4CheckBox = null;

			if (device.getConfigBits().isCp3()) {
				cp3CheckBox = new JCheckBox("CP3");
				cp3CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP3_TEXT"));
				cp3CheckBox.addItemListener(this);
				add(cp3CheckBox);
			} else
				cp3CheckBox = null;

			if (device.getConfigBits().isCp2()) {
				cp2CheckBox = new JCheckBox("CP2");
				cp2CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP2_TEXT"));
				cp2CheckBox.addItemListener(this);
				add(cp2CheckBox);
			} else
				cp2CheckBox = null;

			if (device.getConfigBits().isCp1()) {
				cp1CheckBox = new JCheckBox("CP1");
				cp1CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP1_TEXT"));
				cp1CheckBox.addItemListener(this);
				add(cp1CheckBox);
			} else
				cp1CheckBox = null;

			if (device.getConfigBits().isCp0()) {
				cp0CheckBox = new JCheckBox("CP0");
				cp0CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP0_TEXT"));
				cp0CheckBox.addItemListener(this);
				add(cp0CheckBox);
			} else
				cp0CheckBox = null;

			if (device.getConfigBits().isCp()) {
				cpCheckBox = new JCheckBox("CP");
				cpCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CP_TEXT"));
				cpCheckBox.addItemListener(this);
				add(cpCheckBox);
			} else
				cpCheckBox = null;

			if (device.getConfigBits().isCpd()) {
				cpdCheckBox = new JCheckBox("CPD");
				cpdCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CPD_TEXT"));
				cpdCheckBox.addItemListener(this);
				add(cpdCheckBox);
			} else
				cpdCheckBox = null;

			if (device.getConfigBits().isCpb()) {
				cpbCheckBox = new JCheckBox("CPB");
				cpbCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("CPB_TEXT"));
				cpbCheckBox.addItemListener(this);
				add(cpbCheckBox);
			} else
				cpbCheckBox = null;
		}

		/**
		 * Configure the dialog according to the current configuration.
		 */
		private void selectConfig() {
			/* Get CONFIG5L. */
			int config = bootloader.getConfig(device.loConfigMem + CONFIG5L);
			// Masks the signed byte so the CP7 test on bit 7 works.
			config &= 0xff;

			/* Select CP7. */
			if (cp7CheckBox != null) {
				if ((config & 0x80) > 0)
					cp7CheckBox.setSelected(true);
				else
					cp7CheckBox.setSelected(false);
			}

			/* Select CP6. */
			if (cp6CheckBox != null) {
				if ((config & 0x40) > 0)
					cp6CheckBox.setSelected(true);
				else
					cp6CheckBox.setSelected(false);
			}

			/* Select CP5. */
			if (cp5CheckBox != null) {
				if ((config & 0x20) > 0)
					cp5CheckBox.setSelected(true);
				else
					cp5CheckBox.setSelected(false);
			}

			/* Select CP4. */
			if (cp4CheckBox != null) {
				if ((config & 0x10) > 0)
					cp4CheckBox.setSelected(true);
				else
					cp4CheckBox.setSelected(false);
			}

			/* Select CP3. */
			if (cp3CheckBox != null) {
				if ((config & 0x08) > 0)
					cp3CheckBox.setSelected(true);
				else
					cp3CheckBox.setSelected(false);
			}

			/* Select CP2. */
			if (cp2CheckBox != null) {
				if ((config & 0x04) > 0)
					cp2CheckBox.setSelected(true);
				else
					cp2CheckBox.setSelected(false);
			}

			/* Select CP1. */
			if (cp1CheckBox != null) {
				if ((config & 0x02) > 0)
					cp1CheckBox.setSelected(true);
				else
					cp1CheckBox.setSelected(false);
			}

			/* Select CP0. */
			if (cp0CheckBox != null) {
				// CP0 and CP both read bit 0.
				if ((config & 0x01) > 0)
					cp0CheckBox.setSelected(true);
				else
					cp0CheckBox.setSelected(false);
			}

			/* Select CP. */
			if (cpCheckBox != null) {
				if ((config & 0x01) > 0)
					cpCheckBox.setSelected(true);
				else
					cpCheckBox.setSelected(false);
			}

			/* Get CONFIG5H. */
			config = bootloader.getConfig(device.loConfigMem + CONFIG5H);
			// CONFIG5H is the next address and holds CPD in bit 7 and CPB in bit 6.
			config &= 0xff;

			/* Select CPD. */
			if (cpdCheckBox != null) {
				if ((config & 0x80) > 0)
					cpdCheckBox.setSelected(true);
				else
					cpdCheckBox.setSelected(false);
			}

			/* Select CPB. */
			if (cpbCheckBox != null) {
				if ((config & 0x40) > 0)
					cpbCheckBox.setSelected(true);
				else
					cpbCheckBox.setSelected(false);
			}
		}

		/**
		 * Handle an itemStateChanged event from the CP7, CP6, CP5, CP4, CP3,
		 * CP2, CP1, CP0, CP, CPD, or CPB combo boxes. This will change the PIC
		 * configuration.
		 * 
		 * @param event
		 *            the ItemEvent.
		 */
		@Override
		public void itemStateChanged(ItemEvent event) {
			setConfiguration();
		}
	}

	/**
	 * This class handles CONFIG6L and CONFIG6H.
	 */
	class Config6Panel extends JPanel implements ItemListener {

		static final long serialVersionUID = 0L;

		/**
		 * Create a new Config6Panel object.
		 */
		public Config6Panel() {
			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG6L & CONFIG6H"));

			// Added in the same order as Config5Panel: WRT7 down to WRT0, then WRTD, WRTB and
			// WRTC.
			if (device.getConfigBits().isWrt7()) {
				wrt7CheckBox = new JCheckBox("WRT7");
				wrt7CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT7_TEXT"));
				wrt7CheckBox.addItemListener(this);
				add(wrt7CheckBox);
			} else
				wrt7CheckBox = null;

			if (device.getConfigBits().isWrt6()) {
				wrt6CheckBox = new JCheckBox("WRT6");
				wrt6CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT6_TEXT"));
				wrt6CheckBox.addItemListener(this);
				add(wrt6CheckBox);
			} else
				wrt6CheckBox = null;

			if (device.getConfigBits().isWrt5()) {
				wrt5CheckBox = new JCheckBox("WRT5");
				wrt5CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT5_TEXT"));
				wrt5CheckBox.addItemListener(this);
				add(wrt5CheckBox);
			} else
				wrt5CheckBox = null;

			if (device.getConfigBits().isWrt4()) {
				wrt4CheckBox = new JCheckBox("WRT4");
				wrt4CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT4_TEXT"));
				wrt4CheckBox.addItemListener(this);
				add(wrt4CheckBox);
			} else
				wrt4CheckBox = null;

			if (device.getConfigBits().isWrt3()) {
				wrt3CheckBox = new JCheckBox("WRT3");
				wrt3CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT3_TEXT"));
				wrt3CheckBox.addItemListener(this);
				add(wrt3CheckBox);
			} else
				wrt3CheckBox = null;

			if (device.getConfigBits().isWrt2()) {
				wrt2CheckBox = new JCheckBox("WRT2");
				wrt2CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT2_TEXT"));
				wrt2CheckBox.addItemListener(this);
				add(wrt2CheckBox);
			} else
				wrt2CheckBox = null;

			if (device.getConfigBits().isWrt1()) {
				wrt1CheckBox = new JCheckBox("WRT1");
				wrt1CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT1_TEXT"));
				wrt1CheckBox.addItemListener(this);
				add(wrt1CheckBox);
			} else
				wrt1CheckBox = null;

			if (device.getConfigBits().isWrt0()) {
				wrt0CheckBox = new JCheckBox("WRT0");
				wrt0CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRT0_TEXT"));
				wrt0CheckBox.addItemListener(this);
				add(wrt0CheckBox);
			} else
				wrt0CheckBox = null;

			if (device.getConfigBits().isWrtd()) {
				wrtdCheckBox = new JCheckBox("WRTD");
				wrtdCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRTD_TEXT"));
				wrtdCheckBox.addItemListener(this);
				add(wrtdCheckBox);
			} else
				wrtdCheckBox = null;

			if (device.getConfigBits().isWrtb()) {
				wrtbCheckBox = new JCheckBox("WRTB");
				wrtbCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRTB_TEXT"));
				wrtbCheckBox.addItemListener(this);
				add(wrtbCheckBox);
			} else
				wrtbCheckBox = null;

			if (device.getConfigBits().isWrtc()) {
				wrtcCheckBox = new JCheckBox("WRTC");
				wrtcCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("WRTC_TEXT"));
				wrtcCheckBox.addItemListener(this);
				add(wrtcCheckBox);
			} else
				wrtcCheckBox = null;
		}

		/**
		 * Configure the dialog according to the current configuration.
		 */
		private void selectConfig() {
			/* Get CONFIG6L. */
			int config = bootloader.getConfig(device.loConfigMem + CONFIG6L);
			// Masks the signed byte so the WRT7 test on bit 7 works.
			config &= 0xff;

			/* Select WRT7. */
			if (wrt7CheckBox != null) {
				if ((config & 0x80) > 0)
					wrt7CheckBox.setSelected(true);
				else
					wrt7CheckBox.setSelected(false);
			}

			/* Select WRT6. */
			if (wrt6CheckBox != null) {
				if ((config & 0x40) > 0)
					wrt6CheckBox.setSelected(true);
				else
					wrt6CheckBox.setSelected(false);
			}

			/* Select WRT5. */
			if (wrt5CheckBox != null) {
				if ((config & 0x20) > 0)
					wrt5CheckBox.setSelected(true);
				else
					wrt5CheckBox.setSelected(false);
			}

			/* Select WRT4. */
			if (wrt4CheckBox != null) {
				if ((config & 0x10) > 0)
					wrt4CheckBox.setSelected(true);
				else
					wrt4CheckBox.setSelected(false);
			}

			/* Select WRT3. */
			if (wrt3CheckBox != null) {
				if ((config & 0x08) > 0)
					wrt3CheckBox.setSelected(true);
				else
					wrt3CheckBox.setSelected(false);
			}

			/* Select WRT2. */
			if (wrt2CheckBox != null) {
				if ((config & 0x04) > 0)
					wrt2CheckBox.setSelected(true);
				else
					wrt2CheckBox.setSelected(false);
			}

			/* Select WRT1. */
			if (wrt1CheckBox != null) {
				if ((config & 0x02) > 0)
					wrt1CheckBox.setSelected(true);
				else
					wrt1CheckBox.setSelected(false);
			}

			/* Select WRT0. */
			if (wrt0CheckBox != null) {
				if ((config & 0x01) > 0)
					wrt0CheckBox.setSelected(true);
				else
					wrt0CheckBox.setSelected(false);
			}

			/* Get CONFIG6H. */
			config = bootloader.getConfig(device.loConfigMem + CONFIG6H);
			// CONFIG6H holds WRTD in bit 7, WRTB in bit 6 and WRTC in bit 5.
			config &= 0xff;

			/* Select WRTD. */
			if (wrtdCheckBox != null) {
				if ((config & 0x80) > 0)
					wrtdCheckBox.setSelected(true);
				else
					wrtdCheckBox.setSelected(false);
			}

			/* Select WRTB. */
			if (wrtbCheckBox != null) {
				if ((config & 0x40) > 0)
					wrtbCheckBox.setSelected(true);
				else
					wrtbCheckBox.setSelected(false);
			}

			/* Select WRTC. */
			if (wrtcCheckBox != null) {
				if ((config & 0x20) > 0)
					wrtcCheckBox.setSelected(true);
				else
					wrtcCheckBox.setSelected(false);
			}
		}

		/**
		 * Handle an itemStateChanged event from the WRT7, WRT6, WRT5, WRT4,
		 * WRT3, WRT2, WRT1, WRT0, WRTD, WRTB, or WRTC check boxes. This will
		 * change the PIC configuration.
		 * 
		 * @param event
		 *            the ItemEvent.
		 */
		@Override
		public void itemStateChanged(ItemEvent event) {
			setConfiguration();
		}
	}

	/**
	 * This class handles CONFIG7L and CONFIG7H.
	 */
	class Config7Panel extends JPanel implements ItemListener {

		static final long serialVersionUID = 0L;

		/**
		 * Create a new Config7Panel object.
		 */
		public Config7Panel() {
			setBorder(BorderFactory.createTitledBorder(BorderFactory
					.createEtchedBorder(), "CONFIG7L & CONFIG7H"));

			// Added from EBTR7 down to EBTR0, then EBTR and EBTRB.
			if (device.getConfigBits().isEbtr7()) {
				ebtr7CheckBox = new JCheckBox("EBTR7");
				ebtr7CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR7_TEXT"));
				ebtr7CheckBox.addItemListener(this);
				add(ebtr7CheckBox);
			} else
				ebtr7CheckBox = null;

			if (device.getConfigBits().isEbtr6()) {
				ebtr6CheckBox = new JCheckBox("EBTR6");
				ebtr6CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR6_TEXT"));
				ebtr6CheckBox.addItemListener(this);
				add(ebtr6CheckBox);
			} else
				ebtr6CheckBox = null;

			if (device.getConfigBits().isEbtr5()) {
				ebtr5CheckBox = new JCheckBox("EBTR5");
				ebtr5CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR5_TEXT"));
				ebtr5CheckBox.addItemListener(this);
				add(ebtr5CheckBox);
			} else
				ebtr5CheckBox = null;

			if (device.getConfigBits().isEbtr4()) {
				ebtr4CheckBox = new JCheckBox("EBTR4");
				ebtr4CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR4_TEXT"));
				ebtr4CheckBox.addItemListener(this);
				add(ebtr4CheckBox);
			} else
				ebtr4CheckBox = null;

			if (device.getConfigBits().isEbtr3()) {
				ebtr3CheckBox = new JCheckBox("EBTR3");
				ebtr3CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR3_TEXT"));
				ebtr3CheckBox.addItemListener(this);
				add(ebtr3CheckBox);
			} else
				ebtr3CheckBox = null;

			if (device.getConfigBits().isEbtr2()) {
				ebtr2CheckBox = new JCheckBox("EBTR2");
				ebtr2CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR2_TEXT"));
				ebtr2CheckBox.addItemListener(this);
				add(ebtr2CheckBox);
			} else
				ebtr2CheckBox = null;

			if (device.getConfigBits().isEbtr1()) {
				ebtr1CheckBox = new JCheckBox("EBTR1");
				ebtr1CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR1_TEXT"));
				ebtr1CheckBox.addItemListener(this);
				add(ebtr1CheckBox);
			} else
				ebtr1CheckBox = null;

			if (device.getConfigBits().isEbtr0()) {
				ebtr0CheckBox = new JCheckBox("EBTR0");
				ebtr0CheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR0_TEXT"));
				ebtr0CheckBox.addItemListener(this);
				add(ebtr0CheckBox);
			} else
				ebtr0CheckBox = null;

			if (device.getConfigBits().isEbtr()) {
				ebtrCheckBox = new JCheckBox("EBTR");
				ebtrCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTR0_TEXT"));
				ebtrCheckBox.addItemListener(this);
				add(ebtrCheckBox);
			} else
				ebtrCheckBox = null;

			if (device.getConfigBits().isEbtrb()) {
				ebtrbCheckBox = new JCheckBox("EBTRB");
				ebtrbCheckBox.setToolTipText(BootloaderResourceBundle
						.getString("EBTRB_TEXT"));
				ebtrbCheckBox.addItemListener(this);
				add(ebtrbCheckBox);
			} else
				ebtrbCheckBox = null;
		}

		/**
		 * Configure the dialog according to the current configuration.
		 */
		private void selectConfig() {
			/* Get CONFIG7L. */
			int config = bootloader.getConfig(device.loConfigMem + CONFIG7L);
			// Masks the signed byte so the EBTR7 test on bit 7 works.
			config &= 0xff;

			/* Select EBTR7. */
			if (ebtr7CheckBox != null) {
				// EBTR6, EBTR5 and EBTR4 are seeded only inside this block and without their own
				// null checks, so this relies on a device with EBTR7 also having those three; when
				// EBTR7 is absent they stay unseeded.
				if ((config & 0x80) > 0)
					ebtr7CheckBox.setSelected(true);
				else
					ebtr7CheckBox.setSelected(false);

				/* Select EBTR6. */
				if ((config & 0x40) > 0)
					ebtr6CheckBox.setSelected(true);
				else
					ebtr6CheckBox.setSelected(false);

				/* Select EBTR5. */
				if ((config & 0x20) > 0)
					ebtr5CheckBox.setSelected(true);
				else
					ebtr5CheckBox.setSelected(false);

				/* Select EBTR4. */
				if ((config & 0x10) > 0)
					ebtr4CheckBox.setSelected(true);
				else
					ebtr4CheckBox.setSelected(false);
			}

			/* Select EBTR3. */
			if (ebtr3CheckBox != null) {
				if ((config & 0x08) > 0)
					ebtr3CheckBox.setSelected(true);
				else
					ebtr3CheckBox.setSelected(false);
			}

			/* Select EBTR2. */
			if (ebtr2CheckBox != null) {
				if ((config & 0x04) > 0)
					ebtr2CheckBox.setSelected(true);
				else
					ebtr2CheckBox.setSelected(false);
			}

			/* Select EBTR1. */
			if (ebtr1CheckBox != null) {
				if ((config & 0x02) > 0)
					ebtr1CheckBox.setSelected(true);
				else
					ebtr1CheckBox.setSelected(false);
			}

			/* Select EBTR0. */
			if (ebtr0CheckBox != null) {
				if ((config & 0x01) > 0)
					ebtr0CheckBox.setSelected(true);
				else
					ebtr0CheckBox.setSelected(false);
			}

			/* Select EBTR. */
			if (ebtrCheckBox != null) {
				// EBTR and EBTR0 both read bit 0.
				if ((config & 0x01) > 0)
					ebtrCheckBox.setSelected(true);
				else
					ebtrCheckBox.setSelected(false);
			}

			/* Get CONFIG7H. */
			config = bootloader.getConfig(device.loConfigMem + CONFIG7H);
			// CONFIG7H supplies only EBTRB, in bit 6.
			config &= 0xff;

			/* Select EBTRB. */
			if (ebtrbCheckBox != null) {
				if ((config & 0x40) > 0)
					ebtrbCheckBox.setSelected(true);
				else
					ebtrbCheckBox.setSelected(false);
			}
		}

		/**
		 * Handle an itemStateChanged event from the EBTR, EBTR0, EBTR1, EBTR2,
		 * EBTR3, EBTR4, EBTR5, EBTR6, EBTR7, or EBTRB combo boxes. This will
		 * change the PIC configuration.
		 * 
		 * @param event
		 *            the ItemEvent.
		 */
		@Override
		public void itemStateChanged(ItemEvent event) {
			setConfiguration();
		}
	}

	/**
	 * Handle an actionPerformed event from the OK or the Cancel buttons. If OK,
	 * then set the PIC configuration. If cancel, then don't.
	 * 
	 * @param event
	 *            the ActionEvent.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		// The OK button's command is its label, OK_TEXT; any other command, such as Cancel's,
		// skips the write-back.
		if (event.getActionCommand().equals(
				BootloaderResourceBundle.getString("OK_TEXT"))) {
			// Writes every slot back to address loConfigMem + slot, changed or not; slots beyond
			// CONFIG7H, if the range is larger, pass through unchanged from the initial copy.
			for (int i = device.loConfigMem; i <= device.hiConfigMem; ++i) {
				bootloader.loadConfig(i, config[i - device.loConfigMem]);
			}
		}

		setVisible(false);
		// Releases the window's resources; once the modal dialog is hidden, the setVisible(true)
		// call in the constructor returns.
		dispose();
	}
}
