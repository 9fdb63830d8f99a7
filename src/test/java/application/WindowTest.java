/*
 * Tests the window with no key and gives KeyTest and TemplateTest their helpers. window starts
 * Main on a new Stage; node and fire act on controls found by CSS id on the FX thread; user and
 * pick build answers for the person dialogs; users rebuilds the table through the add dialog. All
 * tests share root from start, so each begins by setting up its own users. Under the order
 * annotation, the two tests with @Order run first and the rest follow in JUnit's default order.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import datetimepicker.DateTimePicker;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

/**
 * The window without a key: Main starts it as the program does, and the tests act through its
 * controls. The template test runs before the SMS rows are filled up.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WindowTest {

	static Parent root;
	/**
	 * Filled in start, before any test switches tabs.
	 */
	static List<Boolean> shownAtStart = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		Fx.start();
		File backup = new File("Backup");
		backup.mkdir();
		for (File file : backup.listFiles())
			file.delete();
		// An empty file is enough for Listed to appear in the template list.
		new File(backup, "Listed.bak").createNewFile();
		// Start opens two dialogs in turn: the first is answered with Hledat znovu and the second
		// with Pokračovat bez připojení.
		root = window(Fx.press("Hledat znovu"), Fx.press("Pokračovat bez připojení"));
		shownAtStart.add(node(root, "#templatesTab").isVisible());
		shownAtStart.add(node(root, "#usersTab").isVisible());
	}

	/**
	 * Starts the program's window, answering the dialogs that its start opens.
	 */
	@SafeVarargs
	static Parent window(Consumer<DialogPane>... answers) throws Exception {
		// Answers are queued before start runs, since start does not return while its dialogs are
		// open.
		if (answers.length > 0)
			Fx.answer(answers);
		return Fx.call(() -> {
			Stage stage = new Stage();
			new Main().start(stage);
			return stage.getScene().getRoot();
		});
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(Parent in, String id) {
		// On the FX thread the lookup runs directly. Fx.call from there would queue a task behind
		// the one that is running and block until its 60 s timeout.
		if (Platform.isFxApplicationThread())
			return (T) in.lookup(id);
		try {
			return Fx.call(() -> (T) in.lookup(id));
		} catch (Exception e) {
			// Wrapped so that callers such as table and names need no throws clause.
			throw new IllegalStateException(e);
		}
	}

	static void fire(Parent in, String id) throws Exception {
		// The id must name a button-like control; a missing id gives a NullPointerException on the
		// FX thread, which Fx.call rethrows wrapped.
		Fx.run(() -> ((ButtonBase) in.lookup(id)).fire());
	}

	/**
	 * Returns the first grid child at the given column and row, or null; every child must carry
	 * both indexes, because == unboxes them.
	 */
	static Node at(DialogPane pane, int column, int row) {
		for (Node child : ((GridPane) pane.getContent()).getChildren())
			if (GridPane.getColumnIndex(child) == column && GridPane.getRowIndex(child) == row)
				return child;
		return null;
	}

	/**
	 * Finds a dialog button by its text, or returns null.
	 */
	static Button button(DialogPane pane, String text) {
		for (ButtonType type : pane.getButtonTypes())
			if (type.getText().equals(text))
				return (Button) pane.lookupButton(type);
		return null;
	}

	/**
	 * Fills the add-user dialog; a validity is typed into the picker and committed.
	 */
	static Consumer<DialogPane> user(String name, String number, String valid) {
		return pane -> {
			((TextField) at(pane, 1, 0)).setText(name);
			((TextField) at(pane, 1, 1)).setText(number);
			// The check box at column 2, row 2 is fired before the picker is filled. commitValue
			// then runs the picker's converter, which parses the text with its formatter and keeps
			// the parsed time.
			if (valid != null) {
				((CheckBox) at(pane, 2, 2)).fire();
				DateTimePicker picker = (DateTimePicker) at(pane, 1, 2);
				picker.getEditor().setText(valid);
				picker.commitValue();
			}
			button(pane, "Dokončit").fire();
		};
	}

	/**
	 * Replaces the users with the given rows of name, number and validity (null for none).
	 */
	static void users(Parent in, String[]... rows) throws Exception {
		// The existing users are removed first; each row then gets its own dialog answer, queued
		// before the fire that opens it.
		fire(in, "#btnUsersRemoveAll");
		for (String[] row : rows) {
			Fx.answer(user(row[0], row[1], row[2]));
			fire(in, "#btnUsersAdd");
		}
	}

	static TableView<User> table(Parent in) {
		return node(in, "#tvUsers");
	}

	static List<String> names(Parent in) {
		List<String> names = new ArrayList<>();
		for (User user : table(in).getItems())
			names.add(user.getName());
		return names;
	}

	/**
	 * Picks the user in the given row of the person dialog.
	 */
	static Consumer<DialogPane> pick(int row) {
		// Selects by index in the first .table-view of the dialog, then confirms.
		return pane -> {
			((TableView<?>) pane.lookup(".table-view")).getSelectionModel().select(row);
			button(pane, "Dokončit").fire();
		};
	}

	static void click(Node box) throws Exception {
		// The handler is called with a null event, so it must not read the event.
		Fx.run(() -> box.getOnMouseClicked().handle(null));
	}

	@Test
	void startsOnTheTemplatesTabAndGoesOnWithoutKey() {
		// When start returned, the templates tab was visible and the users tab hidden.
		assertEquals(List.of(true, false), shownAtStart);
		assertTrue(WindowTest.<ListView<String>>node(root, "#lvTemplate").getItems().contains("Listed"));
		assertEquals("Klíč: Nepřipojen", WindowTest.<Label>node(root, "#keyState").getText());
		assertFalse(Main.connected);
	}

	@Test
	void menuShowsOneTabAtATime() throws Exception {
		// tabs and menu pair by index: firing menu item i must show only tab i and mark that item
		// with selectedMenu.
		String[] tabs = { "#usersTab", "#inputTab", "#outputsTab", "#settingsTab", "#logTab", "#templatesTab" };
		String[] menu = { "#mnList", "#mnInputs", "#mnOutputs", "#mnSettings", "#mnHistory", "#mnTemplate" };
		for (int i = 0; i < menu.length; i++) {
			fire(root, menu[i]);
			for (int j = 0; j < tabs.length; j++)
				assertEquals(i == j, node(root, tabs[j]).isVisible());
			assertTrue(node(root, menu[i]).getStyleClass().contains("selectedMenu"));
		}
	}

	@Test
	void addUserNeedsNameAndNumberAndRefusesDuplicates() throws Exception {
		users(root, new String[] { "Anna", "+420111", "2031/05/06,07:08:09" });
		List<String> seen = new ArrayList<>();
		// The answer records, in order: confirm disabled with no fields, still disabled with only
		// a name, enabled with both, Duplikát beside a reused name, then Duplikát beside a reused
		// number. Cancel then leaves the one existing user.
		Fx.answer(pane -> {
			Button confirm = button(pane, "Dokončit");
			seen.add("" + confirm.isDisabled());
			((TextField) at(pane, 1, 0)).setText("Anna");
			seen.add("" + confirm.isDisabled());
			((TextField) at(pane, 1, 1)).setText("+420999");
			seen.add("" + confirm.isDisabled());
			confirm.fire();
			seen.add(((Label) at(pane, 2, 0)).getText());
			((TextField) at(pane, 1, 0)).setText("Eva");
			((TextField) at(pane, 1, 1)).setText("+420111");
			confirm.fire();
			seen.add(((Label) at(pane, 2, 1)).getText());
			((Button) pane.lookupButton(ButtonType.CANCEL)).fire();
		});
		fire(root, "#btnUsersAdd");
		assertEquals(List.of("true", "true", "false", "Duplikát", "Duplikát"), seen);
		assertEquals(List.of("Anna"), names(root));
		assertEquals("2031/05/06,07:08:09", table(root).getItems().get(0).getValid());
	}

	@Test
	void editStartOpensTheUserDialog() throws Exception {
		users(root, new String[] { "Anna", "+420111", null });
		fire(root, "#mnList");
		Fx.run(() -> root.layout());
		Fx.answer(pane -> {
			((TextField) at(pane, 1, 0)).setText("Berta");
			((CheckBox) at(pane, 1, 4)).setSelected(true);
			button(pane, "Dokončit").fire();
		});
		Fx.run(() -> {
			table(root).getSelectionModel().select(0);
			// Starting an edit in the first column opens the user dialog instead of a cell editor;
			// the answer renames the user and sets the row-4 box.
			table(root).edit(0, table(root).getColumns().get(0));
		});
		assertEquals(List.of("Berta"), names(root));
		// The row-4 box of the dialog is what sets the notifications value.
		assertEquals("Povoleno", table(root).getItems().get(0).getNotifications());
		fire(root, "#mnTemplate");
	}

	@Test
	@SuppressWarnings("unchecked")
	void cellEditsChangeTheSelectedUser() throws Exception {
		users(root, new String[] { "Anna", "+420111", null });
		fire(root, "#mnList");
		// CSS and layout are applied so that the lookup below can find the name cell's text field.
		Fx.run(() -> {
			root.applyCss();
			root.layout();
		});
		TextField name = Fx.call(() -> {
			table(root).getSelectionModel().select(0);
			// Editing column 1 puts a text field into the cell, which is found by its style
			// classes.
			table(root).edit(0, table(root).getColumns().get(1));
			return (TextField) table(root).lookup(".text-field-table-cell .text-field");
		});
		Fx.run(() -> name.setText("Eva Nova"));
		Thread.sleep(1500);
		Fx.run(() -> name.fireEvent(new ActionEvent()));
		// Typed text is a new string, not the program's literal.
		String[] values = { "+420;5", "2030/01/01,00:00:00", "OUT2", new String("Povoleno") };
		Fx.run(() -> {
			TableView<User> table = table(root);
			for (int i = 0; i < values.length; i++) {
				// Columns 2 to 5 receive the four values as commit events, without going through
				// editors.
				TableColumn<User, String> column = (TableColumn<User, String>) table.getColumns().get(i + 2);
				Event.fireEvent(column, new CellEditEvent<>(table, new TablePosition<>(table, 0, column),
						TableColumn.editCommitEvent(), values[i]));
			}
		});
		List<Boolean> notified = new ArrayList<>();
		Fx.answer(pane -> {
			// Reopening the dialog shows the row-4 box checked for the committed Povoleno.
			notified.add(((CheckBox) at(pane, 1, 4)).isSelected());
			((Button) pane.lookupButton(ButtonType.CANCEL)).fire();
		});
		Fx.run(() -> table(root).edit(0, table(root).getColumns().get(0)));
		assertEquals(List.of(true), notified);
		fire(root, "#mnTemplate");
		User user = table(root).getItems().get(0);
		// Spaces and semicolons entered in cells are replaced with dashes: "Eva Nova" becomes
		// "Eva-Nova" and "+420;5" becomes "+420-5".
		assertEquals("Eva-Nova", user.getName());
		assertEquals("+420-5", user.getNumber());
		assertEquals("2030/01/01,00:00:00", user.getValid());
		assertEquals("OUT2", user.getOutputs());
		assertEquals("Povoleno", user.getNotifications());
	}

	@Test
	void removesOneUserAndAll() throws Exception {
		users(root, new String[] { "Anna", "+420111", null }, new String[] { "Bob", "+420222", null },
				new String[] { "Cyril", "+420333", null });
		// Row 1 of three removes the middle user.
		Fx.run(() -> table(root).getSelectionModel().select(1));
		fire(root, "#btnUsersRemove");
		assertEquals(List.of("Anna", "Cyril"), names(root));
		TextInputControl filter = node(root, "#txtFilter");
		Fx.run(() -> {
			// With the name filter "Cy" only the third user shows, so row 0 of the filtered view
			// is that user, not the first one overall.
			WindowTest.<ChoiceBox<String>>node(root, "#cbFilter").getSelectionModel().select(0);
			filter.setText("Cy");
			table(root).getSelectionModel().select(0);
		});
		fire(root, "#btnUsersRemove");
		Fx.run(() -> filter.setText(""));
		assertEquals(List.of("Anna"), names(root));
		fire(root, "#btnUsersRemoveAll");
		assertEquals(List.of(), names(root));
	}

	@Test
	void filtersByNameOrByNumber() throws Exception {
		users(root, new String[] { "Anna", "+420111", null }, new String[] { "Bob", "+420222", null });
		ChoiceBox<String> by = node(root, "#cbFilter");
		TextInputControl text = node(root, "#txtFilter");
		// Filtering by name ignores case here: "bo" finds Bob.
		Fx.run(() -> text.setText("bo"));
		assertEquals(List.of("Bob"), names(root));
		// Choice 1 filters by number instead of name.
		Fx.run(() -> {
			by.getSelectionModel().select(1);
			text.setText("111");
		});
		assertEquals(List.of("Anna"), names(root));
		Fx.run(() -> {
			by.getSelectionModel().select(0);
			text.setText("");
		});
		assertEquals(2, names(root).size());
	}

	@Test
	@SuppressWarnings("unchecked")
	void passedValidityShowsRed() throws Exception {
		users(root, new String[] { "Anna", "+420111", "2020/01/02,03:04:05" },
				new String[] { "Bob", "+420222", "2099/01/02,03:04:05" });
		// Row and cell are built by hand and pointed at row i, so the validity cell factory runs
		// without the table being shown.
		List<Boolean> red = Fx.call(() -> {
			TableView<User> table = table(root);
			TableColumn<User, String> valid = (TableColumn<User, String>) table.getColumns().get(3);
			List<Boolean> redRows = new ArrayList<>();
			for (int i = 0; i < 2; i++) {
				TableRow<User> row = new TableRow<>();
				row.updateTableView(table);
				row.updateIndex(i);
				TableCell<User, String> cell = valid.getCellFactory().call(valid);
				cell.updateTableView(table);
				cell.updateTableColumn(valid);
				cell.updateTableRow(row);
				cell.updateIndex(i);
				redRows.add(cell.getStyleClass().contains("redText"));
			}
			return redRows;
		});
		// The 2020 validity has passed and is marked redText; the 2099 one is not.
		assertEquals(List.of(true, false), red);
	}

	@Test
	@Order(2)
	void numbersArePickedFromTheUserList() throws Exception {
		users(root, new String[] { "Anna", "+420111", null }, new String[] { "Bob", "+420222", null });
		Fx.answer(pick(1));
		// Clicking boxPhone opens the person dialog, and picking row 1 makes that user's number
		// the only item.
		click(node(root, "#boxPhone"));
		assertEquals(List.of("+420222"), WindowTest.<ChoiceBox<String>>node(root, "#boxPhone").getItems());
		AnchorPane pane = node(root, "#boxInputs2");
		// Eighteen times, the last box whose id starts with boxSMS0 is clicked and a user is
		// picked, alternating between the two.
		for (int i = 0; i < 18; i++) {
			Node last = null;
			for (Node child : pane.getChildren())
				if (child instanceof ChoiceBox && child.getId().startsWith("boxSMS0"))
					last = child;
			Fx.answer(pick(i % 2));
			click(last);
		}
		int rows = 0;
		// The regex needs a digit after boxSMS0, so boxSMS0 itself is not counted; the 18 picks
		// leave 15 such rows.
		for (Node child : pane.getChildren())
			if (child instanceof ChoiceBox && child.getId().matches("boxSMS0\\d+"))
				rows++;
		assertEquals(15, rows);
		String[] numbers = Main.control.CollectActivationSMSNumbers(pane)[0].split(":");
		// The collected string holds one number per extra row plus the items of boxSMS0, and each
		// is one of the two users' numbers.
		assertEquals(15 + WindowTest.<ChoiceBox<String>>node(root, "#boxSMS0").getItems().size(), numbers.length);
		for (String number : numbers)
			assertTrue(number.equals("+420111") || number.equals("+420222"), number);
	}

	/**
	 * Sets the APN and the radio buttons, picks the first user as the first SMS number of input 1
	 * and adds the template.
	 */
	static void template(String name, String apn, List<String> buttons) throws Exception {
		Fx.run(() -> WindowTest.<TextField>node(root, "#txtAPN").setText(apn));
		for (String button : buttons)
			fire(root, button);
		Fx.answer(pick(0));
		click(node(root, "#boxSMS0"));
		Fx.run(() -> WindowTest.<TextField>node(root, "#txtTemplateField").setText(name));
		fire(root, "#btnTemplateAdd");
	}

	@Test
	@Order(1)
	void choosesTemplatesOneAfterAnother() throws Exception {
		users(root, new String[] { "Anna", "+420111", null }, new String[] { "Bob", "+420222", null });
		List<String> buttonsOne = List.of("#rbtnRunSet", "#rbtnActivationChange", "#rbtnReverse", "#rbtnSetImpulse0",
				"#rbtnSetFlip1");
		List<String> buttonsTwo = List.of("#rbtnRunChange", "#rbtnActivationSet", "#rbtnWhile", "#rbtnSetFlip0",
				"#rbtnSetImpulse1");
		// Template One holds two users and the first button set, Two holds one user and the other
		// set; the APN and every radio group differ between them.
		template("One", "apn.one", buttonsOne);
		users(root, new String[] { "Cyril", "+420333", null });
		template("Two", "apn.two", buttonsTwo);
		// Choosing One, Two, One, One checks that each choice fully replaces what the last one
		// set, including the users and the first SMS number.
		for (String name : List.of("One", "Two", "One", "One")) {
			// A user's choices are apart by at least one pulse, which lays out the rows of the last.
			Fx.run(() -> root.layout());
			Fx.run(() -> WindowTest.<ListView<String>>node(root, "#lvTemplate").getSelectionModel().select(name));
			fire(root, "#btnTemplateChoose");
			boolean one = name.equals("One");
			assertEquals("Vybraná šablona: " + name, WindowTest.<Label>node(root, "#templateState").getText());
			assertEquals(one ? "apn.one" : "apn.two", WindowTest.<TextField>node(root, "#txtAPN").getText());
			assertEquals(one ? List.of("Anna", "Bob") : List.of("Cyril"), names(root));
			for (String button : one ? buttonsOne : buttonsTwo)
				assertTrue(WindowTest.<RadioButton>node(root, button).isSelected(), button);
			assertEquals(one ? "+420111:" : "+420333:",
					Main.control.CollectActivationSMSNumbers(node(root, "#boxInputs2"))[0]);
		}
		Fx.answer(user("Dora", "+420444", null));
		fire(root, "#btnUsersAdd");
		// The added user gets id 3, one past the two users of template One.
		assertEquals("3", table(root).getItems().get(2).getId());
	}
}
