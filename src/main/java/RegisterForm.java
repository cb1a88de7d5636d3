/*
 * Registration screen with a hyperlink, a 10-digit activation code field, and Continue and
 * Register commands. Register checks the code arithmetically, stores it in record 1 and returns to
 * the game canvas; Continue returns without storing anything. isRegistered reads the stored code
 * back and checks it again, so registration is decided by that check every time rather than by a
 * stored flag.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RegisterForm extends Form implements CommandListener, ItemCommandListener {

	private TextField codeField;

	private Command continueCommand;
	private Command registerCommand;
	private Command goCommand;

	public RegisterForm(boolean sandOver) {
		super("Register");
		StringItem string;
		// SandCanvas passes true once unregistered play has used up its 500 grains, and false when
		// registration is picked from the menu.
		if (sandOver) {
			string = new StringItem(null, "Your sand is over. Register for more sand at ", StringItem.PLAIN);
		} else {
			string = new StringItem(null, "Register at ", StringItem.PLAIN);
		}
		append(string);
		Item item = new StringItem(null, "www.sandgame.example", StringItem.HYPERLINK);
		goCommand = new Command("Go", Command.OK, 1);
		item.setDefaultCommand(goCommand);
		item.setItemCommandListener(this);
		append(item);
		// The DECIMAL input limited to 10 characters matches the exact length that isValidCode
		// requires.
		codeField = new TextField("Activation code", "", 10,
		    TextField.DECIMAL);
		append(codeField);
		continueCommand = new Command("Continue", Command.BACK, 2);
		registerCommand = new Command("Register", Command.OK, 1);
		addCommand(continueCommand);
		addCommand(registerCommand);
		this.setCommandListener(this);
	}

	public final void show() {
		Display dis = Display.getDisplay(SandApp.instance);
		dis.setCurrent(this);
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == registerCommand) {
			String code = codeField.getString();
			if (isValidCode(code)) {
				System.out.println("valid");
				RecordStorage storage = new RecordStorage();
				ByteWriter w = null;
				if (storage.store != null) {
					w = new ByteWriter(1);
				}
				try {
					w.stream.writeUTF(code);
				} catch (Exception e) {
				}
				// The code is written with writeUTF into record 1, which readStoredCode reads back
				// with readUTF.
				storage.save(w);
				w.close();
				storage.close();
				System.out.println("saved");
				Display dis = Display.getDisplay(SandApp.instance);
				dis.setCurrent(SandApp.instance.canvas);
			} else {
				// An invalid code raises an error alert, and the form stays current once the alert
				// is dismissed.
				Alert alert = new Alert("Wrong key", "The key is invalid.", null, AlertType.ERROR);
				Display dis = Display.getDisplay(SandApp.instance);
				dis.setCurrent(alert);
			}
		} else if (c == continueCommand) {
			Display dis = Display.getDisplay(SandApp.instance);
			dis.setCurrent(SandApp.instance.canvas);
		}
	}

	public final void commandAction(Command c, Item item) {
		if (c == goCommand) {
			try {
				SandApp.instance.platformRequest("http://www.sandgame.example/sandme.html");
			} catch (Exception e) {
			}
		}
	}

	private static String readStoredCode() {
		RecordReader reader = null;
		RecordStorage storage = new RecordStorage();
		// If load returns null, both dereferences below throw and are caught, so the method
		// returns null and isValidCode rejects it.
		reader = storage.load(1);
		String code = null;
		try {
			code = reader.data.readUTF();
		} catch (Exception e) {
		}
		try {
			reader.data.close();
			reader.bytes.close();
		} catch (Exception e) {
		}
		storage.close();
		return code;
	}

	private static boolean isValidCode(String code) {
		if (code == null) {
			return false;
		}
		// A code of any length other than 10, such as 9 digits, fails here before any parsing.
		if (code.length() != 10) {
			return false;
		}
		try {
			// Splits the code into two 5-digit numbers and takes the low two bytes of each. It
			// adds a fixed offset to each byte modulo 256, then accepts the code when the XOR of
			// the first pair equals the XOR of the second.
			int i1 = Integer.parseInt(code.substring(0, 5));
			int i2 = Integer.parseInt(code.substring(5, 10));
			int b1 = (i1 >> 8) & 0xff;
			int b2 = i1 & 0xff;
			int b3 = (i2 >> 8) & 0xff;
			int b4 = i2 & 0xff;
			b1 += 54;
			b1 &= 0xff;
			b2 += 134;
			b2 &= 0xff;
			b3 += 13;
			b3 &= 0xff;
			b4 += 212;
			b4 &= 0xff;
			if ((b1 ^ b2) == (b3 ^ b4)) {
				return true;
			}
		} catch (Exception e) {
			// Text that parseInt cannot read, such as a decimal point, makes it throw, so the code
			// is rejected.
			return false;
		}
		return false;
	}

	static boolean isRegistered() {
		String code = readStoredCode();
		return isValidCode(code);
	}

}
