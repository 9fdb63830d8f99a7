/*
 * Checks templates kept as .bak files in Backup: adding, overwriting, saving, removing, importing
 * and exporting them, and their survival into a second window; also checks CSV export and import
 * of users. The tests share one window, opened in start with no key after Backup is emptied, and
 * each uses its own template names so their files do not meet. File dialogs are Swing choosers
 * answered by Fx.choose, which has to be started before the button fires.
 */
package application;

import static application.WindowTest.fire;
import static application.WindowTest.names;
import static application.WindowTest.node;
import static application.WindowTest.table;
import static application.WindowTest.users;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

/**
 * Templates in Backup/ beside the jar, and the file dialogs of templates and users.
 */
class TemplateTest {

	static Parent root;

	@BeforeAll
	static void start() throws Exception {
		Fx.start();
		new File("Backup").mkdir();
		for (File file : new File("Backup").listFiles())
			file.delete();
		root = WindowTest.window(Fx.press("Pokračovat bez připojení"));
	}

	static void set(String id, String text) throws Exception {
		Fx.run(() -> WindowTest.<TextField>node(root, id).setText(text));
	}

	/**
	 * Copied on the FX thread so the caller gets a list that the window will not change.
	 */
	static List<String> templates() throws Exception {
		return Fx.call(() -> new ArrayList<>(WindowTest.<ListView<String>>node(root, "#lvTemplate").getItems()));
	}

	static void add(String name, String apn) throws Exception {
		set("#txtAPN", apn);
		set("#txtTemplateField", name);
		// The template takes the APN set above, and its file is Backup/<name>.bak.
		fire(root, "#btnTemplateAdd");
	}

	static void choose(Parent in, String name) throws Exception {
		Fx.run(() -> WindowTest.<ListView<String>>node(in, "#lvTemplate").getSelectionModel().select(name));
		fire(in, "#btnTemplateChoose");
	}

	static String file(String name) throws Exception {
		return Files.readString(new File("Backup/" + name + ".bak").toPath());
	}

	@Test
	void addsTemplatesAndAsksBeforeOverwriting() throws Exception {
		add("   ", "prazdna.cz");
		// A name made only of blanks adds nothing to the list.
		assertFalse(templates().contains("   "));
		set("#txtReleaseTime2", "");
		// The release time field was emptied just above, and the file stores it as 0.
		add("Alpha", "alpha.cz");
		assertTrue(templates().contains("Alpha"));
		assertTrue(file("Alpha").contains("[apn]=alpha.cz;"));
		assertTrue(file("Alpha").contains("[IN2ReleaseTime]=0;"));
		assertEquals("Vybraná šablona: Alpha", WindowTest.<Label>node(root, "#templateState").getText());
		// Adding an existing name opens a dialog; pressing Přepsat overwrites the file while the
		// list keeps a single entry.
		Fx.answer(Fx.press("Přepsat"));
		add("Alpha", "prepsana.cz");
		assertEquals(1, templates().stream().filter("Alpha"::equals).count());
		assertTrue(file("Alpha").contains("[apn]=prepsana.cz;"));
	}

	@Test
	void savesTheChosenTemplateAndRemovesIt() throws Exception {
		add("Beta", "beta.cz");
		// The file is deleted so the save below has to write it anew.
		new File("Backup/Beta.bak").delete();
		choose(root, "Beta");
		set("#txtAPN", "ulozena.cz");
		// Waits up to five seconds for the save button to become enabled after the APN change.
		Fx.waitFor(() -> node(root, "#btnSaveTemp").isDisabled(), false);
		Fx.answer(Fx.press("OK"));
		fire(root, "#btnSaveTemp");
		assertTrue(file("Beta").contains("[apn]=ulozena.cz;"));
		fire(root, "#btnTemplateRemove");
		assertFalse(templates().contains("Beta"));
		assertFalse(new File("Backup/Beta.bak").exists());
		assertEquals("Vybraná šablona: Žádná", WindowTest.<Label>node(root, "#templateState").getText());
	}

	@Test
	void importsAndExportsTemplatesThatStayAfterARestart() throws Exception {
		users(root, new String[] { "Gita", "+420666", "2031/05/06,07:08:09" });
		add("Gamma", "gamma.cz");
		File picked = new File("picked/Delta.bak").getAbsoluteFile();
		picked.getParentFile().mkdirs();
		Files.writeString(picked.toPath(), file("Gamma"));
		// Imported twice from the same file; the list still holds Delta only once, and its file
		// matches Gamma's.
		for (int i = 0; i < 2; i++) {
			Fx.choose(picked);
			fire(root, "#btnTemplateImport");
		}
		assertEquals(List.of("Gamma", "Delta"), templates());
		assertEquals(file("Gamma"), file("Delta"));

		File exported = new File("exported.bak").getAbsoluteFile();
		// The target already exists with other text, which the export must replace.
		Files.writeString(exported.toPath(), "stara");
		Fx.run(() -> WindowTest.<ListView<String>>node(root, "#lvTemplate").getSelectionModel().select("Delta"));
		Fx.choose(exported);
		fire(root, "#btnTemplateExport");
		assertEquals(file("Delta"), Files.readString(exported.toPath()));

		// A second window built by a new Main reads the templates from Backup; choosing Delta
		// restores its APN, its user and the user's validity.
		Parent restarted = WindowTest.window(Fx.press("Pokračovat bez připojení"));
		choose(restarted, "Delta");
		assertEquals("gamma.cz", WindowTest.<TextField>node(restarted, "#txtAPN").getText());
		assertEquals(List.of("Gita"), names(restarted));
		assertEquals("2031/05/06,07:08:09", table(restarted).getItems().get(0).getValid());
	}

	@Test
	void exportsUsersToCsvAndImportsThem() throws Exception {
		users(root, new String[] { "Anna", "+420111", "2031/05/06,07:08:09" });
		// In the add dialog the row-3 box is cleared and the row-4 box set before the user is
		// filled in, which yields 0,1 and true for the second user in the export.
		Fx.answer(pane -> {
			((CheckBox) WindowTest.at(pane, 1, 3)).setSelected(false);
			((CheckBox) WindowTest.at(pane, 1, 4)).setSelected(true);
			WindowTest.user("Bob", "+420222", null).accept(pane);
		});
		fire(root, "#btnUsersAdd");
		File csv = new File("users.csv").getAbsoluteFile();
		csv.delete();
		Fx.choose(csv);
		fire(root, "#btnUsersExport");
		String[] rows = Files.readString(csv.toPath()).split("\n");
		// Each row is id;name;number;validity;outputs;notifications. A user with no validity is
		// written as ---, and the first user keeps the dialog defaults 1,1 and false.
		assertTrue(rows[0].endsWith(";1,1;false"), rows[0]);
		assertEquals("2;Bob;+420222;---;0,1;true", rows[1]);
		fire(root, "#btnUsersRemoveAll");
		Fx.choose(csv);
		fire(root, "#btnUsersImport");
		assertEquals(List.of("Anna", "Bob"), names(root));
		User anna = table(root).getItems().get(0);
		User bob = table(root).getItems().get(1);
		assertEquals(List.of("2031/05/06,07:08:09", "OUT1,OUT2", "Zakázáno"),
				List.of(anna.getValid(), anna.getOutputs(), anna.getNotifications()));
		assertEquals(List.of("---", "OUT2", "Povoleno"), List.of(bob.getValid(), bob.getOutputs(), bob.getNotifications()));
		// A second import appends rather than replaces, and the new rows get ids 3 and 4.
		Fx.choose(csv);
		fire(root, "#btnUsersImport");
		List<String> ids = new ArrayList<>();
		for (User user : table(root).getItems())
			ids.add(user.getId());
		assertEquals(List.of("1", "2", "3", "4"), ids);
	}
}
