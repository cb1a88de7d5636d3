/*
 * Starts SandApp headless in MicroEmulator before each test and, after each, leaves it through the
 * menu if it is still the running MIDlet. Tests act only through simulated button presses and
 * holds, and each hold first lets the app's event thread process the events queued before it.
 * Results are read by polling the current Displayable or the colours in the emulator's display
 * image. Every wait polls every 10 ms and fails after 30 seconds, and pixel indexing assumes a 176
 * x 220 screen except while resize changes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

// Runs SandMe in MicroEmulator without a window, drives it with the phone's buttons and reads its screen.
public class SandMeTest {

	/**
	 * screen() returns W*H pixels in rows W wide, so count rectangles must stay inside this size
	 * or the index goes out of range.
	 */
	static final int W = 176, H = 220;
	static final int RED = 0xff0000, GREEN = 0x00ff00;
	/**
	 * count tests each pixel against every colour given, so these must differ or one pixel would
	 * be counted twice.
	 */
	static final int[] SAND = { 0xffff00, 0xff8040, 0xffbc40 };

	SandApp app;

	@Before
	public void start() {
		Headless.main(new String[] { "--usesystemclassloader", "SandApp" });
		// Waits for the instance, its canvas shown as current, and green pixels on screen, so
		// tests start only once something has been drawn.
		waitFor(() -> (app = SandApp.instance) != null && app.canvas != null && current() == app.canvas
				&& count(0, 0, W, H, GREEN) > 0);
	}

	@After
	public void exit() {
		// Skipped when a test has already left the app, as exitEndsLoopAndReturnsToLauncher does.
		if (MIDletBridge.getCurrentMIDlet() == app) {
			press("POUND");
			waitFor(() -> current() instanceof MenuCanvas);
			// UP from the first entry wraps to the last one, which ends the app, as the wait below
			// confirms.
			press("UP");
			press("SELECT");
			waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
		}
	}

	Displayable current() {
		return MIDletBridge.getMIDletAccess(app).getDisplayAccess().getCurrent();
	}

	static J2SEButton button(String name) {
		for (Object b : DeviceFactory.getDevice().getButtons()) {
			// Names are the device's button names such as "SELECT" or "POUND"; an unknown name
			// throws rather than returning null.
			if (((J2SEButton) b).getName().equals(name)) {
				return (J2SEButton) b;
			}
		}
		throw new IllegalArgumentException(name);
	}

	// Runs the task on the host's event thread, after the events before it, and waits for it.
	void serially(Runnable task) {
		// A one-element array lets the lambda set a flag that the polling thread reads.
		boolean[] done = new boolean[1];
		Display.getDisplay(app).callSerially(() -> {
			task.run();
			done[0] = true;
		});
		waitFor(() -> done[0]);
	}

	// Holds the button until the state is reached, once the host has handled the events before it.
	void hold(String name, BooleanSupplier until) {
		// An empty serial task returns only after earlier events, such as the previous release,
		// are handled, so two presses are not merged.
		serially(() -> {
		});
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		input.buttonPressed(button(name), '\0');
		try {
			waitFor(until);
		} finally {
			// Released in finally so a failed wait does not leave the button held.
			input.buttonReleased(button(name), '\0');
		}
	}

	void press(String name) {
		hold(name, () -> true);
	}

	static void waitFor(BooleanSupplier state) {
		long end = System.currentTimeMillis() + 30000;
		while (!state.getAsBoolean()) {
			assertTrue("state not reached in time", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	static int[] screen() {
		Image image = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		int[] rgb = new int[W * H];
		if (image != null) {
			// Copies at most H rows of W columns: for a 360 x 108 image, 108 rows of 176 pixels,
			// with the rest left zero.
			image.getRGB(rgb, 0, W, 0, 0, W, Math.min(H, image.getHeight()));
		}
		return rgb;
	}

	// Pixels of any of the colours in the rectangle.
	static int count(int x, int y, int w, int h, int... colours) {
		int[] rgb = screen();
		int n = 0;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				for (int c : colours) {
					// Alpha is masked off so only the RGB part is compared.
					if ((rgb[j * W + i] & 0xffffff) == c) {
						n++;
					}
				}
			}
		}
		return n;
	}

	/**
	 * True when two captures 300 ms apart are identical, meaning nothing on screen moved.
	 */
	static boolean still() {
		int[] before = screen();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		return Arrays.equals(before, screen());
	}

	/**
	 * downs counts DOWN presses from the first entry: 0 picks sand mode and 1 the register form.
	 */
	void pick(int downs) {
		press("POUND");
		waitFor(() -> current() instanceof MenuCanvas);
		for (int i = 0; i < downs; i++) {
			press("DOWN");
		}
		press("SELECT");
		waitFor(() -> !(current() instanceof MenuCanvas));
	}

	// Draws a wall 40 pixels long from the middle to the right, then takes the eraser above its middle.
	void wallUnderCursor() {
		press("SELECT");
		// The first SELECT turns the pen on; 80 red pixels in two rows starting at the centre make
		// a wall about 40 pixels long.
		hold("RIGHT", () -> count(W / 2, H / 2, W / 2, 2, RED) >= 80);
		press("SELECT");
		// UP stops once the cursor's green is inside the top 80 rows, above the wall at row 110.
		hold("UP", () -> count(0, 0, W, 80, GREEN) > 0);
		// 106 is W/2 + 18, so LEFT stops once the cursor is near the wall's middle at x = 108.
		hold("LEFT", () -> count(0, 0, 106, 80, GREEN) > 0);
	}

	// Sizes the display as the window's Resize does, with a new screen image.
	void resize(int w, int h) throws Exception {
		// Looked up before the serial task, so a missing field fails on the test thread.
		Field image = NoUiDisplayComponent.class.getDeclaredField("displayImage");
		image.setAccessible(true);
		Object component = DeviceImpl.getEmulatorContext().getDisplayComponent();
		serially(() -> {
			((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
			try {
				image.set(component, null);
			} catch (IllegalAccessException e) {
				// Wrapped because a Runnable cannot throw a checked exception.
				throw new IllegalStateException(e);
			}
		});
	}

	void form(int downs) {
		pick(downs);
		waitFor(() -> current() instanceof RegisterForm);
	}

	void back() {
		press("SOFT1");
		waitFor(() -> current() == app.canvas);
	}

	@Test
	public void startShowsCursorAndMenuSign() {
		assertTrue(current() instanceof SandCanvas);
		// At least 16 green pixels in the 5 x 5 box centred on (88, 110).
		assertTrue(count(W / 2 - 2, H / 2 - 2, 5, 5, GREEN) >= 16);
		// The bottom-right 14 x 15 corner must hold at least 30 green pixels.
		assertTrue(count(W - 14, H - 15, 14, 15, GREEN) >= 30);
		assertEquals(0, count(0, 0, W, H, RED));
	}

	@Test
	public void penDrawsWallAndEraserClearsIt() {
		press("SELECT");
		hold("RIGHT", () -> count(W / 2, H / 2, W / 2, 2, RED) >= 60);
		press("SELECT");
		// Waits for drawing to settle before moving with the eraser.
		waitFor(SandMeTest::still);
		hold("LEFT", () -> count(0, 0, W, H, RED) == 0);
	}

	@Test
	public void sandPilesOnWallUnderCursor() {
		wallUnderCursor();
		pick(0);
		// The strip x 88..127, y 100..109 lies right above the wall's row.
		waitFor(() -> count(W / 2, H / 2 - 10, 40, 10, SAND) >= 30);
	}

	@Test
	public void menuOffersRegisterAndSandMode() {
		// SOFT2 opens the same menu as POUND.
		press("SOFT2");
		waitFor(() -> current() instanceof MenuCanvas);
		press("DOWN");
		press("SELECT");
		waitFor(() -> current() instanceof RegisterForm);
		back();
		pick(0);
		waitFor(() -> current() == app.canvas && count(0, 0, W, H, SAND) > 0);
	}

	@Test
	public void trialEndsAfter500Grains() {
		pick(0);
		waitFor(() -> current() instanceof RegisterForm);
		assertTrue(((StringItem) ((RegisterForm) current()).get(0)).getText().startsWith("Your sand is over"));
		back();
		waitFor(SandMeTest::still);
		// Once settled, exactly 500 sand-coloured pixels remain.
		assertEquals(500, count(0, 0, W, H, SAND));
		assertEquals(app.canvas, current());
	}

	@Test
	public void wrongCodeIsRefused() {
		form(1);
		RegisterForm form = (RegisterForm) current();
		// Item 0 is this label and item 2 the text field used below.
		assertEquals("Register at ", ((StringItem) form.get(0)).getText());
		for (char c : "1234567890".toCharArray()) {
			press(String.valueOf(c));
		}
		waitFor(() -> "1234567890".equals(((TextField) form.get(2)).getString()));
		// SOFT2 submits the code; the Alert is then dismissed with SOFT2 again.
		press("SOFT2");
		waitFor(() -> current() instanceof Alert);
		assertEquals("Wrong key", current().getTitle());
		assertEquals("The key is invalid.", ((Alert) current()).getString());
		press("SOFT2");
		waitFor(() -> current() == form);
		back();
	}

	@Test
	public void storedCodeIsCheckedAgain() throws Exception {
		// false requires the store to exist already, with exactly one record.
		RecordStore store = RecordStore.openRecordStore("SandMeData", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
		RecordStorage storage = new RecordStorage();
		ByteWriter writer = new ByteWriter(1);
		writer.stream.writeUTF("1234567890");
		storage.save(writer);
		storage.close();
		form(1);
		back();
		// The stored code is still there after the form was opened and closed.
		assertEquals("1234567890", new RecordStorage().load(1).data.readUTF());
		form(1);
		back();
	}

	@Test
	public void hostPauseStopsSandUntilShownAgain() throws Exception {
		pick(0);
		waitFor(() -> count(0, 0, W, H, SAND) > 20);
		// Calls pauseApp directly, as the host would on a pause.
		MIDletBridge.getMIDletAccess(app).pauseApp();
		waitFor(SandMeTest::still);
		int grains = count(0, 0, W, H, SAND);
		// Fewer than 500 grains shows pouring stopped before it finished.
		assertTrue(grains < 500);
		MIDletBridge.getMIDletAccess(app).startApp();
		// Showing the form and going back makes the canvas shown again, which must restart the
		// pour.
		form(1);
		back();
		waitFor(() -> count(0, 0, W, H, SAND) > grains);
	}

	// 360 x 108 holds more pixels than 176 x 220 and ends above the cursor's row (110).
	@Test
	public void resizedScreenShownAgainPoursSand() throws Exception {
		press("POUND");
		waitFor(() -> current() instanceof MenuCanvas);
		// Resized while the menu is up, so the canvas is shown again at the new size.
		resize(360, 108);
		try {
			press("SELECT");
			// Only 108 rows exist in the resized image, so only those are counted.
			waitFor(() -> count(0, 0, W, 108, SAND) > 0);
		} finally {
			resize(W, H);
		}
	}

	@Test
	public void exitEndsLoopAndReturnsToLauncher() {
		exit();
		waitFor(() -> {
			// The loop has ended once no thread has a SandCanvas frame on its stack.
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
				for (StackTraceElement e : stack) {
					if (e.getClassName().equals("SandCanvas")) {
						return false;
					}
				}
			}
			return true;
		});
	}

	// A wrong checksum is refused in wrongCodeIsRefused.
	@Test
	public void codeCheckRefusesBadForms() {
		form(1);
		RegisterForm form = (RegisterForm) current();
		// Empty, too short and non-digit codes must each raise an Alert.
		for (String code : new String[] { "", "12345", "1234.56789" }) {
			((TextField) form.get(2)).setString(code);
			press("SOFT2");
			waitFor(() -> current() instanceof Alert);
			press("SOFT2");
			waitFor(() -> current() == form);
		}
		back();
	}

	@Test
	public void menuWrapsRound() {
		press("POUND");
		waitFor(() -> current() instanceof MenuCanvas);
		// UP wraps to the last entry and DOWN back to the first.
		press("UP");
		press("DOWN");
		press("SELECT");
		waitFor(() -> current() == app.canvas && count(0, 0, W, H, SAND) > 0);
	}

	@Test
	public void erasingWallLetsSandFall() {
		wallUnderCursor();
		pick(0);
		waitFor(() -> current() instanceof RegisterForm);
		back();
		waitFor(SandMeTest::still);
		// Sand resting above the middle row, held up by the wall.
		int above = count(0, 0, W, H / 2, SAND);
		pick(0);
		// DOWN stops once the cursor is below the wall's row, having crossed it.
		hold("DOWN", () -> count(0, H / 2 + 2, W, 80, GREEN) > 0);
		pick(0);
		// Less sand above the middle shows grains fell through the gap.
		waitFor(() -> count(0, 0, W, H / 2, SAND) < above);
	}
}
