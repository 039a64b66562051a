/*
 * Translates raw handset key codes into fixed codes the app uses. A single eager instance guesses
 * the handset family, first from the microedition.platform property and then by probing for vendor
 * classes. For that family it picks the left soft, right soft, menu, clear and extra key codes,
 * sometimes by reading key names from a LuckyCoinCanvas. mapKeyCode checks digit, pound and star
 * first, then those detected keys, then game actions, and returns 254 for anything else.
 */
package main;

import javax.microedition.lcdui.Canvas;

public final class PlatformKeys {

	/**
	 * Built during class initialization, so the platform probes and key-name reads run once,
	 * before getInstance first returns.
	 */
	private static final PlatformKeys instance = new PlatformKeys();
	
	private int leftKey;
	private int rightKey;
	private int menuKey;
	private int clearKey;
	private int extraKey;
	
	private final Canvas canvas = new LuckyCoinCanvas();
	
	/**
	 * Holds nokia, SE, samsung, motorola, siemens, LG or NA; LG has no branch in any detector, so
	 * it gets each method's final default.
	 */
	private String platform = detectPlatform();
	
	/**
	 * Field initialisers run before this body, so canvas and platform are already set when the detect
	 * methods use them.
	 */
	private PlatformKeys() {
		System.out.println("FlatForm Name: " + platform);
		leftKey = detectLeftKey();
		System.out.println("SOFTKEY_LEFT: " + leftKey);
		rightKey = detectRightKey();
		menuKey = detectMenuKey();
		clearKey = detectClearKey();
		extraKey = detectExtraKey();
	}
	
	private static String detectPlatform() {
		try {
			// A null property makes indexOf throw, and a value naming neither vendor returns
			// nothing here; both cases fall through to the class probes.
			String p = System.getProperty("microedition.platform");
			if (p.indexOf("Nokia") != -1) {
				return "nokia";
			} else if (p.indexOf("SonyEricsson") != -1) {
				return "SE";
			}
		} catch (Throwable t) {
		}
		// Each probe returns as soon as Class.forName finds its class; a missing class throws, the
		// catch swallows it and the next probe runs, ending with NA.
		try {
			Class.forName("com.samsung.util.Vibration");
			return "samsung";
		} catch (Throwable ex) {
		}
		try {
			Class.forName("com.motorola.multimedia.Vibrator");
			return "motorola";
		} catch (Throwable ex) {
		}
		try {
			Class.forName("com.motorola.graphics.j3d.Effect3D");
			return "motorola";
		} catch (Throwable ex) {
		}
		try {
			Class.forName("com.motorola.multimedia.Lighting");
			return "motorola";
		} catch (Throwable ex) {
		}
		try {
			Class.forName("com.motorola.multimedia.FunLight");
			return "motorola";
		} catch (Throwable ex) {
		}
		try {
			Class.forName("com.siemens.mp.io.File");
			return "siemens";
		} catch (Throwable ex) {
		}
		try {
			Class.forName("mmpp.media.MediaPlayer");
			return "LG";
		} catch (Throwable ex) {
		}
		try {
			Class.forName("mmpp.phone.Phone");
			return "LG";
		} catch (Throwable ex) {
		}
		try {
			Class.forName("mmpp.lang.MathFP");
			return "LG";
		} catch (Throwable ex) {
		}
		try {
			Class.forName("mmpp.media.BackLight");
			return "LG";
		} catch (Throwable ex) {
		}
		return "NA";
	}
	
	private int detectLeftKey() {
		try {
			// Reads the names of codes -21, 21 and -20, using an empty name when a code is
			// rejected. A name with SOFT and 1 wins first, then one with SOFT and LEFT, each tier
			// tried in the order -21, 21, -20; with no match -21 is used. Any other exception
			// reaches the outer catch and yields -6.
			if (platform.equals("motorola")) {
				String left_p1;
				String left;
				String left_p2;
				try {
					left_p1 = canvas.getKeyName(-21).toUpperCase();
				} catch (IllegalArgumentException ex) {
					left_p1 = "";
				}
				try {
					left = canvas.getKeyName(21).toUpperCase();
				} catch (IllegalArgumentException ex2) {
					left = "";
				}
				try {
					left_p2 = canvas.getKeyName(-20).toUpperCase();
				} catch (IllegalArgumentException ex2) {
					left_p2 = "";
				}
				if (left_p1.indexOf("SOFT") >= 0 && left_p1.indexOf("1") >= 0) {
					return -21;
				} else if (left.indexOf("SOFT") >= 0 && left.indexOf("1") >= 0) {
					return 21;
				} else if (left_p2.indexOf("SOFT") >= 0
						&& left_p2.indexOf("1") >= 0) {
					return -20;
				} else if (left_p1.indexOf("SOFT") >= 0
						&& left_p1.indexOf("LEFT") >= 0) {
					return -21;
				} else if (left.indexOf("SOFT") >= 0
						&& left.indexOf("LEFT") >= 0) {
					return 21;
				} else if (left_p2.indexOf("SOFT") >= 0
						&& left_p2.indexOf("LEFT") >= 0) {
					return -20;
				} else {
					return -21;
				}
			} else if (platform.equals("nokia")) {
				return -6;
			} else if (platform.equals("samsung")) {
				return -6;
			} else if (platform.equals("siemens")) {
				return -1;
			} else if (platform.equals("SE")) {
				return -6;
			} else if (platform.equals("NA")) {
				return -6;
			} else {
				return -6;
			}
		} catch (Throwable t) {
			return -6;
		}
	}
	
	private int detectRightKey() {
		try {
			// Reads the names of codes 21, -22 and 22 the same way, checking names with SOFT and 2
			// first, then SOFT and RIGHT; no hit gives -7.
			if (platform.equals("motorola")) {
				String right;
				String right_p1;
				String right_p2; 
				try {
					right_p1 = canvas.getKeyName(21).toUpperCase();
				} catch (IllegalArgumentException ex) {
					right_p1 = "";
				}
				try {
					right_p2 = canvas.getKeyName(-22).toUpperCase();
				} catch (IllegalArgumentException ex) {
					right_p2 = "";
				}
				try {
					right = canvas.getKeyName(22).toUpperCase();
				} catch (IllegalArgumentException ex2) {
					right = "";
				}
				if (right_p2.indexOf("SOFT") >= 0 && right_p2.indexOf("2") >= 0) {
					return -22;
				} else if (right_p1.indexOf("SOFT") >= 0
						&& right_p1.indexOf("2") >= 0) {
					return -22;
				} else if (right.indexOf("SOFT") >= 0 && right.indexOf("2") >= 0) {
					return 22;
				} else if (right_p2.indexOf("SOFT") >= 0
						&& right_p2.indexOf("RIGHT") >= 0) {
					return -22;
				} else if (right_p1.indexOf("SOFT") >= 0
						&& right_p1.indexOf("RIGHT") >= 0) {
					return 21;
				} else if (right.indexOf("SOFT") >= 0
						&& right.indexOf("RIGHT") >= 0) {
					return 22;
				} else {
					return -7;
				}
			} else if (platform.equals("nokia")) {
				return -7;
			} else if (platform.equals("samsung")) {
				return -7;
			} else if (platform.equals("siemens")) {
				// Code -4 is kept only when its name has SOFT together with 4 or RIGHT; otherwise
				// -7.
				String str = canvas.getKeyName(-4).toUpperCase();
				if (str.indexOf("SOFT") >= 0) {
					if (str.indexOf("4") >= 0) {
						return -4;
					} else if (str.indexOf("RIGHT") >= 0) {
						return -4;
					}
				}
				return -7;
			} else if (platform.equals("SE")) {
				return -7;
			} else if (platform.equals("NA")) {
				// Scans codes -125 to 125, skipping 0, and stops at the first name with SOFT and
				// 2, 4 or RIGHT; a code that getKeyName rejects throws into the outer catch, which
				// also gives -7.
				for (int key = -125; key <= 125; key++) {
					if (key == 0) continue;
					String str = canvas.getKeyName(key).toUpperCase();
					if (str.indexOf("SOFT") >= 0) {
						if (str.indexOf("2") >= 0) {
							return -7;
						} else if (str.indexOf("4") >= 0) {
							return -7;
						} else if (str.indexOf("RIGHT") >= 0) {
							return -7;
						}
					}
				}
				return -7;
			} else {
				return -7;
			}
		} catch (Throwable t) {
			return -7;
		}
	}
	
	private int detectMenuKey() {
		try {
			if (platform.equals("motorola")) {
				// Only motorola and nokia consult key names here: -23 or -5 is used if that code's
				// name contains SOFT, else 0. SE always gets -10, and 0 means no menu key.
				if (canvas.getKeyName(-23).toUpperCase().indexOf("SOFT") >= 0) {
					return -23;
				} else {
					return 0;
				}
			} else if (platform.equals("nokia")) {
				if (canvas.getKeyName(-5).toUpperCase().indexOf("SOFT") >= 0) {
					return -5;
				} else {
					return 0;
				}
			} else if (platform.equals("samsung")) {
				return 0;
			} else if (platform.equals("siemens")) {
				return 0;
			} else if (platform.equals("SE")) {
				return -10;
			} else {
				return 0;
			}
		} catch (Throwable t) {
			return 0;
		}
	}
	
	private int detectClearKey() {
		try {
			// Clear resolves to -8 on nokia and SE whatever the name says, on samsung only if the
			// name of -8 contains CLEAR, and to 0 elsewhere. Unlike the other detectors, an
			// exception here also yields -8.
			if (platform.equals("motorola")) {
				return 0;
			} else if (platform.equals("nokia")) {
				if (canvas.getKeyName(-8).toUpperCase().indexOf("CLEAR") >= 0) {
					return -8;
				} else {
					return -8;
				}
			} else if (platform.equals("samsung")) {
				if (canvas.getKeyName(-8).toUpperCase().indexOf("CLEAR") >= 0) {
					return -8;
				} else {
					return 0;
				}
			} else if (platform.equals("siemens")) {
				return 0;
			} else if (platform.equals("SE")) {
				if (canvas.getKeyName(-8).toUpperCase().indexOf("CLEAR") >= 0) {
					return -8;
				}
				if (canvas.getKeyName(-8).toUpperCase().indexOf("C") >= 0) {
					return -8;
				}
				return -8;
			} else {
				return 0;
			}
		} catch (Throwable t) {
			return -8;
		}
	}
	
	private int detectExtraKey() {
		try {
			// Only SE gets an extra key, -11; every other family, and any exception, gives 0.
			if (platform.equals("motorola")) {
				return 0;
			} else if (platform.equals("nokia")) {
				return 0;
			} else if (platform.equals("samsung")) {
				return 0;
			} else if (platform.equals("siemens")) {
				return 0;
			} else if (platform.equals("SE")) {
				return -11;
			} else {
				return 0;
			}
		} catch (Throwable t) {
			return 0;
		}
	}
	
	public final int mapKeyCode(int key) {

		// Digit, pound and star constants are matched first, giving 200 to 209, 211 and 212, so
		// they win over any soft-key code that equals them.
		switch (key) {
			case Canvas.KEY_NUM0:
				return 200;
			case Canvas.KEY_NUM1:
				return 201;
			case Canvas.KEY_NUM2:
				return 202;
			case Canvas.KEY_NUM3:
				return 203;
			case Canvas.KEY_NUM4:
				return 204;
			case Canvas.KEY_NUM5:
				return 205;
			case Canvas.KEY_NUM6:
				return 206;
			case Canvas.KEY_NUM7:
				return 207;
			case Canvas.KEY_NUM8:
				return 208;
			case Canvas.KEY_NUM9:
				return 209;
			case Canvas.KEY_POUND:
				return 211;
			case Canvas.KEY_STAR:
				return 212;
		}

		// Tested in a fixed order, so when detected codes coincide the earlier test wins; e.g. on
		// samsung without a CLEAR name, clear, extra and menu are all 0, and code 0 maps to -204.
		if (key == leftKey) {
			return -201;
		} else if (key == rightKey) {
			return -202;
		} else if (key == clearKey) {
			return -204;
		} else if (key == extraKey) {
			return -205;
		} else if (key == menuKey) {
			return -203;
		} else if (key == -50) {
			return -207;
		}

		int action;
		try {
			// Codes the canvas does not recognise throw here and get 254, the same result as a
			// valid code with no mapped game action.
			action = canvas.getGameAction(key);
		} catch (IllegalArgumentException ex) {
			return 254;
		}

		switch (action) {
			case Canvas.UP:
				return 221;
			case Canvas.DOWN:
				return 222;
			case Canvas.LEFT:
				return 223;
			case Canvas.RIGHT:
				return 224;
			case Canvas.FIRE:
				return 225;
		}

		// No mapping for this key code.
		return 254;
	}
	
	public static PlatformKeys getInstance() {
		return instance;
	}
}
