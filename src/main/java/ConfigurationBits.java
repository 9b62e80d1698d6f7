/*
 * Holds a fixed set of named on/off flags and converts between that set and a comma-separated list
 * of flag names. The string constructor splits its input on commas and sets the field whose token
 * matches each piece. toString walks the same fields in a fixed order and joins the names of the
 * true ones with commas. No method changes a flag after construction, so an instance is read-only
 * through its getters, and feeding toString's output back into the constructor yields the same
 * flags.
 */
import java.util.StringTokenizer;

public class ConfigurationBits {
	/**
	 * Every flag starts false. Only the string constructor ever sets one to true, and nothing
	 * clears a flag, so a name absent from the input always reads as false.
	 */
	private boolean usbpll = false;
	private boolean cpudiv = false;
	private boolean plldiv = false;
	private boolean ieso = false;
	private boolean fscm = false;
	private boolean oscsen = false;
	private boolean fosc20 = false;
	private boolean fosc30 = false;
	private boolean vregen = false;
	private boolean borv = false;
	private boolean boren = false;
	private boolean boren10 = false;
	private boolean pwrten = false;
	private boolean winen = false;
	private boolean wdtps30 = false;
	private boolean wdtps20 = false;
	private boolean wdten = false;
	private boolean wait = false;
	private boolean abw = false;
	private boolean bw = false;
	private boolean gptren = false;
	/**
	 * Kept apart from t1oscmx. The "!T1OSCMX" token sets only this field and leaves t1oscmx
	 * untouched, so both can be true at once if both tokens are given.
	 */
	private boolean nott1oscmx = false;
	private boolean hpol = false;
	private boolean lpol = false;
	private boolean pwmpin = false;
	private boolean pm = false;
	private boolean mclre = false;
	private boolean exclkmx = false;
	private boolean pwm4mx = false;
	private boolean sspmx = false;
	private boolean lpt1osc = false;
	private boolean t1oscmx = false;
	private boolean pbaden = false;
	private boolean eccpmx = false;
	private boolean fltamx = false;
	private boolean ccp2mx = false;
	private boolean debug = false;
	private boolean xinst = false;
	private boolean bbsiz = false;
	private boolean icprt = false;
	private boolean lvp = false;
	private boolean stvren = false;
	private boolean cp7 = false;
	private boolean cp6 = false;
	private boolean cp5 = false;
	private boolean cp4 = false;
	private boolean cp3 = false;
	private boolean cp2 = false;
	private boolean cp1 = false;
	private boolean cp0 = false;
	/**
	 * Independent of cp0 through cp7. Only the exact token "CP" sets it, so input "CP0" leaves
	 * this false and input "CP" leaves cp0 false.
	 */
	private boolean cp = false;
	private boolean cpd = false;
	private boolean cpb = false;
	private boolean wrt7 = false;
	private boolean wrt6 = false;
	private boolean wrt5 = false;
	private boolean wrt4 = false;
	private boolean wrt3 = false;
	private boolean wrt2 = false;
	private boolean wrt1 = false;
	private boolean wrt0 = false;
	private boolean wrtd = false;
	private boolean wrtb = false;
	private boolean wrtc = false;
	private boolean ebtr7 = false;
	private boolean ebtr6 = false;
	private boolean ebtr5 = false;
	private boolean ebtr4 = false;
	private boolean ebtr3 = false;
	private boolean ebtr2 = false;
	private boolean ebtr1 = false;
	private boolean ebtr0 = false;
	private boolean ebtr = false;
	private boolean ebtrb = false;

	/**
	 * Leaves every flag false, so toString on such an instance returns the empty string.
	 */
	public ConfigurationBits() {
	}

	/**
	 * The result does not depend on the order of the tokens, and a repeated token just sets the
	 * same field again. For example, "IESO,IESO,LVP" and "LVP,IESO" give the same flags.
	 */
	public ConfigurationBits(String configBits) {
		String token;
		// StringTokenizer skips empty pieces, so ",,IESO," yields the single token "IESO" and an
		// empty input sets nothing. Spaces are not trimmed, so "IESO, LVP" produces " LVP", which
		// matches no name and is reported as invalid.
		StringTokenizer tokenizer = new StringTokenizer(configBits, ",");
		while (tokenizer.hasMoreTokens())
		{
			token = tokenizer.nextToken();
			// Matching uses String.equals, so it is exact and case-sensitive: "usbpll" or "USBPLL
			// " falls through to the invalid branch. Because each test compares the whole token,
			// the order of the branches never changes which field is set.
			if(token.equals("USBPLL"))
			{
				usbpll = true;
			}
			else if (token.equals("CPUDIV"))
			{
				cpudiv = true;
			}
			else if (token.equals("PLLDIV"))
			{
				plldiv = true;
			}
			else if (token.equals("IESO"))
			{
				ieso = true;
			}
			else if (token.equals("FSCM"))
			{
				fscm = true;
			}
			else if (token.equals("FCMEN"))
			{
				// FCMEN is an alias that sets the same field as FSCM. Since toString only emits
				// "FSCM", an input of "FCMEN" comes back out as "FSCM".
				fscm = true;
			}
			else if (token.equals("OSCSEN"))
			{
				oscsen = true;
			}
			else if (token.equals("FOSC20"))
			{
				fosc20 = true;
			}
			else if (token.equals("FOSC30"))
			{
				fosc30 = true;
			}
			else if (token.equals("VREGEN"))
			{
				vregen = true;
			}
			else if (token.equals("BORV"))
			{
				borv = true;
			}
			else if (token.equals("BOREN"))
			{
				boren = true;
			}
			else if (token.equals("BOREN10"))
			{
				boren10 = true;
			}
			else if (token.equals("PWRTEN"))
			{
				pwrten = true;
			}
			else if (token.equals("WINEN"))
			{
				winen = true;
			}
			else if (token.equals("WDTPS30"))
			{
				wdtps30 = true;
			}
			else if (token.equals("WDTPS20"))
			{
				wdtps20 = true;
			}
			else if (token.equals("WDTEN"))
			{
				wdten = true;
			}
			else if (token.equals("WAIT"))
			{
				wait = true;
			}
			else if (token.equals("ABW"))
			{
				abw = true;
			}
			else if (token.equals("BW"))
			{
				bw = true;
			}
			else if (token.equals("GPTREN"))
			{
				gptren = true;
			}
			else if (token.equals("!T1OSCMX"))
			{
				nott1oscmx = true;
			}
			else if (token.equals("HPOL"))
			{
				hpol = true;
			}
			else if (token.equals("LPOL"))
			{
				lpol = true;
			}
			else if (token.equals("PWMPIN"))
			{
				pwmpin = true;
			}
			else if (token.equals("PM"))
			{
				pm = true;
			}
			else if (token.equals("MCLRE"))
			{
				mclre = true;
			}
			else if (token.equals("EXCLKMX"))
			{
				exclkmx = true;
			}
			else if (token.equals("PWM4MX"))
			{
				pwm4mx = true;
			}
			else if (token.equals("SSPMX"))
			{
				sspmx = true;
			}
			else if (token.equals("LPT1OSC"))
			{
				lpt1osc = true;
			}
			else if (token.equals("T1OSCMX"))
			{
				t1oscmx = true;
			}
			else if (token.equals("PBADEN"))
			{
				pbaden = true;
			}
			else if (token.equals("ECCPMX"))
			{
				eccpmx = true;
			}
			else if (token.equals("FLTAMX"))
			{
				fltamx = true;
			}
			else if (token.equals("CCP2MX"))
			{
				ccp2mx = true;
			}
			else if (token.equals("DEBUG"))
			{
				debug = true;
			}
			else if (token.equals("XINST"))
			{
				xinst = true;
			}
			else if (token.equals("BBSIZ"))
			{
				bbsiz = true;
			}
			else if (token.equals("ICPRT"))
			{
				icprt = true;
			}
			else if (token.equals("LVP"))
			{
				lvp = true;
			}
			else if (token.equals("STVREN"))
			{
				stvren = true;
			}
			else if (token.equals("CP7"))
			{
				cp7 = true;
			}
			else if (token.equals("CP6"))
			{
				cp6 = true;
			}
			else if (token.equals("CP5"))
			{
				cp5 = true;
			}
			else if (token.equals("CP4"))
			{
				cp4 = true;
			}
			else if (token.equals("CP3"))
			{
				cp3 = true;
			}
			else if (token.equals("CP2"))
			{
				cp2 = true;
			}
			else if (token.equals("CP1"))
			{
				cp1 = true;
			}
			else if (token.equals("CP0"))
			{
				cp0 = true;
			}
			else if (token.equals("CP"))
			{
				cp = true;
			}
			else if (token.equals("CPD"))
			{
				cpd = true;
			}
			else if (token.equals("CPB"))
			{
				cpb = true;
			}
			else if (token.equals("WRT7"))
			{
				wrt7 = true;
			}
			else if (token.equals("WRT6"))
			{
				wrt6 = true;
			}
			else if (token.equals("WRT5"))
			{
				wrt5 = true;
			}
			else if (token.equals("WRT4"))
			{
				wrt4 = true;
			}
			else if (token.equals("WRT3"))
			{
				wrt3 = true;
			}
			else if (token.equals("WRT2"))
			{
				wrt2 = true;
			}
			else if (token.equals("WRT1"))
			{
				wrt1 = true;
			}
			else if (token.equals("WRT0"))
			{
				wrt0 = true;
			}
			else if (token.equals("WRTD"))
			{
				wrtd = true;
			}
			else if (token.equals("WRTB"))
			{
				wrtb = true;
			}
			else if (token.equals("WRTC"))
			{
				wrtc = true;
			}
			else if (token.equals("EBTR7"))
			{
				ebtr7 = true;
			}
			else if (token.equals("EBTR6"))
			{
				ebtr6 = true;
			}
			else if (token.equals("EBTR5"))
			{
				ebtr5 = true;
			}
			else if (token.equals("EBTR4"))
			{
				ebtr4 = true;
			}
			else if (token.equals("EBTR3"))
			{
				ebtr3 = true;
			}
			else if (token.equals("EBTR2"))
			{
				ebtr2 = true;
			}
			else if (token.equals("EBTR1"))
			{
				ebtr1 = true;
			}
			else if (token.equals("EBTR0"))
			{
				ebtr0 = true;
			}
			else if (token.equals("EBTR"))
			{
				ebtr = true;
			}
			else if (token.equals("EBTRB"))
			{
				ebtrb = true;
			}
			else
			{
				System.err.println("Invalid Config Bit "+ token);
			}
		}
	}


	/**
	 * Each getter returns its flag as set at construction. It is true only if the matching token,
	 * or for isFscm either of its two tokens, appeared in the input string.
	 */
	public boolean isUsbpll() {
		return usbpll;
	}

	public boolean isCpudiv() {
		return cpudiv;
	}

	public boolean isPlldiv() {
		return plldiv;
	}

	public boolean isIeso() {
		return ieso;
	}

	/**
	 * True for input containing either "FSCM" or "FCMEN", since both set this one field.
	 */
	public boolean isFscm() {
		return fscm;
	}

	public boolean isOscsen() {
		return oscsen;
	}

	public boolean isFosc20() {
		return fosc20;
	}

	public boolean isFosc30() {
		return fosc30;
	}

	public boolean isVregen() {
		return vregen;
	}

	public boolean isBorv() {
		return borv;
	}

	public boolean isBoren() {
		return boren;
	}

	public boolean isBoren10() {
		return boren10;
	}

	public boolean isPwrten() {
		return pwrten;
	}

	public boolean isWinen() {
		return winen;
	}

	public boolean isWdtps30() {
		return wdtps30;
	}

	public boolean isWdtps20() {
		return wdtps20;
	}

	public boolean isWdten() {
		return wdten;
	}

	public boolean isWait() {
		return wait;
	}

	public boolean isBw() {
		return bw;
	}

	public boolean isAbw() {
		return abw;
	}

	public boolean isGptren() {
		return gptren;
	}

	/**
	 * Reports only the "!T1OSCMX" token and carries no information about isT1oscmx.
	 */
	public boolean isNott1oscmx() {
		return nott1oscmx;
	}

	public boolean isHpol() {
		return hpol;
	}

	public boolean isLpol() {
		return lpol;
	}

	public boolean isPwmpin() {
		return pwmpin;
	}

	public boolean isPm() {
		return pm;
	}

	public boolean isMclre() {
		return mclre;
	}

	public boolean isExclkmx() {
		return exclkmx;
	}

	public boolean isPwm4mx() {
		return pwm4mx;
	}

	public boolean isSspmx() {
		return sspmx;
	}

	public boolean isFltamx() {
		return fltamx;
	}

	public boolean isLpt1osc() {
		return lpt1osc;
	}

	public boolean isT1oscmx() {
		return t1oscmx;
	}

	public boolean isPbaden() {
		return pbaden;
	}

	public boolean isEccpmx() {
		return eccpmx;
	}

	public boolean isCcp2mx() {
		return ccp2mx;
	}

	public boolean isDebug() {
		return debug;
	}

	public boolean isXinst() {
		return xinst;
	}

	public boolean isBbsiz() {
		return bbsiz;
	}

	public boolean isIcprt() {
		return icprt;
	}

	public boolean isLvp() {
		return lvp;
	}

	public boolean isStvren() {
		return stvren;
	}

	public boolean isCp7() {
		return cp7;
	}

	public boolean isCp6() {
		return cp6;
	}

	public boolean isCp5() {
		return cp5;
	}

	public boolean isCp4() {
		return cp4;
	}

	public boolean isCp3() {
		return cp3;
	}

	public boolean isCp2() {
		return cp2;
	}

	public boolean isCp1() {
		return cp1;
	}

	public boolean isCp0() {
		return cp0;
	}

	public boolean isCp() {
		return cp;
	}

	public boolean isCpd() {
		return cpd;
	}

	public boolean isCpb() {
		return cpb;
	}

	public boolean isWrt7() {
		return wrt7;
	}

	public boolean isWrt6() {
		return wrt6;
	}

	public boolean isWrt5() {
		return wrt5;
	}

	public boolean isWrt4() {
		return wrt4;
	}

	public boolean isWrt3() {
		return wrt3;
	}

	public boolean isWrt2() {
		return wrt2;
	}

	public boolean isWrt1() {
		return wrt1;
	}

	public boolean isWrt0() {
		return wrt0;
	}

	public boolean isWrtd() {
		return wrtd;
	}

	public boolean isWrtb() {
		return wrtb;
	}

	public boolean isWrtc() {
		return wrtc;
	}

	public boolean isEbtr7() {
		return ebtr7;
	}

	public boolean isEbtr6() {
		return ebtr6;
	}

	public boolean isEbtr5() {
		return ebtr5;
	}

	public boolean isEbtr4() {
		return ebtr4;
	}

	public boolean isEbtr3() {
		return ebtr3;
	}

	public boolean isEbtr2() {
		return ebtr2;
	}

	public boolean isEbtr1() {
		return ebtr1;
	}

	public boolean isEbtr0() {
		return ebtr0;
	}

	public boolean isEbtr() {
		return ebtr;
	}

	public boolean isEbtrb() {
		return ebtrb;
	}


	/**
	 * The output order is the order of the checks below, not the order of the original input. For
	 * example, building from "LVP,IESO" gives "IESO,LVP". Every name written here matches a token
	 * the constructor accepts, so the output parses back to the same flags.
	 */
	public String toString() {
		// Starts empty, and each true flag appends its name followed by a comma. The result
		// therefore always ends in a trailing comma when anything was added, and that comma is
		// removed at the end.
		String config = "";
		if (usbpll)
		{
			config = config.concat("USBPLL")+",";
		}
		if (cpudiv)
		{
			config = config.concat("CPUDIV")+",";
		}
		if (plldiv)
		{
			config = config.concat("PLLDIV")+",";
		}
		if (ieso)
		{
			config = config.concat("IESO")+",";
		}
		if (fscm)
		{
			// Always written as "FSCM", even when the flag came from the "FCMEN" alias.
			config = config.concat("FSCM")+",";
		}
		if (oscsen)
		{
			config = config.concat("OSCSEN")+",";
		}
		if (fosc20)
		{
			config = config.concat("FOSC20")+",";
		}
		if (fosc30)
		{
			config = config.concat("FOSC30")+",";
		}
		if (vregen)
		{
			config = config.concat("VREGEN")+",";
		}
		if (borv)
		{
			config = config.concat("BORV")+",";
		}
		if (boren)
		{
			config = config.concat("BOREN")+",";
		}
		if (boren10)
		{
			config = config.concat("BOREN10")+",";
		}
		if (pwrten)
		{
			config = config.concat("PWRTEN")+",";
		}
		if (winen)
		{
			config = config.concat("WINEN")+",";
		}
		if (wdtps30)
		{
			config = config.concat("WDTPS30")+",";
		}
		if (wdtps20)
		{
			config = config.concat("WDTPS20")+",";
		}
		if (wdten)
		{
			config = config.concat("WDTEN")+",";
		}
		if (wait)
		{
			config = config.concat("WAIT")+",";
		}
		// BW is written before ABW here, while the constructor tests ABW first. Only this method's
		// order shapes the output string.
		if (bw)
		{
			config = config.concat("BW")+",";
		}
		if (abw)
		{
			config = config.concat("ABW")+",";
		}
		if (gptren)
		{
			config = config.concat("GPTREN")+",";
		}
		if (nott1oscmx)
		{
			// Written with its '!' prefix so that parsing this output sets nott1oscmx again
			// instead of t1oscmx.
			config = config.concat("!T1OSCMX")+",";
		}
		if (hpol)
		{
			config = config.concat("HPOL")+",";
		}
		if (lpol)
		{
			config = config.concat("LPOL")+",";
		}
		if (pwmpin)
		{
			config = config.concat("PWMPIN")+",";
		}
		if (pm)
		{
			config = config.concat("PM")+",";
		}
		if (mclre)
		{
			config = config.concat("MCLRE")+",";
		}
		if (exclkmx)
		{
			config = config.concat("EXCLKMX")+",";
		}
		if (pwm4mx)
		{
			config = config.concat("PWM4MX")+",";
		}
		if (sspmx)
		{
			config = config.concat("SSPMX")+",";
		}
		if (lpt1osc)
		{
			config = config.concat("LPT1OSC")+",";
		}
		if (t1oscmx)
		{
			config = config.concat("T1OSCMX")+",";
		}
		if (pbaden)
		{
			config = config.concat("PBADEN")+",";
		}
		if (eccpmx)
		{
			config = config.concat("ECCPMX")+",";
		}
		if (fltamx)
		{
			config = config.concat("FLTAMX")+",";
		}
		if (ccp2mx)
		{
			config = config.concat("CCP2MX")+",";
		}
		if (debug)
		{
			config = config.concat("DEBUG")+",";
		}
		if (xinst)
		{
			config = config.concat("XINST")+",";
		}
		if (bbsiz)
		{
			config = config.concat("BBSIZ")+",";
		}
		if (icprt)
		{
			config = config.concat("ICPRT")+",";
		}
		if (lvp)
		{
			config = config.concat("LVP")+",";
		}
		if (stvren)
		{
			config = config.concat("STVREN")+",";
		}
		if (cp7)
		{
			config = config.concat("CP7")+",";
		}
		if (cp6)
		{
			config = config.concat("CP6")+",";
		}
		if (cp5)
		{
			config = config.concat("CP5")+",";
		}
		if (cp4)
		{
			config = config.concat("CP4")+",";
		}
		if (cp3)
		{
			config = config.concat("CP3")+",";
		}
		if (cp2)
		{
			config = config.concat("CP2")+",";
		}
		if (cp1)
		{
			config = config.concat("CP1")+",";
		}
		if (cp0)
		{
			config = config.concat("CP0")+",";
		}
		if (cp)
		{
			config = config.concat("CP")+",";
		}
		if (cpd)
		{
			config = config.concat("CPD")+",";
		}
		if (cpb)
		{
			config = config.concat("CPB")+",";
		}
		if (wrt7)
		{
			config = config.concat("WRT7")+",";
		}
		if (wrt6)
		{
			config = config.concat("WRT6")+",";
		}
		if (wrt5)
		{
			config = config.concat("WRT5")+",";
		}
		if (wrt4)
		{
			config = config.concat("WRT4")+",";
		}
		if (wrt3)
		{
			config = config.concat("WRT3")+",";
		}
		if (wrt2)
		{
			config = config.concat("WRT2")+",";
		}
		if (wrt1)
		{
			config = config.concat("WRT1")+",";
		}
		if (wrt0)
		{
			config = config.concat("WRT0")+",";
		}
		if (wrtd)
		{
			config = config.concat("WRTD")+",";
		}
		if (wrtb)
		{
			config = config.concat("WRTB")+",";
		}
		if (wrtc)
		{
			config = config.concat("WRTC")+",";
		}
		if (ebtr7)
		{
			config = config.concat("EBTR7")+",";
		}
		if (ebtr6)
		{
			config = config.concat("EBTR6")+",";
		}
		if (ebtr5)
		{
			config = config.concat("EBTR5")+",";
		}
		if (ebtr4)
		{
			config = config.concat("EBTR4")+",";
		}
		if (ebtr3)
		{
			config = config.concat("EBTR3")+",";
		}
		if (ebtr2)
		{
			config = config.concat("EBTR2")+",";
		}
		if (ebtr1)
		{
			config = config.concat("EBTR1")+",";
		}
		if (ebtr0)
		{
			config = config.concat("EBTR0")+",";
		}
		if (ebtr)
		{
			config = config.concat("EBTR")+",";
		}
		if (ebtrb)
		{
			config = config.concat("EBTRB")+",";
		}

		// With no flag set, config is empty and substring(0, -1) would throw
		// StringIndexOutOfBoundsException. This early return gives "" instead.
		if (config.length() == 0) return "";
		// Drops the single trailing comma left by the last append. For example, "IESO,LVP," has
		// length 9, and substring(0, 8) gives "IESO,LVP".
		return config.substring(0, config.length() - 1);
	}
}
