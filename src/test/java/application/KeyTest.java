/*
 * Exercises the serial jobs of the window against a key process started with python3: users,
 * settings, templates, both factory resets, log files and the IMEI go to the key and are read
 * back. All tests share one window in root and one key process. They run in @Order because what
 * one leaves on the key carries over to the next, and the last one closes the port. Every dialog
 * that a button opens is answered by an Fx.answer queued before the button fires, because the fire
 * does not return while the dialog is open.
 */
package application;

import static application.WindowTest.click;
import static application.WindowTest.fire;
import static application.WindowTest.names;
import static application.WindowTest.node;
import static application.WindowTest.pick;
import static application.WindowTest.table;
import static application.WindowTest.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * The jobs that talk to the key, against the key stand-in in stubs/ started by the test run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KeyTest {

	/**
	 * Started in startLate only after the window exists, so the window first finds no key and the
	 * refresh has to pick it up; stopped in stopKey.
	 */
	static Process key;
	/**
	 * Directory handed to the process with --logs, relative to the working directory like Backup;
	 * logFiles rewrites it and the log tests compare against it.
	 */
	static File logs = new File("key-logs");
	static Parent root;
	/**
	 * Read once in startLate, so test 1 checks the refresh as it was before any other test touched
	 * the port.
	 */
	static String portAfterRefresh;
	static String stateAfterRefresh;

	@BeforeAll
	static void startLate() throws Exception {
		Fx.start();
		logs.mkdir();
		// mkdir comes first because listFiles returns null for a directory that does not exist;
		// emptying Backup keeps templates from earlier runs out of the list.
		new File("Backup").mkdir();
		for (File file : new File("Backup").listFiles())
			file.delete();
		// Pressing the continue-without-connection button lets the window open while no key is
		// present.
		root = WindowTest.window(Fx.press("Pokračovat bez připojení"));
		// Output and errors of the process go together into one log file in the working directory.
		key = new ProcessBuilder("python3", "../stubs/key_standin.py", "--logs", logs.getPath()).redirectErrorStream(true)
				.redirectOutput(new File("key-standin.log")).start();
		// Polls at most 50 × 100 ms = 5 s for the device file; if it never appears, the refresh
		// below still runs and test 1 fails on the port name.
		for (int i = 0; i < 50 && !new File("/dev/ttyACM0").exists(); i++)
			Thread.sleep(100);
		fire(root, "#btnRefresh");
		// Taken right after the fire returns, from the program's shared control.
		portAfterRefresh = Main.control.getSerialPort().getPortName();
		// Waits up to five seconds, as the state label may change after the refresh handler has
		// returned.
		stateAfterRefresh = Fx.waitFor(() -> WindowTest.<Label>node(root, "#keyState").getText(), "Klíč: Připojen");
	}

	@AfterAll
	static void stopKey() throws Exception {
		// waitFor makes sure the process has ended before the next test class starts.
		key.destroy();
		key.waitFor();
	}

	/**
	 * Fires the button and returns the text of the dialog it opens, which is then closed.
	 */
	static String dialogOf(String id) throws Exception {
		// A list is used because the lambda cannot assign a local; if no dialog opens within the
		// 20 s that Fx.answer keeps looking, the list stays empty and get(0) throws.
		List<String> text = new ArrayList<>();
		Fx.answer(pane -> {
			text.add(pane.getContentText());
			Fx.press("OK").accept(pane);
		});
		fire(root, id);
		return text.get(0);
	}

	static void set(String id, String text) throws Exception {
		Fx.run(() -> WindowTest.<TextField>node(root, id).setText(text));
	}

	static String text(String id) throws Exception {
		return Fx.call(() -> WindowTest.<TextField>node(root, id).getText());
	}

	static boolean selected(String id) throws Exception {
		return Fx.call(() -> WindowTest.<RadioButton>node(root, id).isSelected());
	}

	/**
	 * Called on the FX thread because it reads the SMS boxes of the window; each entry is a run of
	 * numbers, each followed by a colon, as test 3 checks.
	 */
	static String[] smsNumbers() throws Exception {
		return Fx.call(() -> Main.control.CollectActivationSMSNumbers(node(root, "#boxInputs2")));
	}

	static void logFiles(String... names) throws Exception {
		// Old files are removed first so the key lists only the given names; each file holds one
		// line that names itself, e.g. a.txt holds "Vstup 1 sepnut a.txt".
		for (File file : logs.listFiles())
			file.delete();
		for (String name : names)
			Files.writeString(new File(logs, name).toPath(), "Vstup 1 sepnut " + name + "\n");
	}

	@Test
	@Order(1)
	void refreshFindsTheKeyAttachedLater() {
		assertEquals("/dev/ttyACM0", portAfterRefresh);
		assertEquals("Klíč: Připojen", stateAfterRefresh);
	}

	@Test
	@Order(2)
	void usersGoToTheKeyAndComeBack() throws Exception {
		// 110 users, only the first with a validity; user i gets +420 followed by 700000 + i, so
		// the last one is +420700109.
		String[][] rows = new String[110][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new String[] { i == 0 ? "OKsana" : "User" + i, "+420" + (700000 + i), i == 0 ? "2031/05/06,07:08:09" : null };
		users(root, rows);
		// Text typed into the notifications cell is a new string.
		Fx.run(() -> table(root).getItems().get(0).setNotifications(new String("Povoleno")));
		// Save, clear the table, then load, so every row asserted below came back from the key.
		assertEquals("Hotovo.", dialogOf("#btnUsersSave"));
		fire(root, "#btnUsersRemoveAll");
		assertEquals("Hotovo.", dialogOf("#btnUsersLoad"));
		assertEquals(110, names(root).size());
		User first = table(root).getItems().get(0);
		// OUT1,OUT2 is what the add dialog gives by default, since users() leaves its output boxes
		// alone.
		assertEquals("OKsana +420700000 2031/05/06,07:08:09 OUT1,OUT2 Povoleno", first.getName() + " "
				+ first.getNumber() + " " + first.getValid() + " " + first.getOutputs() + " " + first.getNotifications());
		assertEquals("User109", table(root).getItems().get(109).getName());
		// Empty slots of the key hold nothing or the placeholder text.
		Fx.run(() -> Main.control.SaveListToKey(FXCollections.observableArrayList(
				new User("1", "---", "---", "---", "Zakázáno", "Zakázáno"), new User("2", "", "", "---", "Zakázáno", "Zakázáno"),
				new User("3", "Eva", "+420555", "---", "OUT1", "Zakázáno"))));
		assertEquals("Hotovo.", dialogOf("#btnUsersLoad"));
		// Of the three slots, only the one with a real name and number comes back as a user.
		assertEquals(List.of("Eva"), names(root));
		fire(root, "#btnUsersRemoveAll");
		// Saving the empty table leaves the key with no users for the tests that follow.
		assertEquals("Hotovo.", dialogOf("#btnUsersSave"));
	}

	@Test
	@Order(3)
	void settingsGoToTheKeyAndComeBack() throws Exception {
		// Three users, so the pick indexes below choose among them: 0 is +420111, 1 is +420222 and
		// 2 is +420333.
		users(root, new String[] { "Anna", "+420111", null }, new String[] { "Bob", "+420222", null },
				new String[] { "Cyril", "+420333", null });
		set("#txtTemplateField", "Keyed");
		// Adding a template also writes Backup/Keyed.bak, which is read at the end of this block.
		fire(root, "#btnTemplateAdd");
		// fields and values pair by index; the same pairs check the loaded text further down.
		String[] fields = { "#txtAPN", "#txtUserName", "#txtPassword", "#txtFwd1", "#txtFwd2", "#txtFwd3", "#txtFwd4",
				"#txtFwd5", "#txtPowerSMS", "#txtLogOne", "#txtLogTwo", "#txtLogOne1", "#txtLogTwo1",
				"#txtAttackTime1", "#txtAttackTime2", "#txtReleaseTime1", "#txtReleaseTime2", "#txtOutOne", "#txtOutTwo",
				"#txtHangUpAfter" };
		String[] values = { "internet.cz", "jan", "heslo", "+420901", "+420902", "+420903", "+420904", "+420905",
				"Zapnuto", "vypnuto1", "zapnuto1", "vypnuto2", "zapnuto2", "5", "6", "7", "8", "3", "4", "9" };
		for (int i = 0; i < fields.length; i++)
			set(fields[i], values[i]);
		// Each id is fired once. Firing the check box toggles it, and the second list fires it
		// again, so only the load can turn it back on.
		for (String id : List.of("#rbtnRunSet", "#rbtnRunNotSet1", "#rbtnActivationChange", "#rbtnActionSendSMS",
				"#rbtnActionCall1", "#rbtnSetImpulse0", "#rbtnReverse", "#cbPowerNotif"))
			fire(root, id);
		Fx.run(() -> {
			WindowTest.<Slider>node(root, "#sldrOutOne").setValue(2);
			WindowTest.<Slider>node(root, "#sldrOutTwo").setValue(6);
		});
		// Each pick is queued before the click that opens the person dialog, and the number of the
		// picked row lands in that box.
		Fx.answer(pick(0));
		click(node(root, "#boxPhone"));
		Fx.answer(pick(1));
		click(node(root, "#boxPhone1"));
		Fx.answer(pick(0));
		click(node(root, "#boxSMS0"));
		Fx.answer(pick(2));
		click(node(root, "#boxSMS01"));
		Fx.answer(pick(1));
		click(node(root, "#boxSMS1"));
		assertEquals("Hotovo.", dialogOf("#btnSetGSMSave"));
		assertTrue(Files.readString(new File("Backup/Keyed.bak").toPath()).contains("[apn]=internet.cz;"));

		// Every field, radio group and the check box is moved away from the saved state, so the
		// assertions below pass only if the loads restore it.
		for (String field : fields)
			set(field, "0");
		for (String id : List.of("#rbtnRunOff", "#rbtnRunOff1", "#rbtnActivationOff", "#rbtnActionCall", "#rbtnSetFlip0",
				"#rbtnWhile", "#cbPowerNotif"))
			fire(root, id);
		// Settings come back in two loads, one for the inputs and one for the outputs.
		assertEquals("Hotovo.", dialogOf("#btnInGSMLoad"));
		assertEquals("Hotovo.", dialogOf("#btnOutGSMLoad"));
		for (int i = 0; i < fields.length; i++)
			assertEquals(values[i], text(fields[i]), fields[i]);
		for (String id : List.of("#rbtnRunSet", "#rbtnRunNotSet1", "#rbtnActivationChange", "#rbtnActionSendSMS",
				"#rbtnActionCall1", "#rbtnSetImpulse0", "#rbtnReverse"))
			assertTrue(selected(id), id);
		assertTrue(Fx.call(() -> WindowTest.<CheckBox>node(root, "#cbPowerNotif").isSelected()));
		assertEquals(2.0, WindowTest.<Slider>node(root, "#sldrOutOne").getValue());
		assertEquals(6.0, WindowTest.<Slider>node(root, "#sldrOutTwo").getValue());
		assertEquals(List.of("+420111"), WindowTest.<ChoiceBox<String>>node(root, "#boxPhone").getItems());
		assertEquals(List.of("+420222"), WindowTest.<ChoiceBox<String>>node(root, "#boxPhone1").getItems());
		String[] sms = smsNumbers();
		// boxSMS0 holds +420111 and boxSMS01 holds +420333; the collected string lists +420333
		// first.
		assertEquals("+420333:+420111:", sms[0]);
		assertEquals("+420222:", sms[1]);
		// The release time of input 1 follows the loaded txtReleaseTime1 text "7".
		assertEquals(7, Main.control.getIN1ReleaseTime());
	}

	@Test
	@Order(4)
	void templateGoesToTheKey() throws Exception {
		// The user and the APN go into template ToKey. Both are then changed in the window, and
		// choosing the template brings them back before it is sent.
		users(root, new String[] { "Dana", "+420444", null });
		set("#txtAPN", "sablona.cz");
		set("#txtTemplateField", "ToKey");
		fire(root, "#btnTemplateAdd");
		fire(root, "#btnUsersRemoveAll");
		set("#txtAPN", "jine.cz");
		Fx.run(() -> WindowTest.<ListView<String>>node(root, "#lvTemplate").getSelectionModel().select("ToKey"));
		fire(root, "#btnTemplateChoose");
		assertEquals("Hotovo.", dialogOf("#btnTemplateToKey"));
		// Clearing the window again means the users and APN asserted below can only come from the
		// key.
		fire(root, "#btnUsersRemoveAll");
		set("#txtAPN", "");
		assertEquals("Hotovo.", dialogOf("#btnSetGSMLoad"));
		assertEquals("sablona.cz", text("#txtAPN"));
		assertEquals("Hotovo.", dialogOf("#btnUsersLoad"));
		assertEquals(List.of("Dana"), names(root));
	}

	@Test
	@Order(5)
	void factoryResetKeepsTheUsers() throws Exception {
		users(root, new String[] { "Eva", "+420555", null });
		set("#txtAPN", "pred.resetem");
		// Settings and users are put on the key before the reset.
		assertEquals("Hotovo.", dialogOf("#btnSetGSMSave"));
		assertEquals("Hotovo.", dialogOf("#btnUsersSave"));
		// Two dialogs open in turn: the first is confirmed with Dokončit and the second closed
		// with OK.
		Fx.answer(Fx.press("Dokončit"), Fx.press("OK"));
		fire(root, "#btnFactoryReset");
		assertEquals("Hotovo.", dialogOf("#btnSetGSMLoad"));
		// After the reset the APN loads as a single space, while the users loaded below have
		// survived it.
		assertEquals(" ", text("#txtAPN"));
		fire(root, "#btnUsersRemoveAll");
		assertEquals("Hotovo.", dialogOf("#btnUsersLoad"));
		assertEquals(List.of("Eva"), names(root));
	}

	@Test
	@Order(6)
	void resetWithUsersAndLogsEmptiesTheKey() throws Exception {
		// Two log files, one with a space in its name, are listed by btnPathData before the reset.
		logFiles("a.txt", "b c.txt");
		fire(root, "#btnPathData");
		Fx.answer(Fx.press("Dokončit"), Fx.press("OK"));
		fire(root, "#btnFactoryAndUserReset");
		// Polls for up to five seconds until the reset has deleted every log file.
		assertEquals(0, (int) Fx.waitFor(() -> logs.list().length, 0));
		assertEquals("Hotovo.", dialogOf("#btnUsersLoad"));
		assertEquals(List.of(), names(root));
	}

	@Test
	@Order(7)
	void showsTheImei() throws Exception {
		// The IMEI button is found by its text among all .button nodes, inside Fx.call because
		// lookups belong to the FX thread; it is null if no button matches.
		Node button = Fx.call(() -> {
			for (Node node : root.lookupAll(".button"))
				if ("IMEI".equals(((Labeled) node).getText()))
					return node;
			return null;
		});
		List<String> text = new ArrayList<>();
		Fx.answer(pane -> {
			text.add(pane.getContentText());
			Fx.press("OK").accept(pane);
		});
		Fx.run(() -> ((javafx.scene.control.Button) button).fire());
		assertEquals("IMEI přístroje je: 356938035643809", text.get(0));
	}

	@Test
	@Order(8)
	void logFilesAreListedLoadedSavedAndDeleted() throws Exception {
		// Two one-line files and one of 400 lines, so a load that spans many lines is checked too.
		logFiles("a.txt", "b c.txt");
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 400; i++)
			big.append("Vstup 2 rozepnut, zaznam ").append(i).append('\n');
		Files.writeString(new File(logs, "velky.txt").toPath(), big);
		fire(root, "#btnPathData");
		ListView<String> list = node(root, "#lvLog");
		TextArea area = node(root, "#txtFieldLog");
		assertEquals(List.of("a.txt", "b c.txt", "velky.txt"), Fx.call(() -> new ArrayList<>(list.getItems())));

		Fx.run(() -> list.getSelectionModel().select("velky.txt"));
		fire(root, "#btnLoad");
		// The text area shows the file after a leading colon; waitFor covers a load that finishes
		// after the fire returns.
		assertEquals(":" + big, Fx.waitFor(area::getText, ":" + big));

		Fx.run(() -> list.getSelectionModel().select("a.txt"));
		// A double click is simulated by calling the list's mouse handler directly with a click
		// count of 2.
		Fx.run(() -> list.getOnMouseClicked().handle(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
				MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, false, false, false, null)));
		assertEquals(":Vstup 1 sepnut a.txt\n", Fx.waitFor(area::getText, ":Vstup 1 sepnut a.txt\n"));

		File saved = new File("saved-log.txt");
		saved.delete();
		// The chooser thread starts before the fire, because the save opens a Swing file dialog
		// that blocks until it is approved.
		Fx.choose(saved.getAbsoluteFile());
		fire(root, "#btnSaveFile");
		assertEquals(":Vstup 1 sepnut a.txt\n", Files.readString(saved.toPath()));

		Fx.run(() -> list.getSelectionModel().select("b c.txt"));
		fire(root, "#btnDeleteFile");
		assertEquals(List.of("a.txt", "velky.txt"), Fx.call(() -> new ArrayList<>(list.getItems())));
		// The directory is read only after a 300 ms pause; the names are sorted because File.list
		// returns them in no set order.
		Thread.sleep(300);
		assertEquals(List.of("a.txt", "velky.txt"), List.of(logs.list()).stream().sorted().toList());
	}

	@Test
	@Order(9)
	void validityOnTheSerialPathIsShiftedByTheZone() throws Exception {
		// The default zone is changed for this test only and restored in finally, so later tests
		// keep their own.
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
			// Epoch millis of 07:08:09 Prague time on that date.
			long millis = format.parse("2031/05/06,07:08:09").getTime();
			// One user in the key's text form: a leading colon, then
			// id;name;number;validity;outputs;notifications. Adding 7200000 ms, which is two
			// hours, lets LoadUsers show the original wall time; this mirrors the offset that
			// ControlTest sees added on the way out.
			String[][] users = Main.control.LoadUsers(":1;Anna;+420111;" + (millis + 7200000) + ";1,0;true\n");
			assertEquals(List.of("Anna", "+420111", "2031/05/06,07:08:09", "OUT1", "Povoleno"), List.of(users[0]));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	@Order(10)
	void exitClosesThePortAndLoadingThenFails() throws Exception {
		// Stopping a new Main closes the port of the shared control; this test runs last because
		// no later load could reach the key.
		new Main().stop();
		assertFalse(Main.control.getSerialPort().isOpened());
		assertTrue(dialogOf("#btnUsersLoad").startsWith("Při načítání nastala chyba."));
	}
}
