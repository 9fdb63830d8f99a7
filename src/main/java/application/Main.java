/*
 * Runs a JavaFX desktop editor for a device on a serial port and acts as the FXML controller for
 * its window, handing every device, file and template operation to the static Control. start
 * creates Control and loads MainWindow.fxml. initialize then wires the table, filters, input
 * listeners and SMS picker boxes, lists the templates, checks the port and starts a one-second
 * heartbeat. Users live in the observable list data, which the table shows through a FilteredList
 * and a SortedList; AddUser, UserEditStart, LoadUsers, ImportUsers and template selection fill it.
 * Settings flow from the widgets into Control in SendConfigToKey and back into the widgets in
 * LoadConfig and LoadSettings. The shared dialog, btConfirm and editor fields are reused by every
 * user dialog, so the listeners set up once in initialize act on whichever dialog is open.
 */
package application;

import datetimepicker.DateTimePicker;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellEditEvent;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.Duration;

import jssc.SerialPortException;

public class Main extends Application implements Initializable {

	/**
	 * resources and location are the two fields FXMLLoader fills by convention; nothing in this
	 * class reads either field.
	 */
	@FXML
	private ResourceBundle resources;

	@FXML
	private URL location;

	@FXML
	private TableView<User> tvUsers;

	@FXML
	private RadioButton rbtnActivationChange;

	@FXML
	private RadioButton rbtnActivationNotSet;

	@FXML
	private RadioButton rbtnActivationOff;

	@FXML
	private RadioButton rbtnActivationSet;

	@FXML
	private RadioButton rbtnActionCallAndSMS;

	@FXML
	private RadioButton rbtnActionCall;

	@FXML
	private RadioButton rbtnActionSendSMS;

	@FXML
	private RadioButton rbtnRunSet;

	@FXML
	private RadioButton rbtnRunNotSet;

	@FXML
	private RadioButton rbtnRunOff;

	@FXML
	private RadioButton rbtnRunChange;

	@FXML
	private ListView<String> lvTemplate;

	@FXML
	private ListView<String> lvLog;

	@FXML
	private SplitPane paneSave;

	@FXML
	private SplitPane paneRefresh;

	@FXML
	private AnchorPane anchorPane;

	@FXML
	private Button btnUsersAdd;

	@FXML
	private Button btnTemplateChoose;

	@FXML
	private Button btnUsersLoad;

	@FXML
	private Button btnInGSMLoad;

	@FXML
	private Button btnInGSMSAve;

	@FXML
	private Button btnUsersSave;

	@FXML
	private Button btnSetGSMSave;

	@FXML
	private Button btnUsersImport;

	@FXML
	private Button btnUsersRemove;

	@FXML
	private Button btnOutGSMLoad;

	@FXML
	private Button btnTemplateRemove;

	@FXML
	private Button btnExit;

	@FXML
	private TextField txtUserName;

	@FXML
	private TextField txtOutOne;

	@FXML
	private TextField txtOutTwo;

	@FXML
	private TextField txtPhone;

	@FXML
	private TextField txtLogTwo;

	@FXML
	private TextField txtLogOne;

	@FXML
	private TextField txtPassword;

	@FXML
	private TextField txtTemplateField;

	@FXML
	private TextField txtRows;

	@FXML
	private TextField txtAPN;

	@FXML
	private TextField txtAcceptAfter;

	@FXML
	private TextField txtHangUpAfter;

	@FXML
	private TextField txtFwd1;

	@FXML
	private TextField txtFwd2;

	@FXML
	private TextField txtFwd3;

	@FXML
	private TextField txtFwd4;

	@FXML
	private TextField txtFwd5;

	@FXML
	private Button btnSetGSMLoad;

	@FXML
	private Button btnUsersRemoveAll;

	/**
	 * Toggle groups for the run-trigger radio buttons of input 1 and input 2. LoadConfig and
	 * LoadSettings deselect the current toggle of each through getSelectedToggle(), so each group
	 * must hold a selected toggle when they run.
	 */
	@FXML
	private ToggleGroup groupRun;

	@FXML
	private ToggleGroup groupRun1;

	@FXML
	private Button btnTemplateImport;

	@FXML
	private Button btnLoad;

	@FXML
	private Button btnPathData;

	@FXML
	private Button btnDeleteFile;

	@FXML
	private Button btnSaveFile;

	@FXML
	private Button btnUsersExport;

	@FXML
	private Button btnOutGSMSave;

	@FXML
	private Button btnTemplateExport;

	@FXML
	private Button btnTemplateAdd;

	@FXML
	private Slider sldrOutTwo;

	@FXML
	private Slider sldrOutOne;

	@FXML
	private ToggleGroup groupActivation;

	@FXML
	private ToggleGroup groupStart;

	@FXML
	private TextArea txtFieldLog;

	@FXML
	private GridPane outputsTab;

	@FXML
	private GridPane logTab;

	@FXML
	private GridPane usersTab;

	@FXML
	private VBox inputTab;

	@FXML
	private GridPane templatesTab;

	@FXML
	private GridPane settingsTab;

	@FXML
	private TableColumn<User, String> colPhone;

	@FXML
	private TableColumn<User, String> colOut;

	@FXML
	private TableColumn<User, String> colID;

	@FXML
	private TableColumn<User, String> colVal;

	@FXML
	private TableColumn<User, String> colNotice;

	@FXML
	private TableColumn<User, String> colUser;

	@FXML
	private Label keyState;

	@FXML
	private Label templateState;

	@FXML
	private ChoiceBox<String> cbFilter;

	@FXML
	private TextField txtFilter;

	@FXML
	private ChoiceBox<String> boxPhone;

	@FXML
	private ChoiceBox<String> boxSMS0;

	@FXML
	private ChoiceBox<String> boxPhone1;

	@FXML
	private ChoiceBox<String> boxSMS1;

	@FXML
	private CheckBox cbPowerNotif;

	@FXML
	private TextField txtPowerSMS;

	@FXML
	private RadioButton rbtnRunSet1;

	@FXML
	private RadioButton rbtnRunNotSet1;

	@FXML
	private RadioButton rbtnRunOff1;

	@FXML
	private RadioButton rbtnRunChange1;

	@FXML
	private RadioButton rbtnActionCall1;

	@FXML
	private RadioButton rbtnActionSendSMS1;

	@FXML
	private RadioButton rbtnSetImpulse0;

	@FXML
	private RadioButton rbtnSetImpulse1;

	@FXML
	private RadioButton rbtnSetFlip0;

	@FXML
	private RadioButton rbtnSetFlip1;

	@FXML
	private RadioButton rbtnReverse;

	@FXML
	private RadioButton rbtnWhile;

	@FXML
	private TextField txtLogTwo1;

	@FXML
	private TextField txtLogOne1;

	@FXML
	private TextField txtAttackTime1;

	@FXML
	private TextField txtAttackTime2;

	@FXML
	private TextField txtReleaseTime1;

	@FXML
	private TextField txtReleaseTime2;

	@FXML
	private AnchorPane boxInputs2;

	@FXML
	private GridPane sideBarPane;

	@FXML
	private Button btnTemplateToKey;

	@FXML
	private Button mnInputs;

	@FXML
	private Button mnOutputs;

	@FXML
	private Button mnHistory;

	@FXML
	private Button mnList;

	@FXML
	private Button mnTemplate;

	@FXML
	private Button mnSettings;

	@FXML
	private Button btnFactoryAndUserReset;

	@FXML
	private Button btnFactoryReset;

	@FXML
	private Button btnRefresh;

	@FXML
	private Button btnSaveTemp;

	/**
	 * Layout position of the fixed SMS boxes, read in initialize before any rows are added.
	 * LoadSMSNumbers uses it as the anchor for every row it rebuilds, and those rows differ only
	 * by translateY.
	 */
	double smsBox0LayoutX, smsBox0LayoutY;
	double smsBox1LayoutX, smsBox1LayoutY;

	/**
	 * Preferred height of boxInputs2 at startup. LoadSMSNumbers resets the panel to it before
	 * adding 40 for each extra row.
	 */
	double smsPrefHeight;

	/**
	 * Set after LoadSMSNumbers appends its trailing empty box. Rows from LoadSMSNumbers start at
	 * translateY 0 rather than 40, so the first box added by a click after a load is anchored 40
	 * higher and the flag is cleared. Example: with loaded boxes at 0, 40 and 80, the next box
	 * gets translateY 160 at an anchor 40 up, which puts it at 120.
	 */
	boolean loadSMS0 = false;
	boolean loadSMS1 = false;

	/**
	 * Gates the heartbeat in initialize, which sends AT pings only while this is true. initialize
	 * sets it false. CheckPortConnection and RefreshConnection set it true when a port name passes
	 * their checks. The heartbeat sets it false on a failed write, and so does the
	 * continue-without-connection choice in HandleConnection.
	 */
	static boolean connected = true;

	/**
	 * Extra SMS picker boxes for input 1 and input 2, in creation order, not counting the fixed
	 * boxSMS0 and boxSMS1. After each add completes, sms0BoxCount equals boxesSMS.size() and
	 * sms1BoxCount equals boxesSMS1.size(). The click handlers grow a column only while that holds
	 * and the clicked box is the last one.
	 */
	private LinkedList<ChoiceBox<String>> boxesSMS = new LinkedList<ChoiceBox<String>>(),
			boxesSMS1 = new LinkedList<ChoiceBox<String>>();

	private LinkedList<Boolean> boolSMSboxes = new LinkedList<Boolean>();

	/**
	 * Row index for the next box in each column. AddSMS0Box and AddSMS1Box place a box at
	 * translateY 40 times the counter, so callers increment it first. Example: the first number
	 * picked in the fixed boxSMS0 raises sms0BoxCount from 0 to 1, and the new empty box lands at
	 * translateY 40, one row below.
	 */
	private int sms0BoxCount, sms1BoxCount;

	/**
	 * Language codes compared against language. Text branches exist only for CZ, so under EN the
	 * reset dialogs get no content text, SetupTooltips sets no tooltips, and notifications are
	 * stored as "true" or "false".
	 */
	private static final int CZ = 0;
	private static final int EN = 1;

	/**
	 * Window icon shared by the main stage, the user dialogs and the picker dialog.
	 */
	Image image = new Image("/res/icons/gsmklic_logomale.png");

	/**
	 * While this is true, the heartbeat disables btnSaveTemp on its next tick. initialize sets it
	 * true; adding, overwriting or selecting a template sets it false.
	 */
	boolean saveTemplateBool = false;

	private int language;

	/**
	 * Zero-based position of the last assigned user ID, so IDs are count + 1. AddUser
	 * pre-increments it and then uses count + 1, and -1 means the next ID is 1. Example: with
	 * count 2, the next AddUser makes count 3 and ID "4".
	 */
	private int count = 0;

	/**
	 * Index in lvTemplate of the template in use, or -1 for none. ColorCell highlights the cell at
	 * this index, and SendConfigToKey(true) saves to that template after a successful send.
	 * DeleteTemplate keeps it on the same name when an earlier item is removed.
	 */
	private int selectedKeyIndex = -1;

	/**
	 * Static, so the code in start and the controller code reach the same Control. start assigns
	 * it before the FXML is loaded, and initialize already calls it.
	 */
	public static Control control;

	/**
	 * Master list of users. The table shows it through the filtered and sorted wrappers built in
	 * initialize, and ChoosePerson wraps it in its own filter. Edits write straight into its User
	 * objects.
	 */
	private final ObservableList<User> data = FXCollections.observableArrayList();

	/**
	 * Confirm and cancel types of the open user dialog. The eName and eNumber listeners in
	 * initialize look up btConfirm in the current dialog to enable it, so each dialog must be
	 * built with this field's current value. UserEditStart and ChoosePerson replace it with a
	 * fresh instance, and AddUser uses whatever instance is current.
	 */
	ButtonType btConfirm = new ButtonType("Dokončit", ButtonData.OK_DONE);
	ButtonType btCancel = ButtonType.CANCEL;

	ButtonType btnConfirm = new ButtonType("Vybrat", ButtonData.OK_DONE);

	/**
	 * Editors reused by AddUser and UserEditStart. Each dialog adds them to a new GridPane, which
	 * takes them from the previous grid because a JavaFX node has one parent at a time. Their text
	 * listeners are added once, in initialize.
	 */
	TextField eName = new TextField();
	TextField eNumber = new TextField();

	/**
	 * Replaced with a new picker every time a user dialog opens. Its toString is the text stored
	 * as the user's validity. A disabled picker means no time limit, which is stored as "---".
	 */
	DateTimePicker eValid = new DateTimePicker();

	CheckBox eOutput1 = new CheckBox();
	CheckBox eOutput2 = new CheckBox();
	CheckBox eValidateBox = new CheckBox();
	CheckBox eNotifications = new CheckBox();

	Label eLabelName = new Label();
	Label eLabelNumber = new Label();

	/**
	 * The dialog open at the moment. Each dialog-building method reassigns it, and the shared
	 * editor listeners act on whichever dialog it holds.
	 */
	Dialog<ButtonType> dialog;
	/**
	 * Filter modes shared by cbFilter and the picker in ChoosePerson: index 0 matches names, index
	 * 1 matches numbers.
	 */
	private final ObservableList<String> filterChoices = FXCollections.observableArrayList("uživatelé", "čísla");

	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}

	public static int getCz() {
		return CZ;
	}

	public static int getEn() {
		return EN;
	}

	public Button getBtnRefresh() {
		return btnRefresh;
	}

	public void setBtnRefresh(Button btnRefresh) {
		this.btnRefresh = btnRefresh;
	}

	/**
	 * Sets the language before constructing Control with this instance, so Control sees CZ, then
	 * loads MainWindow.fxml from this class's package. The resource URL text has each %20 turned
	 * into a space before a new URL is made from it. The stylesheet is added after show, and the
	 * window is held to at least 1000 by 618. An IOException from loading is printed, and the
	 * window is not shown.
	 */
	@Override
	public void start(Stage primaryStage) {
		try {
			setLanguage(CZ);
			control = new Control(this);
			String path = this.getClass().getResource("MainWindow.fxml").toString();
			path = path.replace("%20", " ");
			URL url = new URL(path);
			Parent root = FXMLLoader.load(url);
			Scene scene = new Scene(root);
			primaryStage.setScene(scene);
			primaryStage.show();
			primaryStage.setResizable(true);
			String path2 = this.getClass().getResource("application.css").toString();
			primaryStage.setMinHeight(618);
			primaryStage.setMinWidth(1000);
			scene.getStylesheets().add(path2);
			primaryStage.setTitle("Smart 3 Admin");
			primaryStage.getIcons().add(image);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Control does all the work of writing the log file.
	 */
	@FXML
	void SaveLogFile(ActionEvent event) {
		control.saveLogFile();
	}

	/**
	 * Sends a bare AT and asks Control to reload the file paths only if the write is reported
	 * sent. The list is refilled from getPaths() either way, so after a failed write it shows the
	 * paths Control held before. Any exception is printed and not passed on.
	 */
	@FXML
	void GetPathData(ActionEvent event) {
		try {
			if (control.getSerialPort().writeBytes("AT\r".getBytes()))
				control.CallPathLoad();
		} catch (Exception e) {
			System.out.println(e);
		}
		if (!lvLog.getItems().isEmpty())
			lvLog.getItems().clear();
		lvLog.getItems().addAll(control.getPaths());
		lvLog.refresh();
	}

	/**
	 * Asks for confirmation, then runs ResetKeyDefaults. On success it also empties data, writes
	 * that empty list to the device, and sends a remove command for each file from getPaths(). On
	 * failure only the error text is shown. count keeps its value; AddUser sets it to -1 itself
	 * when data is empty.
	 */
	@FXML
	void DefaultSettingsAndUsersResetBtn(ActionEvent event) {
		dialog = new Dialog();
		dialog.setTitle("Uživatel");
		ButtonType btnConfirm = new ButtonType("Dokončit", ButtonData.OK_DONE);
		ButtonType btnCancel = new ButtonType("Zrušit", ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().addAll(btnConfirm, btnCancel);

		if (language == CZ)
			dialog.setContentText(
					"Opravdu si přejete klíč restartovat do továrního nastavení? Všechna vaše nastavení, uživatelé a záznamy budou smazány.");

		Optional<ButtonType> result = dialog.showAndWait();
		if (result.get() == btnConfirm) {
			Dialog waitDlg = new Dialog();
			waitDlg.setTitle("Tovární nastavení.");
			waitDlg.setHeaderText("Restartování klíče do továrního nastavení.");
			ButtonType buttonOk = new ButtonType("OK", ButtonData.OK_DONE);
			waitDlg.getDialogPane().getButtonTypes().addAll(buttonOk);
			if (control.ResetKeyDefaults()) {
				data.clear();
				control.SaveListToKey(data);
				String[] pathsStr = control.getPaths();
				// Spaces in each file name are sent as %20. Example: "log 1.txt" gives the command
				// AT^SFSA="remove","a:/log%201.txt" followed by a carriage return. A refused write
				// or an exception is printed, and the loop moves on to the next file.
				for (int i = 0; i < pathsStr.length; i++) {
					String filename = pathsStr[i];
					filename = filename.replaceAll(" ", "%20");
					try {
						System.out.println("Deleting:" + filename);
						if (control.getSerialPort().writeString("AT^SFSA=\"remove\",\"a:/" + filename + "\"\r"))
							System.out.println("Deleting succesful");
						else
							System.out.println("Deleting failed");
					} catch (SerialPortException e) {
						e.printStackTrace();
					}
					// lvLog is cleared inside the loop, so it is empty once any path has been
					// processed; with no paths it keeps its items.
					lvLog.getItems().clear();
				}
				waitDlg.setContentText("Hotovo.");
			} else
				waitDlg.setContentText(
						"Při restartování nastala chyba. \n\n Zkontrolujte připojení klíče. Pokud je kabel připojen a načítání stále selhává, restartujte zařízení a počkejte 10-30s. Následně restartujte program nebo použijte tlačítko pro obnovení připojení.");
			Optional<ButtonType> result1 = waitDlg.showAndWait();
			if (result1.get() == buttonOk)
				waitDlg.close();
		} else if (result.get() == btnCancel)
			dialog.close();
	}

	/**
	 * Same flow as the full reset above, but only ResetKeyDefaults is called. This method does not
	 * clear data, write the user list or delete any files.
	 */
	@FXML
	void DefaultSettingsResetBtn(ActionEvent event) {
		dialog = new Dialog();
		dialog.setTitle("Uživatel");
		ButtonType btnConfirm = new ButtonType("Dokončit", ButtonData.OK_DONE);
		ButtonType btnCancel = new ButtonType("Zrušit", ButtonData.CANCEL_CLOSE);
		dialog.getDialogPane().getButtonTypes().addAll(btnConfirm, btnCancel);

		if (language == CZ)
			dialog.setContentText(
					"Opravdu si přejete klíč restartovat do továrního nastavení? Všechna vaše nastavení budou smazány.");

		Optional<ButtonType> result = dialog.showAndWait();
		if (result.get() == btnConfirm) {
			Dialog waitDlg = new Dialog();
			waitDlg.setTitle("Tovární nastavení.");
			waitDlg.setHeaderText("Resetování klíče do továrního nastavení");
			ButtonType buttonOk = new ButtonType("OK", ButtonData.OK_DONE);
			waitDlg.getDialogPane().getButtonTypes().addAll(buttonOk);
			if (control.ResetKeyDefaults()) {
				waitDlg.setContentText("Hotovo.");
			} else
				waitDlg.setContentText(
						"Při restartování nastala chyba. \n\n Zkontrolujte připojení klíče. Pokud je kabel připojen a načítání stále selhává, restartujte zařízení a počkejte 10-30s. Následně restartujte program nebo použijte tlačítko pro obnovení připojení.");
			Optional<ButtonType> result1 = waitDlg.showAndWait();
			if (result1.get() == buttonOk)
				waitDlg.close();
		} else if (result.get() == btnCancel)
			dialog.close();
	}

	/**
	 * Tries to restore the link. If CheckKeyState reports the current port usable, the port
	 * listener is restarted and a check command is written; otherwise FindPort searches again and
	 * the listener is attached to what it finds. connected becomes true when the port-name checks
	 * pass. The heartbeat then resumes pinging and updates the label and the refresh button.
	 */
	@FXML
	void RefreshConnection(ActionEvent event) {
		if (control.CheckKeyState()) {
			control.pCheck.StartListeningTo(control.serialPort);
			try {
				control.serialPort.writeString("PC CheckConnection\r");
			} catch (SerialPortException e) {
				e.printStackTrace();
			}

			if (control.serialPort.getPortName() != null && control.serialPort.getPortName() != "Device Not Found!"
					&& control.serialPort.getPortName() != "null") {
				connected = true;
			}
		} else {
			control.FindPort();
			control.pCheck.StartListeningTo(control.serialPort);
			if (control.serialPort.getPortName() != null && control.serialPort.getPortName() != "Device Not Found!"
					&& control.serialPort.getPortName() != "null") {
				connected = true;
			}
		}
	}

	@FXML
	void SelectTemplate(ActionEvent event) {
		selectedKeyIndex = lvTemplate.getSelectionModel().getSelectedIndex();
		SelectTemplateFunction(selectedKeyIndex);
	}

	/**
	 * Deletes the selected template from Control and from the list, and keeps selectedKeyIndex on
	 * the same name. Example: with index 3 in use, deleting index 1 moves it to 2. Deleting index
	 * 3 itself resets it to -1 and the label to none, and deleting index 5 leaves it alone.
	 * ColorCell then reinstalls the cell factory so the highlight follows.
	 */
	@FXML
	void DeleteTemplate(ActionEvent event) {
		boolean selected = false;
		control.DeleteTheKey(lvTemplate.getSelectionModel().getSelectedItem());
		if (selectedKeyIndex == lvTemplate.getSelectionModel().getSelectedIndex())
			selected = true;
		if (selectedKeyIndex > lvTemplate.getSelectionModel().getSelectedIndex())
			selectedKeyIndex--;
		lvTemplate.getItems().remove(lvTemplate.getSelectionModel().getSelectedIndex());
		if (selected) {
			selectedKeyIndex = -1;
			templateState.setText("Vybraná šablona: Žádná");
		}
		ColorCell();
	}

	/**
	 * Loads a backup through Control, which returns its name. Entries equal to that name are
	 * removed and the name is appended at the end, so an imported template replaces a same-named
	 * entry in the list.
	 */
	@FXML
	void ImportTemplate(ActionEvent event) {
		String name = control.OpenLoadBackupFile();
		System.out.println("Name to compare:" + name);
		for (int i = 0; i < lvTemplate.getItems().size(); i++) {
			System.out.println("Name that is being compared:" + lvTemplate.getItems().get(i));
			if (lvTemplate.getItems().get(i).compareTo(name) == 0) {
				System.out.println("Name that is being DELETED:" + lvTemplate.getItems().get(i));
				lvTemplate.getItems().remove(i);
			}
		}
		lvTemplate.getItems().add(name);
	}

	/**
	 * Exports the selected template by name; Control does the file work.
	 */
	@FXML
	void ExportTemplate(ActionEvent event) {
		control.SaveBackupString(lvTemplate.getItems().get(lvTemplate.getSelectionModel().getSelectedIndex()));
	}

	/**
	 * Saves the current program state as a template named by txtTemplateField, treating an exact,
	 * case-sensitive match as a duplicate. A new, non-blank name is appended, stored with
	 * SaveBackupKey and becomes the template in use. A duplicate asks before overwriting and then
	 * repeats the same save without touching the list. Blank text that is not a duplicate does
	 * nothing.
	 */
	@FXML
	void AddTemplate(ActionEvent event) {
		boolean contains = false;
		for (int i = 0; i < lvTemplate.getItems().size(); i++) {
			System.out.println(lvTemplate.getItems().get(i));
			if (txtTemplateField.getText().compareTo(lvTemplate.getItems().get(i)) == 0) {
				contains = true;
			}
		}
		if (txtTemplateField.getText().trim().length() > 0 && !contains) {
			lvTemplate.getItems().add(txtTemplateField.getText());
			// SendConfigToKey(false) only copies the widget values into Control, so SaveBackupKey
			// below stores what is on screen without contacting the device.
			SendConfigToKey(false);
			control.SaveBackupKey(txtTemplateField.getText(), data, boxInputs2);
			selectedKeyIndex = lvTemplate.getItems().indexOf(txtTemplateField.getText());
			templateState.setText("Vybraná šablona: " + txtTemplateField.getText());
			lvTemplate.refresh();
			txtTemplateField.setText("");
			saveTemplateBool = false;
		} else if (contains) {
			Alert alert = new Alert(AlertType.WARNING);
			alert.setTitle("Duplikát");
			alert.setHeaderText("Šablona již existuje.");
			alert.setContentText("Přejete si jí přepsat?");

			ButtonType buttonTypeOne = new ButtonType("Přepsat");
			ButtonType buttonTypeCancel = new ButtonType("Zavřít", ButtonData.CANCEL_CLOSE);

			alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeCancel);

			Optional<ButtonType> result = alert.showAndWait();
			if (result.get() == buttonTypeOne) {
				SendConfigToKey(false);
				control.SaveBackupKey(txtTemplateField.getText(), data, boxInputs2);
				selectedKeyIndex = lvTemplate.getItems().indexOf(txtTemplateField.getText());
				templateState.setText("Vybraná šablona: " + txtTemplateField.getText());
				lvTemplate.refresh();
				txtTemplateField.setText("");
				saveTemplateBool = false;
				alert.close();
			} else {
				alert.close();
			}
		}
	}

	/**
	 * Opens a modal dialog for a new user and appends the user to data on confirm. Confirm starts
	 * disabled, and the eName and eNumber listeners enable it once both fields hold text. A filter
	 * on the confirm button checks for duplicates before the dialog closes, and consumes the click
	 * to keep the dialog open.
	 */
	@FXML
	void AddUser(ActionEvent event) {
		dialog = new Dialog();
		dialog.setTitle("Uživatel");
		dialog.setHeaderText("Prosím vyplňte jméno, telefon a další potřebné údaje.");

		Stage staged = (Stage) dialog.getDialogPane().getScene().getWindow();
		staged.getIcons().add(image);

		dialog.getDialogPane().getButtonTypes().addAll(btConfirm, btCancel);

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 150, 10, 10));

		// Clearing the shared editors fires the listeners from initialize, which disable confirm
		// in this new dialog until both fields are filled again.
		eName.setText("");
		eName.setPromptText("Master");
		eNumber.setText("");
		eNumber.setPromptText("+420123456789");

		eOutput1.setSelected(true);
		eOutput2.setSelected(true);
		eValidateBox.setSelected(false);
		eNotifications.setSelected(false);

		eLabelName.setText("");
		eLabelNumber.setText("");

		DateTimeFormatter format1 = DateTimeFormatter.ofPattern("yyyy/MM/dd,HH:mm:ss");
		// A fresh picker starting at the current time. It stays disabled until eValidateBox is
		// ticked, and the handler below toggles whichever picker the field holds.
		eValid = new DateTimePicker(LocalDateTime.now(), format1);
		eValid.setDisable(true);

		eValidateBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				eValid.setDisable(!eValidateBox.isSelected());
			}
		});

		eOutput1.setText("Výstup 1");
		eOutput2.setText("Výstup 2");

		grid.add(new Label("Jméno:"), 0, 0);
		grid.add(eName, 1, 0);
		grid.add(new Label("Tel. číslo:"), 0, 1);
		grid.add(eNumber, 1, 1);
		grid.add(new Label("Platnost do:"), 0, 2);

		grid.add(eValidateBox, 2, 2);
		grid.add(eValid, 1, 2);
		grid.add(new Label("Výstupy:"), 0, 3);
		grid.add(eOutput1, 1, 3);
		grid.add(eOutput2, 2, 3);

		grid.add(eLabelName, 2, 0);
		grid.add(eLabelNumber, 2, 1);

		grid.add(new Label("Upozornění:"), 0, 4);
		grid.add(eNotifications, 1, 4);

		dialog.getDialogPane().lookupButton(btConfirm).setDisable(true);
		final Button confirmButton = (Button) dialog.getDialogPane().lookupButton(btConfirm);
		// A name equal to an existing user's name is a duplicate, and so is a number that contains
		// an existing user's number. Example: with a stored number "+420123", typing "+4201234" is
		// flagged. When several users match, the last one scanned decides which field gets focus
		// and the "Duplikát" mark.
		confirmButton.addEventFilter(ActionEvent.ACTION, btnEvent -> {
			boolean duplicate = false;
			int focusNumber = 0;
			for (int i = 0; i < data.size(); i++) {
				if (eName.getText().equals(data.get(i).getName())) {
					duplicate = true;
					focusNumber = 1;
				} else if (eNumber.getText().contains(data.get(i).getNumber())) {
					duplicate = true;
					focusNumber = 2;
				}
			}
			if (duplicate) {
				if (focusNumber == 1) {
					eName.requestFocus();
					eLabelNumber.setText("");
					eLabelName.setText("Duplikát");
				} else if (focusNumber == 2) {
					eNumber.requestFocus();
					eLabelName.setText("");
					eLabelNumber.setText("Duplikát");
				}
				btnEvent.consume();
			} else {
				eLabelName.setText("");
				eLabelNumber.setText("");
			}
			duplicate = false;
			focusNumber = 0;
		});

		dialog.getDialogPane().setContent(grid);
		Platform.runLater(() -> eName.requestFocus());
		Optional<ButtonType> result = dialog.showAndWait();
		// Builds the stored outputs text: both boxes give "OUT1,OUT2", one box gives "OUT1" or
		// "OUT2" with no comma, and none gives "Zakázáno". Notifications are "Povoleno" or
		// "Zakázáno" under CZ and "true" or "false" otherwise. Validity is "---" unless the picker
		// is enabled.
		if (result.get() == btConfirm) {
			int out1 = (eOutput1.isSelected()) ? 1 : 0;
			int out2 = (eOutput2.isSelected()) ? 1 : 0;
			String out1s = out1 + "";
			String out2s = out2 + "";
			if (out1 == 1)
				out1s = "OUT1";
			else
				out1s = "";
			if (out2 == 1)
				out2s = "OUT2";
			else
				out2s = "";
			String dateAndTime = "---";
			if (!eValid.isDisable())
				dateAndTime = eValid.toString();
			boolean n = eNotifications.isSelected();
			String ns = n + "";
			if (language == CZ) {
				if (n)
					ns = "Povoleno";
				else
					ns = "Zakázáno";
			}
			String comma = ",";
			if (out1s == "" || out2s == "")
				comma = "";
			if (out1 == 0 && out2 == 0) {
				out1s = "Zakázáno";
			}
			// An empty list restarts the numbering: count becomes -1, and the pre-increment below
			// gives ID "1".
			if (data.isEmpty())
				count = -1;
			data.add(new User(Integer.toString(++count + 1), eName.getText(), eNumber.getText(), dateAndTime,
					out1s + comma + out2s, ns));

			tvUsers.refresh();
		} else if (result.get() == btCancel) {
			dialog.close();
		}
	}

	/**
	 * Runs when a table cell edit starts and uses the same dialog as AddUser instead of in-place
	 * editing, filled from the selected row. Rows are looked up by selected index in
	 * tvUsers.getItems(), which is the sorted view. The confirmed values are written into that
	 * same User object, so data sees the change.
	 */
	@FXML
	void UserEditStart(CellEditEvent<User, String> userStringCellEditEvent) {
		dialog = new Dialog();
		dialog.setTitle("Uživatel");
		dialog.setHeaderText("Prosím vyplòte jméno, telefon a další potřebné údaje.");

		Stage staged = (Stage) dialog.getDialogPane().getScene().getWindow();
		staged.getIcons().add(image);

		btConfirm = new ButtonType("Dokončit", ButtonData.OK_DONE);
		btCancel = ButtonType.CANCEL;
		dialog.getDialogPane().getButtonTypes().addAll(btConfirm, btCancel);

		GridPane grid = new GridPane();
		grid.setHgap(10);
		grid.setVgap(10);
		grid.setPadding(new Insets(20, 150, 10, 10));

		eLabelName.setText("");
		eLabelNumber.setText("");

		eName.setPromptText("Master");
		eName.setText(tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).getName());

		eNumber.setPromptText("+420123456789");
		eNumber.setText(tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).getNumber());

		// A validity text longer than 3 characters counts as a date, so "---" leaves the box
		// unticked.
		eValidateBox.setSelected(tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).getValid()
				.length() > 3);
		eNotifications.setSelected(
				tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).getNotifications() != "false");

		eOutput1.setSelected(
				tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).getOutputs().contains("OUT1"));
		eOutput2.setSelected(
				tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).getOutputs().contains("OUT2"));

		// This second assignment decides the notifications box. It is ticked only for "Povoleno"
		// or "true", the two texts AddUser and this dialog store for an enabled setting.
		eNotifications
				.setSelected(
						tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex())
								.getNotifications().equals("Povoleno")
								|| tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex())
										.getNotifications().equals("true"));

		// Keeping the original values lets the duplicate check below accept the user's own
		// unchanged name or number.
		String originalName = eName.getText();
		String originalNumber = eNumber.getText();

		DateTimeFormatter format1 = DateTimeFormatter.ofPattern("yyyy/MM/dd,HH:mm:ss");
		String dateText = tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).getValid();
		// Dates are parsed with the same yyyy/MM/dd,HH:mm:ss pattern the picker is built with. A
		// text longer than 3 characters in any other shape makes LocalDateTime.parse throw
		// DateTimeParseException.
		if (dateText.length() > 3) {
			LocalDateTime dateTime = LocalDateTime.parse(dateText, format1);
			eValid = new DateTimePicker(dateTime, format1);
		} else
			eValid = new DateTimePicker(LocalDateTime.now(), format1);

		if (eValidateBox.isSelected())
			eValid.setDisable(false);
		else
			eValid.setDisable(true);

		eValidateBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				eValid.setDisable(!eValidateBox.isSelected());
			}
		});

		eOutput1.setText("Výstup 1");
		eOutput2.setText("Výstup 2");

		grid.add(new Label("Jméno:"), 0, 0);
		grid.add(eName, 1, 0);
		grid.add(new Label("Tel. číslo:"), 0, 1);
		grid.add(eNumber, 1, 1);
		grid.add(new Label("Platnost:"), 0, 2);

		grid.add(eValidateBox, 2, 2);
		grid.add(eValid, 1, 2);
		grid.add(new Label("Výstupy:"), 0, 3);
		grid.add(eOutput1, 1, 3);
		grid.add(eOutput2, 2, 3);

		grid.add(new Label("Upozornění:"), 0, 4);
		grid.add(eNotifications, 1, 4);

		grid.add(eLabelName, 2, 0);
		grid.add(eLabelNumber, 2, 1);

		final Button confirmButton = (Button) dialog.getDialogPane().lookupButton(btConfirm);
		confirmButton.addEventFilter(ActionEvent.ACTION, btnEvent -> {
			boolean duplicate = false;
			int focusNumber = 0;
			for (int i = 0; i < data.size(); i++) {
				// A match with the edited user's own original values is not a duplicate
				if (eName.getText().equals(data.get(i).getName())) {
					if (!eName.getText().equals(originalName)) {
						duplicate = true;
						focusNumber = 1;
					}
				} else if (eNumber.getText().contains(data.get(i).getNumber())) {
					if (!eNumber.getText().equals(originalNumber)) {
						duplicate = true;
						focusNumber = 2;
					}
				}
			}
			if (duplicate) {
				if (focusNumber == 1) {
					eName.requestFocus();
					eLabelNumber.setText("");
					eLabelName.setText("Duplikát");
				} else if (focusNumber == 2) {
					eNumber.requestFocus();
					eLabelName.setText("");
					eLabelNumber.setText("Duplikát");
				}
				btnEvent.consume();
			} else {
				eLabelName.setText("");
				eLabelNumber.setText("");
			}
			duplicate = false;
			focusNumber = 0;
		});

		dialog.getDialogPane().setContent(grid);
		Platform.runLater(() -> eName.requestFocus());
		Optional<ButtonType> result = dialog.showAndWait();
		// Name, number and validity are written first. Outputs and notifications follow after
		// being rebuilt by the same rules as in AddUser.
		if (result.get() == btConfirm) {
			tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).setName(eName.getText());
			tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).setNumber(eNumber.getText());
			if (!eValid.isDisable()) {
				String dateAndTime = eValid.toString();
				System.out.println(dateAndTime);
				tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).setValid(dateAndTime);
			} else
				tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).setValid("---");

			int out1 = (eOutput1.isSelected()) ? 1 : 0;
			int out2 = (eOutput2.isSelected()) ? 1 : 0;
			String out1s = out1 + "";
			String out2s = out2 + "";
			boolean n = eNotifications.isSelected();
			if (out1 == 1)
				out1s = "OUT1";
			else
				out1s = "";
			if (out2 == 1)
				out2s = "OUT2";
			else
				out2s = "";
			String dateAndTime = "---";
			if (!eValid.isDisable())
				dateAndTime = eValid.toString();
			n = eNotifications.isSelected();
			String ns = n + "";
			if (language == CZ) {
				if (n)
					ns = "Povoleno";
				else
					ns = "Zakázáno";
			}
			String comma = ",";
			if (out1s == "" || out2s == "")
				comma = "";
			if (out1s == "" && out2s == "") {
				out1s = "Zakázáno";
			}
			tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex()).setNotifications(ns);
			tvUsers.getItems().get(tvUsers.getSelectionModel().getSelectedIndex())
					.setOutputs(out1s + comma + out2s);

			tvUsers.refresh();
		} else if (result.get() == btCancel) {
			dialog.close();
		}
		// The dialog did the editing, so the cell's edit ends here, and the table takes no edit
		// until the start of this one has returned.
		tvUsers.edit(-1, null);
		tvUsers.setEditable(false);
		Platform.runLater(() -> tvUsers.setEditable(true));
	}

	@FXML
	void DeleteUser(ActionEvent event) {
		// Removes the table's selected user from data, also when the table is sorted or filtered.
		// count moves down with it and stops at -1.
		data.remove(tvUsers.getSelectionModel().getSelectedItem());
		if (count >= 0)
			count--;
	}

	@FXML
	void DeleteAllUsers(ActionEvent event) {
		DeleteAllUsersFunction();
		System.out.println("DELETE");
	}

	/**
	 * Empties data and sets count to -1, so the next AddUser assigns ID "1".
	 */
	void DeleteAllUsersFunction() {
		data.clear();
		count = -1;
	}

	/**
	 * Reads all user slots from the device through Control and, on success, replaces data with
	 * them. Each row holds name, number, validity, outputs and notifications in that order, and a
	 * row is skipped only when both name and number are "---". IDs follow slot positions, so gaps
	 * remain. Example: slots 0 and 2 filled give IDs 1 and 3; count ends at 2 and the next AddUser
	 * gives ID 4.
	 */
	@FXML
	void LoadUsers(ActionEvent event) {
		Dialog waitDlg = new Dialog();
		waitDlg.setTitle("Načítání uživatelů.");
		waitDlg.setHeaderText("Načítání uživatelů z klíče");
		waitDlg.setContentText("Načítání");
		ButtonType buttonOk = new ButtonType("OK", ButtonData.OK_DONE);
		waitDlg.getDialogPane().getButtonTypes().addAll(buttonOk);
		if (control.CallLoad()) {
			DeleteAllUsersFunction();
			waitDlg.setContentText("Hotovo.");
			String[][] users = control.getUsers();
			for (int i = 0; i <= users.length - 1; i++) {
				if (!users[i][0].equals("---") || !users[i][1].equals("---")) {
					System.out.println(users[i][2]);
					// This exact date text is shown as "---", the same text used for no validity
					// limit.
					if (users[i][2].equals("1970/01/01,01:00:00"))
						users[i][2] = "---";
					data.add(new User(Integer.toString(i + 1), users[i][0], users[i][1],
							users[i][2], users[i][3], users[i][4]));
					count = i;
				}
			}

		} else
			waitDlg.setContentText(
					"Při načítání nastala chyba. \n\n Zkontrolujte připojení klíče. Pokud je kabel připojen a načítání stále selhává, restartujte zařízení a počkejte 10-30s. Následně restartujte program nebo použijte tlačítko pro obnovení připojení.");
		Optional<ButtonType> result = waitDlg.showAndWait();
		if (result.get() == buttonOk)
			waitDlg.close();
	}

	/**
	 * Saves the current widgets and users into the template named in templateState. The label
	 * starts with the 17-character prefix "Vybraná šablona: ", so substring(17) leaves the name;
	 * "Vybraná šablona: A1" gives "A1". SendConfigToKey(false) runs first, so Control holds the
	 * on-screen settings when SaveBackupKey stores them.
	 */
	@FXML
	void SaveTemplate(ActionEvent event) {
		Dialog waitDlg = new Dialog();
		waitDlg.setHeaderText("Ukládání šablony");
		waitDlg.setContentText("Ukládání nastavení a uživatelů do: " + templateState.getText().substring(17));
		ButtonType buttonOk = new ButtonType("OK", ButtonData.OK_DONE);
		waitDlg.getDialogPane().getButtonTypes().addAll(buttonOk);

		SendConfigToKey(false);
		if (control.SaveBackupKey(templateState.getText().substring(17), data, boxInputs2))
			waitDlg.setContentText("Hotovo.");
		else
			waitDlg.setContentText("Při ukládání nastala chyba.");
		Optional<ButtonType> result = waitDlg.showAndWait();
		if (result.get() == buttonOk)
			waitDlg.close();
	}

	/**
	 * Asks the device for its IMEI. The reader is told to expect the reply, at+cgsn is written,
	 * and the FX thread sleeps 200 ms so the reply can arrive before getIMEI is read. The window
	 * does not respond during that time. After a failed write the reader flag is reset; an
	 * exception is printed, and the dialog then shows only its header.
	 */
	@FXML
	void ImeiCheck(ActionEvent event) {
		Dialog waitDlg = new Dialog();
		waitDlg.setHeaderText("IMEI");
		ButtonType buttonOk = new ButtonType("OK", ButtonData.OK_DONE);
		waitDlg.getDialogPane().getButtonTypes().addAll(buttonOk);
		try {
			control.pCheck.getReader().setImeiChecking(true);
			if (control.serialPort.writeString("at+cgsn\r")) {
				Thread.sleep(200);
				waitDlg.setContentText("IMEI přístroje je: " + control.pCheck.getReader().getIMEI());
			} else {
				control.pCheck.getReader().setImeiChecking(false);
				waitDlg.setContentText(
						"Při získávání IMEI nastala chyba.\n\n Zkontrolujte připojení klíče. Pokud je kabel připojen a načítání stále selhává, restartujte zařízení a počkejte 10-30s. Následně restartujte program nebo použijte tlačítko pro obnovení připojení.");
			}
		} catch (SerialPortException | InterruptedException e) {
			e.printStackTrace();
		}
		Optional<ButtonType> result = waitDlg.showAndWait();
		if (result.get() == buttonOk)
			waitDlg.close();
	}

	/**
	 * Writes the whole of data to the device with SaveListToKey. A failure shows the shared
	 * connection message.
	 */
	@FXML
	void SaveUsers(ActionEvent event) {
		Dialog waitDlg = new Dialog();
		waitDlg.setTitle("Ukládání nastavení.");
		waitDlg.setHeaderText("Ukládání nastavení do klíče");
		ButtonType buttonOk = new ButtonType("OK", ButtonData.OK_DONE);
		waitDlg.getDialogPane().getButtonTypes().addAll(buttonOk);
		if (control.SaveListToKey(data))
			waitDlg.setContentText("Hotovo.");
		else
			waitDlg.setContentText(
					"Při restartování nastala chyba. \n\n Zkontrolujte připojení klíče. Pokud je kabel připojen a načítání stále selhává, restartujte zařízení a počkejte 10-30s. Následně restartujte program nebo použijte tlačítko pro obnovení připojení.");
		Optional<ButtonType> result1 = waitDlg.showAndWait();
		if (result1.get() == buttonOk)
			waitDlg.close();
	}

	@FXML
	void ImportUsers(ActionEvent event) {
		// Rows come from a CSV file through Control, with the same five fields as in LoadUsers:
		// name, number, validity, outputs and notifications.
		String[][] users = control.LoadUsersCSV();
		int id;
		// id is the last ID in data, or 0 for none, and count ends at id + users.length - 1. Each
		// imported row gets ID count + 1, as AddUser gives. With last ID 3 and two imported users,
		// the IDs are 4 and 5, and count ends at 4.
		if (data.size() > 0)
			id = Integer.parseInt(data.get(data.size() - 1).getId());
		else
			id = 0;
		for (int i = 0; i < users.length; i++) {
			count = id + i;
			data.add(new User(Integer.toString(count + 1), users[i][0], users[i][1],
					users[i][2], users[i][3], users[i][4]));
		}
	}

	/**
	 * Writes data to a file through Control in the order data holds, not in the table's sorted
	 * order.
	 */
	@FXML
	void ExportUsers(ActionEvent event) {
		control.SaveUsers(data);
	}

	/**
	 * Copies all widgets into Control and sends them. On success the template in use is updated as
	 * well, as SendConfigToKey does.
	 */
	@FXML
	void saveGSMConfig(ActionEvent event) {
		Dialog waitDlg = new Dialog();
		waitDlg.setTitle("Ukládání nastavení.");
		waitDlg.setHeaderText("Ukládání nastavení do klíče");
		ButtonType buttonOk = new ButtonType("OK", ButtonData.OK_DONE);
		waitDlg.getDialogPane().getButtonTypes().addAll(buttonOk);
		if (SendConfigToKey(true))
			waitDlg.setContentText("Hotovo.");
		else
			waitDlg.setContentText(
					"Při ukládání nastala chyba. \n\n Zkontrolujte připojení klíče. Pokud je kabel připojen a načítání stále selhává, restartujte zařízení a počkejte 10-30s. Následně restartujte program nebo použijte tlačítko pro obnovení připojení.");
		Optional<ButtonType> result = waitDlg.showAndWait();
		if (result.get() == buttonOk)
			waitDlg.close();
	}

	@FXML
	void LoadGSMConfig(ActionEvent event) {
		LoadConfig();
	}

	/**
	 * Reads the settings from the device and, when CallForSettings succeeds, copies them from
	 * Control into the widgets, ending with LoadSMSNumbers to rebuild the SMS rows. The body
	 * matches LoadSettings, except that the start-trigger buttons are set by four comparisons
	 * instead of clearing groupActivation first.
	 */
	void LoadConfig() {
		Dialog waitDlg = new Dialog();
		waitDlg.setTitle("Načítání nastavení.");
		waitDlg.setHeaderText("Načítání nastavení z klíče");
		ButtonType buttonOk = new ButtonType("OK", ButtonData.OK_DONE);
		waitDlg.getDialogPane().getButtonTypes().addAll(buttonOk);
		if (control.CallForSettings()) {
			// Inputs
			groupRun.getSelectedToggle().setSelected(false);
			switch (control.getIN1TriggerRun()) {
			case 0:
				rbtnRunOff.setSelected(true);
				control.setIN1TriggerRun(0);
				break;
			case 1:
				rbtnRunSet.setSelected(true);
				control.setIN1TriggerRun(1);
				break;
			case 2:
				rbtnRunNotSet.setSelected(true);
				control.setIN1TriggerRun(2);
				break;
			case 3:
				rbtnRunChange.setSelected(true);
				control.setIN1TriggerRun(3);
				break;
			default:
				break;
			}

			groupRun1.getSelectedToggle().setSelected(false);
			switch (control.getIN2TriggerRun()) {
			case 0:
				rbtnRunOff1.setSelected(true);
				control.setIN2TriggerRun(0);
				break;
			case 1:
				rbtnRunSet1.setSelected(true);
				control.setIN2TriggerRun(1);
				break;
			case 2:
				rbtnRunNotSet1.setSelected(true);
				control.setIN2TriggerRun(2);
				break;
			case 3:
				rbtnRunChange1.setSelected(true);
				control.setIN2TriggerRun(3);
				break;
			default:
				break;
			}

			// Each button is set from its own comparison, so a start code outside 0 to 3 sets all
			// four to false.
			rbtnActivationOff.setSelected(control.getIN1TriggerStart() == 0);
			rbtnActivationSet.setSelected(control.getIN1TriggerStart() == 1);
			rbtnActivationNotSet.setSelected(control.getIN1TriggerStart() == 2);
			rbtnActivationChange.setSelected(control.getIN1TriggerStart() == 3);

			// Output type
			if (control.getOUTLateEval()) {
				rbtnReverse.setSelected(true);
				rbtnWhile.setSelected(false);
			} else {
				rbtnReverse.setSelected(false);
				rbtnWhile.setSelected(true);
			}

			if (!control.isflipOut0()) {
				rbtnSetImpulse0.setSelected(true);
				rbtnSetFlip0.setSelected(false);
			} else {
				rbtnSetImpulse0.setSelected(false);
				rbtnSetFlip0.setSelected(true);
			}
			if (!control.isflipOut1()) {
				rbtnSetImpulse1.setSelected(true);
				rbtnSetFlip1.setSelected(false);
			} else {
				rbtnSetImpulse1.setSelected(false);
				rbtnSetFlip1.setSelected(true);
			}

			// Action codes are 0 for SMS and 1 for call. Code 2, which rActionCallAndSMS sets for
			// input 1, matches neither line, so both buttons are set false and
			// rbtnActionCallAndSMS is left as it is.
			rbtnActionCall.setSelected(control.getIN1Action() == 1);
			rbtnActionCall1.setSelected(control.getIN2Action() == 1);

			rbtnActionSendSMS.setSelected(control.getIN1Action() == 0);
			rbtnActionSendSMS1.setSelected(control.getIN2Action() == 0);

			txtLogOne.setText(control.getIN1SMS0());
			txtLogTwo.setText(control.getIN1SMS1());

			txtLogOne1.setText(control.getIN2SMS0());
			txtLogTwo1.setText(control.getIN2SMS1());

			txtAttackTime1.setText(control.getIN1AttackTime() + "");
			txtAttackTime2.setText(control.getIN2AttackTime() + "");

			txtReleaseTime1.setText(control.getIN1ReleaseTime() + "");
			txtReleaseTime2.setText(control.getIN2ReleaseTime() + "");

			// Each phone box holds a single item, the stored call target, and that item is
			// selected so it shows.
			boxPhone.getItems().clear();
			boxPhone1.getItems().clear();
			boxPhone.getItems().add(control.getIN1CallUserName());
			boxPhone1.getItems().add(control.getIN2CallUserName());
			boxPhone.getSelectionModel().select(0);
			boxPhone1.getSelectionModel().select(0);

			/// Outputs

			sldrOutOne.setValue(control.getOUT1Rings());
			sldrOutTwo.setValue(control.getOUT2Rings());

			txtHangUpAfter.setText(Integer.toString(control.getCallHangUpRings()));

			txtOutOne.setText(Integer.toString(control.getOUT1Length()));
			txtOutTwo.setText(Integer.toString(control.getOUT2Length()));

			// SettingsTabs

			txtAPN.setText(control.getApn());
			txtPassword.setText(control.getPassword());
			txtUserName.setText(control.getUsername());

			txtFwd1.setText(control.getFwdPhone1());
			txtFwd2.setText(control.getFwdPhone2());
			txtFwd3.setText(control.getFwdPhone3());
			txtFwd4.setText(control.getFwdPhone4());
			txtFwd5.setText(control.getFwdPhone5());

			cbPowerNotif.setSelected(control.isPowerNotif());
			txtPowerSMS.setText(control.getPowerSMS());

			LoadSMSNumbers();

			waitDlg.setContentText("Hotovo.");
		} else
			waitDlg.setContentText(
					"Při ukládání nastala chyba. \n\n Zkontrolujte připojení klíče. Pokud je kabel připojen a načítání stále selhává, restartujte zařízení a počkejte 10-30s. Následně restartujte program nebo použijte tlačítko pro obnovení připojení.");
		Optional<ButtonType> result = waitDlg.showAndWait();
		if (result.get() == buttonOk)
			waitDlg.close();
	}

	/**
	 * Removes the selected log file from the device and from the list, with spaces in the name
	 * encoded as %20 as in the reset. The list item is removed whatever writeString returns; only
	 * an exception skips the removal.
	 */
	@FXML
	void DeleteLogFile(ActionEvent event) {
		try {
			String filename = lvLog.getSelectionModel().getSelectedItem();
			filename = filename.replaceAll(" ", "%20");
			control.getSerialPort()
					.writeString("AT^SFSA=\"remove\",\"a:/" + filename + "\"\r");
			lvLog.getItems().remove(lvLog.getSelectionModel().getSelectedIndex());
		} catch (SerialPortException e) {
			e.printStackTrace();
		}

	}

	@FXML
	void LoadLog(ActionEvent event) {
		LoadLogFunction();
	}

	/**
	 * Turns empty text into a single space and passes anything else through, so the setters in
	 * SendConfigToKey get at least one character. Example: "" gives " ", and "abc" stays "abc".
	 */
	private String checkString(String text) {
		String checkText = text;
		System.out.println("Text:" + checkText);
		if (checkText.length() < 1 || checkText == "")
			checkText = " ";
		return checkText;
	}

	/**
	 * The radio handlers store codes in Control as they are clicked. Run and start triggers use 0
	 * off, 1 set, 2 not set and 3 change, and the handlers ending in 1 act on input 2.
	 */
	@FXML
	void rRunStateChange(ActionEvent event) {
		control.setIN1TriggerRun(3);
		System.out.println("CHANGE");
	}

	@FXML
	void rRunStateChange1(ActionEvent event) {
		control.setIN2TriggerRun(3);
		System.out.println("CHANGE");
	}

	@FXML
	void rRunSet(ActionEvent event) {
		control.setIN1TriggerRun(1);
		System.out.println("SET");
	}

	@FXML
	void rRunSet1(ActionEvent event) {
		control.setIN2TriggerRun(1);
		System.out.println("SET");
	}

	/**
	 * SendConfigToKey sets flipOut0, flipOut1 and OUTLateEval again from rbtnSetFlip0,
	 * rbtnSetFlip1 and rbtnWhile before every save or send, so those radio states decide what
	 * Control holds at that point.
	 */
	@FXML
	void rOut1Set(ActionEvent event) {
		control.setflipOut0(true);
	}

	@FXML
	void rOut1Flip(ActionEvent event) {
		control.setflipOut0(false);
	}

	@FXML
	void rOut2Flip(ActionEvent event) {
		control.setflipOut1(true);
	}

	@FXML
	void rOut2Set(ActionEvent event) {
		control.setflipOut1(false);
	}

	@FXML
	void rContinuous(ActionEvent event) {
		control.setOUTLateEval(false);
	}

	@FXML
	void rReverseEval(ActionEvent event) {
		control.setOUTLateEval(true);
	}

	@FXML
	void rRunOff(ActionEvent event) {
		control.setIN1TriggerRun(0);
		System.out.println("OFF");
	}

	@FXML
	void rRunOff1(ActionEvent event) {
		control.setIN2TriggerRun(0);
		System.out.println("OFF");
	}

	@FXML
	void rRunNotSet(ActionEvent event) {
		control.setIN1TriggerRun(2);
	}

	@FXML
	void rRunNotSet1(ActionEvent event) {
		control.setIN2TriggerRun(2);
	}

	@FXML
	void rStartChange(ActionEvent event) {
		control.setIN1TriggerStart(3);
	}

	@FXML
	void rStartNotSet(ActionEvent event) {
		control.setIN1TriggerStart(2);
	}

	@FXML
	void rStartSet(ActionEvent event) {
		control.setIN1TriggerStart(1);
	}

	@FXML
	void rStartOff(ActionEvent event) {
		control.setIN1TriggerStart(0);
	}

	/**
	 * Action codes for input 1 are 0 SMS, 1 call and 2 call and SMS. Input 2 has handlers for 0
	 * and 1 only.
	 */
	@FXML
	void rActionCallAndSMS(ActionEvent event) {
		control.setIN1Action(2);
	}

	@FXML
	void rActionSMS(ActionEvent event) {
		control.setIN1Action(0);
	}

	@FXML
	void rActionCall(ActionEvent event) {
		control.setIN1Action(1);
	}

	@FXML
	void rActionSMS1(ActionEvent event) {
		control.setIN2Action(0);
	}

	@FXML
	void rActionCall1(ActionEvent event) {
		control.setIN2Action(1);
	}

	/**
	 * Copies Control's current settings into the widgets without contacting the device;
	 * SelectTemplateFunction calls it after a template has been loaded. Each trigger group is
	 * cleared and then the button for the stored code is selected, so an unknown code leaves none
	 * selected.
	 */
	private void LoadSettings() {
		groupRun.getSelectedToggle().setSelected(false);
		switch (control.getIN1TriggerRun()) {
		case 0:
			rbtnRunOff.setSelected(true);
			control.setIN1TriggerRun(0);
			break;
		case 1:
			rbtnRunSet.setSelected(true);
			control.setIN1TriggerRun(1);
			break;
		case 2:
			rbtnRunNotSet.setSelected(true);
			control.setIN1TriggerRun(2);
			break;
		case 3:
			rbtnRunChange.setSelected(true);
			control.setIN1TriggerRun(3);
			break;
		default:
			break;
		}

		groupRun1.getSelectedToggle().setSelected(false);
		switch (control.getIN2TriggerRun()) {
		case 0:
			rbtnRunOff1.setSelected(true);
			control.setIN2TriggerRun(0);
			break;
		case 1:
			rbtnRunSet1.setSelected(true);
			control.setIN2TriggerRun(1);
			break;
		case 2:
			rbtnRunNotSet1.setSelected(true);
			control.setIN2TriggerRun(2);
			break;
		case 3:
			rbtnRunChange1.setSelected(true);
			control.setIN2TriggerRun(3);
			break;
		default:
			break;
		}

		groupActivation.getSelectedToggle().setSelected(false);
		switch (control.getIN1TriggerStart()) {
		case 0:
			rbtnActivationOff.setSelected(true);
			control.setIN1TriggerStart(0);
			break;
		case 1:
			rbtnActivationSet.setSelected(true);
			control.setIN1TriggerStart(1);
			break;
		case 2:
			rbtnActivationNotSet.setSelected(true);
			control.setIN1TriggerStart(2);
			break;
		case 3:
			rbtnActivationChange.setSelected(true);
			control.setIN1TriggerStart(3);
			break;
		default:
			break;
		}

		// Output type
		rbtnReverse.setSelected(control.getOUTLateEval());
		rbtnWhile.setSelected(!control.getOUTLateEval());
		rbtnSetImpulse0.setSelected(!control.isflipOut0());
		rbtnSetFlip0.setSelected(control.isflipOut0());
		rbtnSetImpulse1.setSelected(!control.isflipOut1());
		rbtnSetFlip1.setSelected(control.isflipOut1());

		rbtnActionCall.setSelected(control.getIN1Action() == 1);
		rbtnActionCall1.setSelected(control.getIN2Action() == 1);

		rbtnActionSendSMS.setSelected(control.getIN1Action() == 0);
		rbtnActionSendSMS1.setSelected(control.getIN2Action() == 0);

		txtLogOne.setText(control.getIN1SMS0());
		txtLogTwo.setText(control.getIN1SMS1());

		txtLogOne1.setText(control.getIN2SMS0());
		txtLogTwo1.setText(control.getIN2SMS1());

		txtAttackTime1.setText(control.getIN1AttackTime() + "");
		txtAttackTime2.setText(control.getIN2AttackTime() + "");

		txtReleaseTime1.setText(control.getIN1ReleaseTime() + "");
		txtReleaseTime2.setText(control.getIN2ReleaseTime() + "");

		boxPhone.getItems().clear();
		boxPhone1.getItems().clear();
		boxPhone.getItems().add(control.getIN1CallUserName());
		boxPhone1.getItems().add(control.getIN2CallUserName());
		boxPhone.getSelectionModel().select(0);
		boxPhone1.getSelectionModel().select(0);

		/// Outputs

		sldrOutOne.setValue(control.getOUT1Rings());
		sldrOutTwo.setValue(control.getOUT2Rings());

		txtHangUpAfter.setText(Integer.toString(control.getCallHangUpRings()));

		txtOutOne.setText(Integer.toString(control.getOUT1Length()));
		txtOutTwo.setText(Integer.toString(control.getOUT2Length()));

		// SettingsTabs

		txtAPN.setText(control.getApn());
		txtPassword.setText(control.getPassword());
		txtUserName.setText(control.getUsername());

		txtFwd1.setText(control.getFwdPhone1());
		txtFwd2.setText(control.getFwdPhone2());
		txtFwd3.setText(control.getFwdPhone3());
		txtFwd4.setText(control.getFwdPhone4());
		txtFwd5.setText(control.getFwdPhone5());

		cbPowerNotif.setSelected(control.isPowerNotif());
		txtPowerSMS.setText(control.getPowerSMS());

		// LoadSMSNumbers rebuilds the SMS rows from Control's number lists.
		LoadSMSNumbers();
	}

	/**
	 * Shows a modal warning with three choices. Continuing without the device sets connected
	 * false. Searching again calls FindPort and then CheckPortConnection, which reopens this alert
	 * while the port is still not found. Any other result, including closing the alert, ends the
	 * process with status 0. Alert.showAndWait throws IllegalStateException when it is called
	 * during animation or layout processing.
	 */
	public static void HandleConnection() throws IllegalStateException {
		Alert alert = new Alert(AlertType.WARNING);
		Stage staged = (Stage) alert.getDialogPane().getScene().getWindow();
		staged.getIcons().add(new Image("/res/icons/gsmklic_logomale.png"));

		alert.setTitle("Zařízení nenalezeno.");
		alert.setHeaderText("Zařízení nenalezeno.");

		alert.setContentText(
				"Zařízení nenalezeno. Ujistěte se prosím, že je zařízení připojeno nebo jeho port není využíván jiným programem. Zároveň se ujistěte, že zařízení obsahuje správně vloženou SIM kartu.");

		ButtonType buttonTypeOne = new ButtonType("Pokračovat bez připojení");
		ButtonType buttonTypeTwo = new ButtonType("Hledat znovu");
		ButtonType buttonTypeCancel = new ButtonType("Zavřít", ButtonData.CANCEL_CLOSE);

		alert.getButtonTypes().setAll(buttonTypeOne, buttonTypeTwo, buttonTypeCancel);

		Optional<ButtonType> result = alert.showAndWait();
		if (result.get() == buttonTypeOne) {
			connected = false;
			alert.close();
		} else if (result.get() == buttonTypeTwo) {
			control.FindPort();
			CheckPortConnection();
		} else {
			System.exit(0);
		}
	}

	/**
	 * Treats the port as connected when its name passes the null and not-found checks; otherwise
	 * it opens HandleConnection. During initialize, a missing device therefore blocks on that
	 * alert.
	 */
	static void CheckPortConnection() {
		if (control.serialPort.getPortName() != null && control.serialPort.getPortName() != "Device Not Found!") {
			connected = true;
			System.out.println("Port Connected.");
		} else
			HandleConnection();
	}

	/**
	 * FXMLLoader calls this after injecting the fields. It sets the start state, with the
	 * templates tab shown and the key marked not connected, and binds the table columns. It
	 * installs the input filters and click handlers, fills the template list, checks the port and
	 * starts the one-second heartbeat. The final CheckPortConnection can block on the connection
	 * alert before the heartbeat starts.
	 */
	public void initialize(URL location, ResourceBundle resources) {
		btnSaveTemp.setDefaultButton(false);
		btnRefresh.setDefaultButton(false);

		// Enter fires btnTemplateAdd, the only default button set here.
		btnTemplateAdd.setDefaultButton(true);

		sideBarPane.setMinWidth(195);
		// Starts true, so the template save button is disabled from the first heartbeat tick until
		// a template is added or selected.
		saveTemplateBool = true;

		btnRefresh.setDisable(false);
		keyState.setText("Klíč: Nepřipojen");
		keyState.getStyleClass().add("redText");

		connected = false;
		CheckValidity();
		// The property names tie each column to the matching User property or getter: id, name,
		// number, valid, outputs and notifications.
		colID.setCellValueFactory(new PropertyValueFactory<>("id"));
		colUser.setCellValueFactory(new PropertyValueFactory<>("name"));
		colPhone.setCellValueFactory(new PropertyValueFactory<>("number"));
		colVal.setCellValueFactory(new PropertyValueFactory<>("valid"));
		colOut.setCellValueFactory(new PropertyValueFactory<>("outputs"));
		colNotice.setCellValueFactory(new PropertyValueFactory<>("notifications"));
		rbtnActionCall.setSelected(true);
		rbtnRunOff.setSelected(true);

		// data
		tvUsers.setItems(data);

		txtFieldLog.setPromptText("Data z klíče");
		txtRows.setPromptText("20");
		tvUsers.setEditable(true);
		// Text-field cells let the table start cell edits. colVal's factory is replaced just below
		// by one that colors dates.
		colUser.setCellFactory(TextFieldTableCell.forTableColumn());
		colPhone.setCellFactory(TextFieldTableCell.forTableColumn());
		colVal.setCellFactory(TextFieldTableCell.forTableColumn());
		colOut.setCellFactory(TextFieldTableCell.forTableColumn());
		colNotice.setCellFactory(TextFieldTableCell.forTableColumn());

		txtAttackTime1.setText("0");
		txtAttackTime2.setText("0");
		txtReleaseTime1.setText("0");
		txtReleaseTime2.setText("0");

		// Validity cells: text longer than 5 characters is parsed as yyyy/MM/dd,HH:mm:ss and turns
		// red once that moment is before now, while shorter text such as "---" is shown plain. The
		// heartbeat refreshes the table each second, so a date turns red soon after it passes.
		colVal.setCellFactory(
				new Callback<TableColumn<User, String>, TableCell<User, String>>() {

					@Override
					public TableCell<User, String> call(TableColumn<User, String> param) {

						return new TableCell<User, String>() {
							@Override
							protected void updateItem(String item, boolean empty) {
								super.updateItem(item, empty);

								if (item == null || empty) {

									setText("");

								} else {
									if (item.length() > 5) {
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
										Date date;
										date = new Date();
										// If parsing fails, date keeps the value from new Date()
										// just above, which is no later than the check that
										// follows, so such text is normally shown red.
										try {
											date = sdf.parse(item);
										} catch (ParseException e) {
											e.printStackTrace();
										}
										if (date.getTime() < Calendar.getInstance().getTime().getTime()) {
											setText(item);
											getStyleClass().add("redText");
										} else {
											setText(item);
											getStyleClass().remove("redText");
										}
									} else {
										setText(item);
										getStyleClass().remove("redText");
									}
								}
							}
						};
					}
				});

		// Captured before any dynamic rows exist; LoadSMSNumbers relies on these values to place
		// rebuilt rows over the fixed boxes.
		smsBox0LayoutX = boxSMS0.getLayoutX();
		smsBox0LayoutY = boxSMS0.getLayoutY();
		smsBox1LayoutX = boxSMS1.getLayoutX();
		smsBox1LayoutY = boxSMS1.getLayoutY();

		smsPrefHeight = boxInputs2.getPrefHeight();

		// Clicking the fixed box opens ChoosePerson. A result of "-", meaning no choice, keeps the
		// current item, or empty text if there is none, and the box then holds only that one
		// value. If no extra row exists yet and a number was chosen, the counter goes to 1 and an
		// empty box with a delete button is added at translateY 40.
		boxSMS0.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				String phone = ChoosePerson();
				if (boxSMS0.getItems().size() > 0 && phone == "-")
					phone = boxSMS0.getItems().get(0);
				if (phone == "-")
					phone = "";
				System.out.println("PHONE: " + phone);
				boxSMS0.getItems().clear();
				boxSMS0.getItems().add(phone);
				boxSMS0.getSelectionModel().select(0);

				if (sms0BoxCount == 0 && phone != "") {
					sms0BoxCount++;
					System.out.println(sms0BoxCount);
					AddSMS0Box(boxSMS0.getLayoutX(), boxSMS0.getLayoutY(), "", false);
				}
			}
		});
		// Same as the handler above, for the SMS column of input 2.
		boxSMS1.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				String phone = ChoosePerson();
				if (boxSMS1.getItems().size() > 0 && phone == "-")
					phone = boxSMS1.getItems().get(0);
				if (phone == "-")
					phone = "";
				System.out.println("PHONE: " + phone);
				boxSMS1.getItems().clear();
				boxSMS1.getItems().add(phone);
				boxSMS1.getSelectionModel().select(0);

				if (sms1BoxCount == 0 && phone != "") {
					sms1BoxCount++;
					System.out.println(sms1BoxCount);
					AddSMS1Box(boxSMS1.getLayoutX(), boxSMS1.getLayoutY(), "", false);
				}
			}
		});

		// A double-click on a template loads it, just as the select button does.
		lvTemplate.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent click) {
				if (click.getClickCount() == 2) {
					selectedKeyIndex = lvTemplate.getSelectionModel().getSelectedIndex();
					SelectTemplateFunction(selectedKeyIndex);
				}
			}
		});

		// A double-click on a log file loads it into txtFieldLog through LoadLogFunction.
		lvLog.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent click) {
				if (click.getClickCount() == 2) {
					LoadLogFunction();
				}
			}
		});

		// Call-target boxes take one number and add no extra rows; a result of "-" from
		// ChoosePerson keeps the current value.
		boxPhone1.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				String phone = ChoosePerson();
				if (boxPhone1.getItems().size() > 0 && phone == "-")
					phone = boxPhone1.getItems().get(0);
				if (phone == "-")
					phone = "";
				System.out.println("PHONE: " + phone);
				boxPhone1.getItems().clear();
				boxPhone1.getItems().add(phone);
				boxPhone1.getSelectionModel().select(0);
			}
		});

		boxPhone.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				String phone = ChoosePerson();
				if (boxPhone.getItems().size() > 0 && phone == "-")
					phone = boxPhone.getItems().get(0);
				if (phone == "-")
					phone = "";
				System.out.println("PHONE: " + phone);
				boxPhone.getItems().clear();
				boxPhone.getItems().add(phone);
				boxPhone.getSelectionModel().select(0);
			}
		});

		// The templates tab is shown first with its menu button highlighted; the Menu handlers
		// switch tabs by the same show-one, hide-the-rest pattern.
		templatesTab.setVisible(true);
		usersTab.setVisible(false);
		outputsTab.setVisible(false);
		inputTab.setVisible(false);
		settingsTab.setVisible(false);
		logTab.setVisible(false);
		mnTemplate.getStyleClass().add("selectedMenu");
		mnHistory.getStyleClass().remove("selectedMenu");
		mnInputs.getStyleClass().remove("selectedMenu");
		mnList.getStyleClass().remove("selectedMenu");
		mnOutputs.getStyleClass().remove("selectedMenu");
		mnSettings.getStyleClass().remove("selectedMenu");

		System.out.println(cbFilter.getSelectionModel().getSelectedIndex());
		cbFilter.setItems(filterChoices);
		cbFilter.getSelectionModel().selectFirst();

		// The predicate is rebuilt on every change of txtFilter and reads cbFilter when it runs,
		// so changing cbFilter alone does not refilter until the text changes. Empty text matches
		// every user. Example: in number mode, the text "123" keeps the users whose number
		// contains "123".
		FilteredList<User> filteredData = new FilteredList<>(data, p -> true);

		txtFilter.textProperty().addListener((observable, oldValue, newValue) -> {
			filteredData.setPredicate(person -> {
				if (newValue == null || newValue.isEmpty()) {
					return true;
				}
				String lowerCaseFilter = newValue.toLowerCase();

				if (cbFilter.getSelectionModel().getSelectedIndex() == 0) {
					if (person.getName().toLowerCase().contains(lowerCaseFilter)) {
						return true;
					}
				} else if (cbFilter.getSelectionModel().getSelectedIndex() == 1) {
					if (person.getNumber().toLowerCase().contains(lowerCaseFilter)) {
						return true;
					}
				}
				return false;
			});
		});

		// Binding to the table's comparator makes header clicks sort the view. The table shows
		// this view, so its selected indices refer to the sorted and filtered order, not to
		// positions in data.
		SortedList<User> sortedData = new SortedList<>(filteredData);
		sortedData.comparatorProperty().bind(tvUsers.comparatorProperty());
		tvUsers.setItems(sortedData);
		// Template names come from Control at startup; ColorCell then installs the highlighting
		// cells.
		String[] templateNames = control.FindBackupKeys();
		for (int i = 0; i < templateNames.length; i++)
			lvTemplate.getItems().add(templateNames[i]);

		ColorCell();
		CheckValidity();

		// Keeps only ASCII letters and digits in the name, so "ab c-1" becomes "abc1". It then
		// enables confirm in the open dialog only when both name and number hold text. Setting the
		// filtered text again fires no further change when the text is already unchanged.
		eName.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("[a-zA-Z0-9]")) {
					eName.setText(newValue.replaceAll("[^a-zA-Z0-9]", ""));
				}

				if (eName.getText().isEmpty() || eNumber.getText().isEmpty()) {
					dialog.getDialogPane().lookupButton(btConfirm).setDisable(true);
				} else {
					dialog.getDialogPane().lookupButton(btConfirm).setDisable(false);
				}
			}
		});

		// The character class keeps digits and the symbols / ^ + ? $ and drops everything else, so
		// "+420 123-45" becomes "+42012345". Confirm is then enabled only when both name and
		// number hold text.
		eNumber.textProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("/^\\+?\\d+$/")) {
					eNumber.setText(newValue.replaceAll("[^/^\\+?\\d+$/]", ""));
				}
				if (eName.getText().isEmpty() || eNumber.getText().isEmpty()) {
					dialog.getDialogPane().lookupButton(btConfirm).setDisable(true);
				} else {
					dialog.getDialogPane().lookupButton(btConfirm).setDisable(false);
				}
			}
		});

		// This listener and the ones after it keep the numeric fields to digits by stripping every
		// other character, so "1a2" becomes "12". An empty field is allowed, and SendConfigToKey
		// fills it with a default.
		txtRows.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("\\d*")) {
					txtRows.setText(newValue.replaceAll("[^\\d]", ""));
				}
			}
		});

		txtAttackTime1.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("\\d*")) {
					txtAttackTime1.setText(newValue.replaceAll("[^\\d]", ""));
				}
			}
		});

		txtAttackTime2.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("\\d*")) {
					txtAttackTime2.setText(newValue.replaceAll("[^\\d]", ""));
				}
			}
		});

		txtReleaseTime1.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("\\d*")) {
					txtReleaseTime1.setText(newValue.replaceAll("[^\\d]", ""));
				}
			}
		});

		txtReleaseTime2.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("\\d*")) {
					txtReleaseTime2.setText(newValue.replaceAll("[^\\d]", ""));
				}
			}
		});

		txtHangUpAfter.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("\\d*")) {
					txtHangUpAfter.setText(newValue.replaceAll("[^\\d]", ""));
				}
			}
		});

		txtOutOne.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("\\d*")) {
					txtOutOne.setText(newValue.replaceAll("[^\\d]", ""));
				}
			}
		});

		txtOutTwo.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				if (!newValue.matches("\\d*")) {
					txtOutTwo.setText(newValue.replaceAll("[^\\d]", ""));
				}
			}
		});

		// Runs once the widgets are wired, so the connection alert, if it is needed, appears over
		// a ready window.
		CheckPortConnection();

		// Runs once a second on the FX thread. While connected, an AT write acts as a heartbeat.
		// The first failed write marks the key disconnected, shows the red state, enables refresh
		// and drops the port listener. The table is refreshed on every tick so validity dates turn
		// red once they pass, except while a cell is edited.
		Timeline oneSecondTimeline = new Timeline(new KeyFrame(Duration.seconds(1), new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				// Enables btnSaveTemp once saveTemplateBool is false, which is after a template
				// has been added or selected.
				if (saveTemplateBool)
					btnSaveTemp.setDisable(true);
				else
					btnSaveTemp.setDisable(false);
				{
					try {
						if (connected) {
							if (control.serialPort.writeBytes("AT\r".getBytes())) {
								btnRefresh.setDisable(true);
								keyState.setText("Klíč: Připojen");
								keyState.getStyleClass().remove("redText");
							} else {
								btnRefresh.setDisable(false);
								keyState.setText("Klíč: Nepřipojen");
								keyState.getStyleClass().add("redText");
								connected = false;
								control.serialPort.removeEventListener();
							}
						}
					} catch (SerialPortException e) {
						e.printStackTrace();
					}
				}
				// TableView.refresh recreates the cells, so skipping it during an edit keeps the
				// open text-field cell from being rebuilt under the user.
				if (tvUsers.getEditingCell() == null)
					tvUsers.refresh();
			}
		}));
		oneSecondTimeline.setCycleCount(Timeline.INDEFINITE);
		oneSecondTimeline.play();
		SetupTooltips(language);
	}

	/**
	 * Stores the edited name on the selected user with each ';' and space changed to '-', so "a
	 * b;c" becomes "a-b-c". The selected item is the row being edited.
	 */
	@FXML
	void onNameChanged(CellEditEvent<User, String> userStringCellEditEvent) {
		User user = tvUsers.getSelectionModel().getSelectedItem();
		String s = userStringCellEditEvent.getNewValue();
		s = s.replace(";", "-");
		s = s.replace(" ", "-");
		user.setName(s);
		tvUsers.refresh();
	}

	/**
	 * In numbers only ';' is replaced; spaces stay.
	 */
	@FXML
	void onPhoneChanged(CellEditEvent<User, String> userStringCellEditEvent) {
		User user = tvUsers.getSelectionModel().getSelectedItem();
		String s = userStringCellEditEvent.getNewValue();
		s = s.replace(";", "-");
		user.setNumber(s);
		tvUsers.refresh();
	}

	/**
	 * There is no refresh here; the heartbeat refreshes the table within a second, which also
	 * recolors an expired date.
	 */
	@FXML
	void onValidChanged(CellEditEvent<User, String> userStringCellEditEvent) {
		User user = tvUsers.getSelectionModel().getSelectedItem();
		String s = userStringCellEditEvent.getNewValue();
		s = s.replace(";", "-");
		user.setValid(s);
	}

	@FXML
	void onOutputsChanged(CellEditEvent<User, String> userStringCellEditEvent) {
		User user = tvUsers.getSelectionModel().getSelectedItem();
		String s = userStringCellEditEvent.getNewValue();
		s = s.replace(";", "-");
		user.setOutputs(s);
	}

	@FXML
	void onNotificationsChanged(CellEditEvent<User, String> userStringCellEditEvent) {
		User user = tvUsers.getSelectionModel().getSelectedItem();
		String s = userStringCellEditEvent.getNewValue();
		s = s.replace(";", "-");
		user.setNotifications(s);
	}

	/**
	 * Each menu handler highlights its own button if it is not already marked, then shows its tab
	 * and hides the other five.
	 */
	@FXML
	void MenuTemplates(ActionEvent event) {
		if (!mnTemplate.getStyleClass().contains("selectedMenu")) {
			mnTemplate.getStyleClass().add("selectedMenu");
			mnHistory.getStyleClass().remove("selectedMenu");
			mnInputs.getStyleClass().remove("selectedMenu");
			mnList.getStyleClass().remove("selectedMenu");
			mnOutputs.getStyleClass().remove("selectedMenu");
			mnSettings.getStyleClass().remove("selectedMenu");
		}
		templatesTab.setVisible(true);
		usersTab.setVisible(false);
		outputsTab.setVisible(false);
		inputTab.setVisible(false);
		settingsTab.setVisible(false);
		logTab.setVisible(false);
	}

	@FXML
	void MenuList(ActionEvent event) {
		if (!mnList.getStyleClass().contains("selectedMenu")) {
			mnTemplate.getStyleClass().remove("selectedMenu");
			mnHistory.getStyleClass().remove("selectedMenu");
			mnInputs.getStyleClass().remove("selectedMenu");
			mnList.getStyleClass().add("selectedMenu");
			mnOutputs.getStyleClass().remove("selectedMenu");
			mnSettings.getStyleClass().remove("selectedMenu");
		}
		templatesTab.setVisible(false);
		usersTab.setVisible(true);
		outputsTab.setVisible(false);
		inputTab.setVisible(false);
		settingsTab.setVisible(false);
		logTab.setVisible(false);
	}

	@FXML
	void MenuOutputs(ActionEvent event) {
		if (!mnOutputs.getStyleClass().contains("selectedMenu")) {
			mnTemplate.getStyleClass().remove("selectedMenu");
			mnHistory.getStyleClass().remove("selectedMenu");
			mnInputs.getStyleClass().remove("selectedMenu");
			mnList.getStyleClass().remove("selectedMenu");
			mnOutputs.getStyleClass().add("selectedMenu");
			mnSettings.getStyleClass().remove("selectedMenu");
		}
		templatesTab.setVisible(false);
		usersTab.setVisible(false);
		outputsTab.setVisible(true);
		inputTab.setVisible(false);
		settingsTab.setVisible(false);
		logTab.setVisible(false);
	}

	@FXML
	void MenuInput(ActionEvent event) {
		if (!mnInputs.getStyleClass().contains("selectedMenu")) {
			mnTemplate.getStyleClass().remove("selectedMenu");
			mnHistory.getStyleClass().remove("selectedMenu");
			mnInputs.getStyleClass().add("selectedMenu");
			mnList.getStyleClass().remove("selectedMenu");
			mnOutputs.getStyleClass().remove("selectedMenu");
			mnSettings.getStyleClass().remove("selectedMenu");
		}
		templatesTab.setVisible(false);
		usersTab.setVisible(false);
		outputsTab.setVisible(false);
		inputTab.setVisible(true);
		settingsTab.setVisible(false);
		logTab.setVisible(false);
	}

	@FXML
	void MenuSettings(ActionEvent event) {
		if (!mnSettings.getStyleClass().contains("selectedMenu")) {
			mnTemplate.getStyleClass().remove("selectedMenu");
			mnHistory.getStyleClass().remove("selectedMenu");
			mnInputs.getStyleClass().remove("selectedMenu");
			mnList.getStyleClass().remove("selectedMenu");
			mnOutputs.getStyleClass().remove("selectedMenu");
			mnSettings.getStyleClass().add("selectedMenu");
		}
		templatesTab.setVisible(false);
		usersTab.setVisible(false);
		outputsTab.setVisible(false);
		inputTab.setVisible(false);
		settingsTab.setVisible(true);
		logTab.setVisible(false);
	}

	/**
	 * Closes the port through stop, then exits with status 0; an exception from stop leads to an
	 * exit with status 1.
	 */
	@FXML
	void ExitPressed(ActionEvent event) {
		try {
			stop();
			System.exit(0);
		} catch (Exception e) {
			System.exit(1);
			e.printStackTrace();
		}
	}

	/**
	 * The JavaFX runtime calls this on shutdown, and ExitPressed calls it too; it prints whether
	 * closePort reported success.
	 */
	@Override
	public void stop() throws Exception {
		System.out.println("Closed port:" + control.getSerialPort().closePort());
		super.stop();
	}

	/**
	 * Installs a cell factory that marks the cell whose index equals selectedKeyIndex with
	 * pickedCell and clears that class from every other cell. Cells are reused, so the class is
	 * also removed from non-matching and empty cells. A call to lvTemplate.refresh() is what makes
	 * a changed selectedKeyIndex show.
	 */
	private void ColorCell() {
		lvTemplate.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
			@Override
			public ListCell<String> call(ListView<String> p) {
				ListCell<String> cell = new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (item != null) {
							setText(item);
							if (getIndex() == selectedKeyIndex) {
								if (!getStyleClass().contains("pickedCell")) {
									System.out.println(getIndex() + "+" + selectedKeyIndex + "Indexing");
									getStyleClass().add("pickedCell");
								}
							} else {
								getStyleClass().remove("pickedCell");
							}
						} else {
							setText("");
							getStyleClass().remove("pickedCell");
						}
					}
				};
				return cell;
			}
		});
	}

	/**
	 * Shows a modal picker over a filtered view of data and returns the chosen user's number. It
	 * returns "-" when nothing is selected, on cancel and on any other close, and callers treat
	 * "-" as keep the current value. The first row is preselected, so confirming without a click
	 * returns the first listed number. It reassigns dialog, btConfirm and btCancel.
	 */
	private String ChoosePerson() {
		TextField txtCFilter = new TextField();
		Label lblpersonAndNumber = new Label("Filtr: ");
		ChoiceBox<String> cFilter = new ChoiceBox<>();
		FilteredList<User> filteredData = new FilteredList<>(data, p -> true);

		txtCFilter.textProperty().addListener((observable, oldValue, newValue) -> {
			filteredData.setPredicate(person -> {
				if (newValue == null || newValue.isEmpty()) {
					return true;
				}
				String lowerCaseFilter = newValue.toLowerCase();

				if (cFilter.getSelectionModel().getSelectedIndex() == 0) {
					if (person.getName().toLowerCase().contains(lowerCaseFilter)) {
						return true;
					}
				} else if (cFilter.getSelectionModel().getSelectedIndex() == 1) {
					if (person.getNumber().toLowerCase().contains(lowerCaseFilter)) {
						return true;
					}
				}
				return false;
			});
		});

		dialog = new Dialog();
		dialog.setTitle("Uživatel");
		Stage staged = (Stage) dialog.getDialogPane().getScene().getWindow();
		staged.getIcons().add(image);
		btConfirm = new ButtonType("Dokončit", ButtonData.OK_DONE);
		btCancel = ButtonType.CANCEL;
		dialog.getDialogPane().getButtonTypes().addAll(btConfirm, btCancel);
		// The picker table uses the filtered view directly, so its rows appear in data order.
		TableView<User> tableVUsers = new TableView<>(filteredData);
		TableColumn<User, String> columnUsers = new TableColumn<>("Uživatel");
		TableColumn<User, String> columnNumbers = new TableColumn<>("Číslo");

		cFilter.setItems(filterChoices);
		cFilter.getSelectionModel().selectFirst();

		columnUsers.setPrefWidth(150);
		columnNumbers.setPrefWidth(200);
		columnUsers.setCellValueFactory(new PropertyValueFactory<>("name"));
		columnNumbers.setCellValueFactory(new PropertyValueFactory<>("number"));

		columnUsers.setCellFactory(TextFieldTableCell.forTableColumn());
		columnNumbers.setCellFactory(TextFieldTableCell.forTableColumn());

		tableVUsers.getColumns().addAll(columnUsers, columnNumbers);
		tableVUsers.setMaxHeight(450);
		cFilter.setMaxWidth(100);
		AnchorPane anchor = new AnchorPane();
		AnchorPane.setTopAnchor(tableVUsers, 10.0);
		AnchorPane.setLeftAnchor(tableVUsers, 10.0);
		AnchorPane.setRightAnchor(tableVUsers, 10.0);

		AnchorPane.setTopAnchor(lblpersonAndNumber, 433.0);
		AnchorPane.setLeftAnchor(lblpersonAndNumber, 10.0);

		AnchorPane.setTopAnchor(cFilter, 430.0);
		AnchorPane.setLeftAnchor(cFilter, 50.0);

		AnchorPane.setTopAnchor(txtCFilter, 430.0);
		AnchorPane.setLeftAnchor(txtCFilter, 160.0);

		anchor.getChildren().addAll(tableVUsers, lblpersonAndNumber, cFilter, txtCFilter);
		tableVUsers.getSelectionModel().select(0);

		dialog.getDialogPane().setContent(anchor);
		Optional<ButtonType> result = dialog.showAndWait();
		if (result.get() == btConfirm) {
			if (tableVUsers.getSelectionModel().getSelectedIndex() < 0) {
				return "-";
			} else {
				return tableVUsers.getSelectionModel().getSelectedItem().getNumber();
			}
		} else if (result.get() == btCancel) {
			dialog.close();
			return "-";
		} else
			return "-";
	}

	@FXML
	private void AlertONE(ActionEvent event) {

		System.out.println("ALERT<ALERT>ALERT");
	}

	@FXML
	private void MenuLog(ActionEvent event) {
		if (!mnHistory.getStyleClass().contains("selectedMenu")) {
			mnTemplate.getStyleClass().remove("selectedMenu");
			mnHistory.getStyleClass().add("selectedMenu");
			mnInputs.getStyleClass().remove("selectedMenu");
			mnList.getStyleClass().remove("selectedMenu");
			mnOutputs.getStyleClass().remove("selectedMenu");
			mnSettings.getStyleClass().remove("selectedMenu");
		}
		templatesTab.setVisible(false);
		usersTab.setVisible(false);
		outputsTab.setVisible(false);
		inputTab.setVisible(false);
		settingsTab.setVisible(false);
		logTab.setVisible(true);

	}

	/**
	 * Adds one SMS number box for input 1 to boxInputs2 at anchors xPos and yPos, moved down by
	 * translateY of 40 times sms0BoxCount; callers raise the counter first to get a new row.
	 * Example: with the counter at 2, the box sits 80 below the anchor. A box that is not the
	 * first gets an "X" button 160 to its right on the same row. The click handler is then
	 * reinstalled on every box in boxesSMS.
	 */
	private void AddSMS0Box(double xPos, double yPos, String number, boolean first) {
		ChoiceBox<String> box = new ChoiceBox<String>();
		boxesSMS.add(box);
		box.setId("boxSMS0" + sms0BoxCount);
		AnchorPane.setLeftAnchor(box, xPos);
		AnchorPane.setTopAnchor(box, yPos);
		box.setPrefWidth(150);
		System.out.println(boxesSMS.size());
		Button b = new Button("X");
		if (!first) {
			b.getStyleClass().add("smallButton");
			// Deleting removes the box and its button and lowers the counter. Buttons and
			// ChoiceBoxes of the same column that sit lower down move up by 40. The panel shrinks
			// by 40 only while this column still has boxes and is not shorter than the column of
			// input 2.
			b.setOnAction(new EventHandler<ActionEvent>() {
				public void handle(ActionEvent e) {
					boxInputs2.getChildren().remove(b);
					boxInputs2.getChildren().remove(box);
					boxesSMS.remove(box);
					sms0BoxCount--;
					boolean up = false;
					for (Node node : boxInputs2.getChildren()) {
						if (node instanceof Button || node instanceof ChoiceBox) {
							if (node.getTranslateY() > box.getTranslateY()) {
								if (node.getLayoutX() == box.getLayoutX()
										|| node.getLayoutX() == box.getLayoutX() + 160) {
									node.setTranslateY(node.getTranslateY() - 40);
									box.setTranslateY(node.getTranslateY() - 40);
									node.setLayoutY(node.getLayoutY() - 40);
									box.setLayoutY(node.getLayoutY() - 40);
								}
							}
						}
					}
					if (sms0BoxCount >= sms1BoxCount)
						up = true;
					if (sms0BoxCount > 0) {
						if (up) {
							up = false;
							System.out.println(boxInputs2.getPrefHeight() + "<- height");
							boxInputs2.setPrefHeight(boxInputs2.getPrefHeight() - 40);
						}
					}
				}
			});
			AnchorPane.setLeftAnchor(b, xPos + 160);
			AnchorPane.setTopAnchor(b, yPos);
			b.setTranslateY(40 * sms0BoxCount);
			boxInputs2.getChildren().add(b);
		}
		box.setTranslateY(40 * sms0BoxCount);
		boxInputs2.getChildren().add(box);
		box.getItems().add(number);
		box.getSelectionModel().select(0);
		// Each handler captures its own box. A pick grows the column only when the counter matches
		// the list, the clicked box is the last one, a number was chosen and there are fewer than
		// 15 boxes. The panel grows by 40 when the column has more than one box and is longer than
		// the other column. Example: extra boxes at 40, 80 and 120 and a pick in the last one give
		// count 4 and a new box at 160.
		for (ChoiceBox<String> choiceBox : boxesSMS) {
			choiceBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					System.out.println("Create new box");
					String phone = ChoosePerson();
					if (choiceBox.getItems().size() > 0 && phone == "-")
						phone = choiceBox.getItems().get(0);
					if (phone == "-")
						phone = "";
					if (choiceBox.getItems().size() > 0)
						System.out.println("Current value: " + choiceBox.getItems().get(0));
					choiceBox.getItems().clear();
					choiceBox.getItems().add(phone);
					choiceBox.getSelectionModel().select(0);

					System.out.println(sms0BoxCount + " and " + boxesSMS.size());
					if (sms0BoxCount == boxesSMS.size() && boxesSMS.getLast() == choiceBox && phone != "") {
						if (sms0BoxCount < 15) {
							sms0BoxCount++;
							if (loadSMS0) {
								AddSMS0Box(choiceBox.getLayoutX(), choiceBox.getLayoutY() - 40, "", false);
								loadSMS0 = false;
							} else {
								AddSMS0Box(choiceBox.getLayoutX(), choiceBox.getLayoutY(), "", false);
							}
							System.out.println("CREATE");
							if (sms0BoxCount > 1) {
								if (sms0BoxCount > sms1BoxCount) {
									boxInputs2.setPrefHeight(boxInputs2.getPrefHeight() + 40);
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Mirrors AddSMS0Box for input 2, using boxesSMS1, sms1BoxCount and loadSMS1. Here translateY
	 * is set before the delete button is made, and the box is added to boxInputs2 after its item.
	 */
	private void AddSMS1Box(double xPos, double yPos, String number, boolean first) {
		ChoiceBox<String> box = new ChoiceBox<String>();
		boxesSMS1.add(box);
		box.setId("boxSMS1" + sms1BoxCount);
		AnchorPane.setLeftAnchor(box, xPos);
		AnchorPane.setTopAnchor(box, yPos);
		box.setPrefWidth(150);
		box.setTranslateY(40 * sms1BoxCount);
		System.out.println(boxesSMS1.size());

		if (!first) {
			Button b = new Button("X");
			b.getStyleClass().add("smallButton");
			b.setOnAction(new EventHandler<ActionEvent>() {
				public void handle(ActionEvent e) {
					boxInputs2.getChildren().remove(b);
					boxInputs2.getChildren().remove(box);
					boxesSMS1.remove(box);
					sms1BoxCount--;
					boolean up = false;
					for (Node node : boxInputs2.getChildren()) {
						if (node instanceof Button || node instanceof ChoiceBox) {
							if (node.getTranslateY() > box.getTranslateY()) {
								if (node.getLayoutX() == box.getLayoutX()
										|| node.getLayoutX() == box.getLayoutX() + 160) {
									node.setTranslateY(node.getTranslateY() - 40);
									box.setTranslateY(node.getTranslateY() - 40);
									node.setLayoutY(node.getLayoutY() - 40);
									box.setLayoutY(node.getLayoutY() - 40);
								}
							}
						}
					}
					if (sms0BoxCount <= sms1BoxCount) {
						up = true;
						System.out.println(true);
					}
					if (sms1BoxCount > 0) {
						if (up) {
							up = false;
							System.out.println(boxInputs2.getPrefHeight() + "<- height");
							boxInputs2.setPrefHeight(boxInputs2.getPrefHeight() - 40);
						}
					}
				}
			});
			AnchorPane.setLeftAnchor(b, xPos + 160);
			AnchorPane.setTopAnchor(b, yPos);
			b.setTranslateY(40 * sms1BoxCount);
			boxInputs2.getChildren().add(b);
		}
		box.getItems().add(number);
		box.getSelectionModel().select(0);
		boxInputs2.getChildren().add(box);
		for (ChoiceBox<String> choiceBox : boxesSMS1) {
			choiceBox.setOnMouseClicked(new EventHandler<MouseEvent>() {
				@Override
				public void handle(MouseEvent event) {
					String phone = ChoosePerson();
					if (choiceBox.getItems().size() > 0 && phone == "-")
						phone = choiceBox.getItems().get(0);
					if (phone == "-")
						phone = "";
					if (choiceBox.getItems().size() > 0)
						System.out.println("Current value: " + choiceBox.getItems().get(0));
					choiceBox.getItems().clear();
					choiceBox.getItems().add(phone);
					choiceBox.getSelectionModel().select(0);

					if (sms1BoxCount == boxesSMS1.size() && boxesSMS1.getLast() == choiceBox && phone != "") {
						if (sms1BoxCount < 15) {
							sms1BoxCount++;
							if (loadSMS1) {
								AddSMS1Box(choiceBox.getLayoutX(), choiceBox.getLayoutY() - 40, "", false);
								loadSMS1 = false;
							} else {
								AddSMS1Box(choiceBox.getLayoutX(), choiceBox.getLayoutY(), "", false);
							}
							System.out.println("CREATE");
							if (sms1BoxCount > 1) {
								if (sms1BoxCount > sms0BoxCount) {
									boxInputs2.setPrefHeight(boxInputs2.getPrefHeight() + 40);
								}
							}
						}
					}
				}
			});
		}
	}

	/**
	 * Rebuilds both SMS columns from Control's number lists. Earlier dynamic rows are removed and
	 * the fixed boxes are emptied. Each stored number becomes a box, the first without a delete
	 * button. When any number was loaded, an empty trailing box follows and loadSMS0 or loadSMS1
	 * is set for it. Example: two numbers for input 1 give boxes at translateY 0 and 40, an empty
	 * box at 80, and sms0BoxCount 3.
	 */
	public void LoadSMSNumbers() {
		boxInputs2.setPrefHeight(smsPrefHeight);
		boxesSMS.clear();
		boxesSMS1.clear();

		System.out.println(boxInputs2.getChildren().size());
		for (int i = 0; i < boxInputs2.getChildren().size(); i++)
			System.out.println(boxInputs2.getChildren().get(i).toString());

		// Matching nodes are gathered first and removed in a second loop, because removing
		// children while iterating getChildren() would throw ConcurrentModificationException. Rows
		// are recognized as Buttons or ChoiceBoxes whose layoutY is above 100.
		LinkedList<Node> nodeList = new LinkedList<Node>();
		for (Node node : boxInputs2.getChildren()) {
			if (node instanceof Button || node instanceof ChoiceBox) {
				if (node.getLayoutY() > 100) {
					System.out.println(node.toString());
					nodeList.add(node);
				}
			}
		}
		for (Node node : nodeList) {
			boxInputs2.getChildren().remove(node);
		}
		// The loaded rows take over from the fixed boxes, so a number picked there earlier is not
		// sent again beside them.
		boxSMS0.getItems().clear();
		boxSMS1.getItems().clear();

		sms0BoxCount = 0;
		System.out.println(smsBox0LayoutX + "  ;  " + smsBox0LayoutY);
		System.out.println("LOADING SMS1 NUMBERS");
		boolean firstSMS0 = true;
		boolean firstSMS1 = true;
		for (int i = 0; i < control.getSMS1Numbers().size(); i++) {
			System.out.println(control.getSMS1Numbers().get(i));
			// Stored numbers have each ':' removed and are then trimmed, so " :123" becomes "123".
			AddSMS0Box(smsBox0LayoutX, smsBox0LayoutY,
					control.getSMS1Numbers().get(i).replaceAll(":", "").trim(), firstSMS0);
			firstSMS0 = false;
			sms0BoxCount++;
			// The panel grows by 40 for each row after the first while this column is longer than
			// the input 2 column. sms1BoxCount still holds its earlier value here, until it is
			// reset below.
			if (sms0BoxCount > 1) {
				if (sms0BoxCount > sms1BoxCount) {
					boxInputs2.setPrefHeight(boxInputs2.getPrefHeight() + 40);
				}
			}
		}

		if (sms0BoxCount > 0) {
			AddSMS0Box(smsBox0LayoutX, smsBox0LayoutY, "", firstSMS0);
			loadSMS0 = true;
			firstSMS0 = false;
			sms0BoxCount++;
			if (sms0BoxCount > 1) {
				if (sms0BoxCount > sms1BoxCount) {
					boxInputs2.setPrefHeight(boxInputs2.getPrefHeight() + 40);
				}
			}
		}
		System.out.println("SMS0:" + sms0BoxCount);
		sms1BoxCount = 0;
		for (int i = 0; i < control.getSMS2Numbers().size(); i++) {
			AddSMS1Box(smsBox1LayoutX, smsBox1LayoutY,
					control.getSMS2Numbers().get(i).replaceAll(":", "").trim(), firstSMS1);
			firstSMS1 = false;
			sms1BoxCount++;
			if (sms1BoxCount > 1) {
				if (sms1BoxCount > sms0BoxCount) {
					boxInputs2.setPrefHeight(boxInputs2.getPrefHeight() + 40);
				}
			}
		}

		if (sms1BoxCount > 0) {
			AddSMS1Box(smsBox1LayoutX, smsBox1LayoutY, "", firstSMS1);
			loadSMS1 = true;
			firstSMS0 = false;
			sms1BoxCount++;
			if (sms1BoxCount > 1) {
				if (sms1BoxCount > sms0BoxCount) {
					boxInputs2.setPrefHeight(boxInputs2.getPrefHeight() + 40);
				}
			}
		}
		System.out.println("SMS1:" + sms1BoxCount);
	}

	/**
	 * Sends the settings and then the user list. The users are written only if the settings send
	 * succeeded, and either failure shows the same message.
	 */
	@FXML
	void SaveTemplateToKey(ActionEvent event) {
		Dialog waitDlg = new Dialog();
		waitDlg.setTitle("Ukládání nastavení.");
		waitDlg.setHeaderText("Ukládání nastavení do klíče");
		ButtonType buttonOk = new ButtonType("OK", ButtonData.OK_DONE);
		waitDlg.getDialogPane().getButtonTypes().addAll(buttonOk);
		if (SendConfigToKey(true))
			if (control.SaveListToKey(data))
				waitDlg.setContentText("Hotovo.");
			else
				waitDlg.setContentText(
						"Při ukládání nastala chyba. \n\n Zkontrolujte připojení klíče. Pokud je kabel připojen a načítání stále selhává, restartujte zařízení a počkejte 10-30s. Následně restartujte program nebo použijte tlačítko pro obnovení připojení.");
		else
			waitDlg.setContentText(
					"Při ukládání nastala chyba. \n\n Zkontrolujte připojení klíče. Pokud je kabel připojen a načítání stále selhává, restartujte zařízení a počkejte 10-30s. Následně restartujte program nebo použijte tlačítko pro obnovení připojení.");
		Optional<ButtonType> result = waitDlg.showAndWait();
		if (result.get() == buttonOk)
			waitDlg.close();
	}

	/**
	 * Copies every setting widget into Control. With sendToKey false it stops there and returns
	 * true, so callers can store a template from the screen. With true it also calls
	 * SendPCKeySettings with data and boxInputs2. On success it saves the same state into the
	 * template in use, and the send result is the method's result.
	 */
	boolean SendConfigToKey(boolean sendToKey) {
		control.SetGPRS(checkString(txtAPN.getText()), checkString(txtUserName.getText()),
				checkString(txtPassword.getText()));
		// Empty fields get defaults (hang-up, attack and release 0, output lengths 2) so parseInt
		// below always sees digits.
		if (txtHangUpAfter.getText().isEmpty())
			txtHangUpAfter.setText("0");
		if (txtAttackTime1.getText().isEmpty())
			txtAttackTime1.setText("0");
		if (txtAttackTime2.getText().isEmpty())
			txtAttackTime2.setText("0");
		if (txtReleaseTime1.getText().isEmpty())
			txtReleaseTime1.setText("0");
		if (txtReleaseTime2.getText().isEmpty())
			txtReleaseTime2.setText("0");
		if (txtOutOne.getText().isEmpty())
			txtOutOne.setText("2");
		if (txtOutTwo.getText().isEmpty())
			txtOutTwo.setText("2");
		// The digits-only listeners and the defaults above leave only digits here. A value beyond
		// int range, such as 3000000000, still makes parseInt throw NumberFormatException, and
		// this method does not catch it.
		control.setCallHangUpRings(Integer.parseInt(txtHangUpAfter.getText()));

		control.setIN1SMS0(checkString(txtLogOne.getText()));
		control.setIN1SMS1(checkString(txtLogTwo.getText()));

		control.setIN2SMS0(checkString(txtLogOne1.getText()));
		control.setIN2SMS1(checkString(txtLogTwo1.getText()));

		control.setOUT1Rings((int) sldrOutOne.getValue());
		control.setOUT2Rings((int) sldrOutTwo.getValue());

		control.setOUT1Length(Integer.parseInt(txtOutOne.getText()));
		control.setOUT2Length(Integer.parseInt(txtOutTwo.getText()));

		control.setFwdPhone1(checkString(txtFwd1.getText()));
		control.setFwdPhone2(checkString(txtFwd2.getText()));
		control.setFwdPhone3(checkString(txtFwd3.getText()));
		control.setFwdPhone4(checkString(txtFwd4.getText()));
		control.setFwdPhone5(checkString(txtFwd5.getText()));
		control.setPowerNotif(cbPowerNotif.isSelected());
		control.setPowerSMS(checkString(txtPowerSMS.getText()));

		control.setIN1AttackTime(Integer.parseInt(txtAttackTime1.getText()));
		control.setIN2AttackTime(Integer.parseInt(txtAttackTime2.getText()));

		control.setIN1ReleaseTime(Integer.parseInt(txtReleaseTime1.getText()));
		control.setIN2ReleaseTime(Integer.parseInt(txtReleaseTime2.getText()));

		// Item 0 of each phone box is the call target; an empty box stores an empty name.
		if (!boxPhone.getItems().isEmpty()) {
			control.setIN1CallUserName(boxPhone.getItems().get(0));
		} else {
			control.setIN1CallUserName("");
		}

		if (!boxPhone1.getItems().isEmpty()) {
			control.setIN2CallUserName(boxPhone1.getItems().get(0));
		} else {
			control.setIN2CallUserName("");
		}

		// The flip and evaluation flags are taken from the radio buttons here and override
		// whatever the click handlers stored.
		if (rbtnSetFlip0.isSelected()) {
			control.setflipOut0(true);
		} else {
			control.setflipOut0(false);
		}

		if (rbtnSetFlip1.isSelected()) {
			control.setflipOut1(true);
		} else {
			control.setflipOut1(false);
		}

		if (rbtnWhile.isSelected()) {
			control.setOUTLateEval(false);
		} else {
			control.setOUTLateEval(true);
		}

		if (sendToKey) {
			System.out.println("SAVING TO KEY");
			if (control.SendPCKeySettings(data, boxInputs2)) {
				// After a successful send, the template at selectedKeyIndex is saved as well, so
				// it holds the same state the device was sent.
				if (selectedKeyIndex != -1) {
					control.SaveBackupKey(lvTemplate.getItems().get(selectedKeyIndex), data, boxInputs2);
				}
				return true;
			} else
				return false;
		}

		return true;

	}

	public void CheckValidity() {
	}

	public Label getKeyState() {
		return keyState;
	}

	public void setKeyState(Label keyState) {
		this.keyState = keyState;
	}

	/**
	 * Sets Czech tooltips when language is CZ and sets none otherwise. btnSetGSMLoad and
	 * btnSetGSMSave are each assigned three times, and the last assignment is the one that stays.
	 */
	public void SetupTooltips(int language) {

		if (language == CZ) {
			mnTemplate.setTooltip(new Tooltip("Šablony klíčů pro ukládání a rychlé nastavování většího množství klíčů."));
			btnTemplateExport
					.setTooltip(new Tooltip("Vytvoří soubor s nastavením šablony."));
			btnTemplateImport
					.setTooltip(new Tooltip("Nahraje soubor s nastavením."));
			btnTemplateAdd.setTooltip(new Tooltip(
					"Přidá šablonu klíče s konkrétním nastavením a uživately z ostatních záložek."));
			btnExit.setTooltip(new Tooltip("Zavře program."));
			btnTemplateRemove.setTooltip(new Tooltip("Odstraní vybranou šablonu."));
			btnTemplateChoose.setTooltip(
					new Tooltip("Vybere šablonu a změní podle ní nastavení a uživatele v programu."));
			btnTemplateToKey.setTooltip(new Tooltip("Nahraje zeleně vybranou šablonu do klíče."));

			mnList.setTooltip(new Tooltip("Seznam uživatelů pro jejich správu."));
			btnUsersAdd.setTooltip(new Tooltip("Otevře obrazovku pro přidání nového uživatele."));
			btnUsersExport.setTooltip(new Tooltip("Uloží konkrétní seznam v programu do .csv souboru"));
			btnUsersImport.setTooltip(new Tooltip("Nahraje uživatele z .csv souboru do seznamu v programu"));
			btnUsersLoad.setTooltip(new Tooltip("Nahraje pouze uživatele z klíče do programu."));
			btnUsersRemove.setTooltip(new Tooltip(
					"Odstraní vybraného uživatele ze seznamu v programu.\nSeznam je stále nutné uložit do klíče aby se změna projevila i v zařízení."));
			btnUsersRemoveAll.setTooltip(new Tooltip(
					"Odstraní všechny uživatele v seznamu v programu.\nSeznam je stále nutné uložit do klíče aby se změna projevila i v zařízení."));
			btnUsersSave.setTooltip(new Tooltip("Uloží konkrétní seznam v programu do klíče."));

			btnSetGSMLoad.setTooltip(
					new Tooltip("Nahraje pouze nastavení z klíče do programu (do záložek vstupy, výstupy a nastavení)."));
			btnSetGSMSave.setTooltip(
					new Tooltip(
							"Uloží pouze nastavení z programu do do klíče (ze záložek vstupy, výstupy a nastavení)."));

			eName.setTooltip(new Tooltip(
					"Jméno uživatele. Pokud obsahuje \"MASTER\" např. \"MASTERJosef\", uživatel bude brán jako administrátor"));
			eNumber.setTooltip(new Tooltip("Telefonní číslo uživatele"));
			eOutput1.setTooltip(new Tooltip("Pokud zaškrtnuto, uživatel bude moct otevírat výstup 1 (OUT1)"));
			eOutput2.setTooltip(new Tooltip("Pokud zaškrtnuto, uživatel bude moct otevírat výstup 2 (OUT2)"));
			eValidateBox.setTooltip(new Tooltip(
					"Pokud zaškrtnuto, uživatel bude moct používat klíč do nastavené doby, po vypršení doby\nnebude možné pro uživatele klíč ovládat. Pokud nebude pole zaškrtnuté,\nuživatel může ovládat klíč po neomezenou dobu."));
			eNotifications.setTooltip(new Tooltip("Pokud zaškrtnuto, bude dostávat přeposílané SMS nebo informace o zapnutí klíče. Více v záložce \"Nastavení\"."));

			mnOutputs.setTooltip(new Tooltip("Nastavení výstupů klíče."));
			sldrOutOne.setTooltip(new Tooltip("Nastaví kolik vyzváněcích tónů je potřeba než se sepne první výstup."));
			sldrOutTwo.setTooltip(new Tooltip("Nastaví kolik vyzváněcích tónů je potřeba než se sepne druhý výstup."));

			txtOutOne.setTooltip(new Tooltip("Počet sekund na jak dlouho se klíč sepne."));
			txtOutTwo.setTooltip(new Tooltip("Počet sekund na jak dlouho se klíč sepne."));
			rbtnSetImpulse0
					.setTooltip(new Tooltip("Pokud je počet vyzváněcích tónů splněn, výstup 1 se sepne na určitou dobu\nnež se vrátí do původního stavu."));
			rbtnSetImpulse1
					.setTooltip(new Tooltip("Pokud je počet vyzváněcích tónů splněn, výstup 2 se sepne na určitou dobu\nnež se vrátí do původního stavu."));

			rbtnSetFlip0.setTooltip(new Tooltip("Pokud je počet vyzváněcích tónů splněn, výstup 1 se přepne do opačného stavu"));
			rbtnSetFlip1.setTooltip(new Tooltip("Pokud je počet vyzváněcích tónů splněn, výstup 2 se přepne do opačného stavu"));

			rbtnWhile.setTooltip(new Tooltip("Výstup se sepne hned jak je splněn potřebný počet vyzváněcích tónů při prozvánění"));

			rbtnReverse.setTooltip(new Tooltip("Klíč vyhodnotí počet vyzváněcích tónů po zavěšení hovoru a následně sepne odpovídající výstup"));

			txtHangUpAfter.setTooltip(new Tooltip("Klíč zavěsí hovor jakmile je dosažené určité číslo vyzváněcích tónů."));

			btnOutGSMLoad.setTooltip(new Tooltip("Nahraje pouze nastavení z klíče do programu (do záložek vstupy, výstupy a nastavení)."));
			btnOutGSMSave.setTooltip(new Tooltip("Uloží pouze nastavení z programu do do klíče (ze záložek vstupy, výstupy a nastavení)."));

			mnInputs.setTooltip(new Tooltip("Nastavení vstupů klíče."));
			rbtnActionCall.setTooltip(new Tooltip("Klíč zavolá na vybrané číslo při splnění podmínky na vstupu 1."));
			rbtnActionCall1.setTooltip(new Tooltip("Klíč zavolá na vybrané číslo při splnění podmínky na vstupu 2."));
			rbtnActionSendSMS
					.setTooltip(new Tooltip("Klíč pošle SMS na vybraná čísla při splnění podmínky na vstupu 1. (Max. 15 čísel)"));
			rbtnActionSendSMS1
					.setTooltip(new Tooltip("Klíč pošle SMS na vybraná čísla při splnění podmínky na vstupu 2. (Max. 15 čísel)"));
			rbtnRunOff.setTooltip(new Tooltip("Vypne funkci vstupu 1."));
			rbtnRunOff1.setTooltip(new Tooltip("Vypne funkci vstupu 2."));
			rbtnRunSet.setTooltip(new Tooltip("Nastaví podmínku na přivedení napětí na vstup 1."));
			rbtnRunSet1.setTooltip(new Tooltip("Nastaví podmínku na přivedení napětí na vstup 2."));

			rbtnRunNotSet.setTooltip(new Tooltip("Nastaví podmínku na vypnutí napájení na vstup 1"));
			rbtnRunNotSet1.setTooltip(new Tooltip("Nastaví podmínku na vypnutí napájení na vstup 2"));

			rbtnRunChange.setTooltip(new Tooltip("Nastaví podmínku na přivedení nebo vypnutí napájení na vstup 1"));
			rbtnRunChange1.setTooltip(new Tooltip("Nastaví podmínku na přivedení nebo vypnutí napájení na vstup 2"));

			txtLogTwo.setTooltip(new Tooltip("Text, který se pošle při přivedení napájení na vstup 1"));
			txtLogTwo1.setTooltip(new Tooltip("Text, který se pošle při přivedení napájení na vstup 2"));

			txtLogOne.setTooltip(new Tooltip("Text, který se pošle při vypnutí napájení na vstup 1"));
			txtLogOne1.setTooltip(new Tooltip("Text, který se pošle při vypnutí napájení na vstup 2"));
			btnSetGSMLoad.setTooltip(
					new Tooltip("Nahraje nastavení z klíče do programu (do záložek vstupy, výstupy a nastavení)."));
			btnSetGSMSave.setTooltip(
					new Tooltip("Uloží nastavení z programu do do klíče (ze záložek vstupy, výstupy a nastavení)."));

			btnInGSMLoad.setTooltip(
					new Tooltip("Nahraje pouze nastavení z klíče do programu (do záložek vstupy, výstupy a nastavení)."));
			btnInGSMSAve.setTooltip(
					new Tooltip("Uloží pouze nastavení z programu do do klíče (ze záložek vstupy, výstupy a nastavení)."));

			mnSettings.setTooltip(new Tooltip("Nastavení notifikací klíče, APN a restart do továrního nastavení"));
			txtAPN.setTooltip(new Tooltip("Adresa APN od operátora pro přístup na iternet."));
			txtUserName.setTooltip(
					new Tooltip("Uživatelské jméno od operátora pro přístup na iternet.\nVe většině případů není nutné vyplňovat."));
			txtPassword.setTooltip(
					new Tooltip("Heslo od operátora pro přístup na iternet.\nVe většině případů není nutné vyplňovat."));

			txtFwd1.setTooltip(
					new Tooltip("Číslo, ze kterého se budou přeposílat SMS uživatelům, \nkteří mají aktivované notifikace v seznamu."));
			txtFwd2.setTooltip(
					new Tooltip("Číslo, ze kterého se budou přeposílat SMS uživatelům, \nkteří mají aktivované notifikace v seznamu."));
			txtFwd3.setTooltip(
					new Tooltip("Číslo, ze kterého se budou přeposílat SMS uživatelům, \nkteří mají aktivované notifikace v seznamu."));
			txtFwd4.setTooltip(
					new Tooltip("Číslo, ze kterého se budou přeposílat SMS uživatelům, \nkteří mají aktivované notifikace v seznamu."));
			txtFwd5.setTooltip(
					new Tooltip("Číslo, ze kterého se budou přeposílat SMS uživatelům, \nkteří mají aktivované notifikace v seznamu."));
			cbPowerNotif.setTooltip(
					new Tooltip("Při zapnutí zařízení pošle SMS uživatelům, \nkteří mají aktivované notifikace v seznamu."));
			txtPowerSMS.setTooltip(new Tooltip(
					"SMS, která se při zapnutí pošle uživatelům, \nkteří mají aktivované notifikace v seznamu."));

			btnFactoryReset
					.setTooltip(new Tooltip("Restartuje veškerá nastavení do továrního stavu. Uživatelé zůstanou uloženi v klíči."));
			btnFactoryAndUserReset
					.setTooltip(new Tooltip("Restartuje veškerá nastavení do továrního stavu a vymaže z klíče všechny uživatele."));
			btnSetGSMLoad.setTooltip(
					new Tooltip("Nahraje pouze nastavení z klíče do programu (do záložek vstupy, výstupy a nastavení)."));
			btnSetGSMSave.setTooltip(
					new Tooltip("Uloží pouze nastavení z programu do do klíče (ze záložek vstupy, výstupy a nastavení)."));

			mnHistory.setTooltip(new Tooltip("Správa záznamu událostí"));
			btnDeleteFile.setTooltip(
					new Tooltip("Vymaže vybraný soubor z klíče (soubory se také mažou\n automaticky pokud jsou starší než týden)"));
			btnPathData.setTooltip(new Tooltip("Nahraje soubory záznamů událostí nacházejících se v klíči."));
			btnLoad.setTooltip(new Tooltip(
					"Nahraje záznamy ze souboru a zároveň nabídne jejich uložení v .csv souboru do počítače."));

			paneRefresh.setTooltip(
					new Tooltip("Pokusí se znovu vyhledat připojený klíč. \nPo opětovném připojení je dobré počkat alespoň 10s pro správnou funkci klíče."));
			paneSave.setTooltip(
					new Tooltip("Uloží nastavení a uživatele do vybrané šablony. Uložení probíhá i pokaždé,\nkdyž je cokoliv uloženo do klíče"));
		}
	}

	/**
	 * Asks Control to fetch the selected log file into txtFieldLog. Any exception is printed and
	 * the method returns normally.
	 */
	public void LoadLogFunction() {
		try {
			control.AskForLog(txtFieldLog, lvLog.getSelectionModel().getSelectedItem());
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(control.toString());
	}

	/**
	 * Loads a template. data is emptied and LoadBackupSettings fills it from the named template;
	 * LoadSettings then shows whatever settings Control holds. count becomes size - 1, so
	 * numbering continues after the loaded users: 4 users give count 3 and the next AddUser ID 5.
	 * The label shows the list's selected item, and clearing saveTemplateBool enables the template
	 * save button on the next tick.
	 */
	public void SelectTemplateFunction(int selectedKey) {
		DeleteAllUsersFunction();
		control.LoadBackupSettings(lvTemplate.getItems().get(selectedKey), data);
		count = data.size() - 1;
		LoadSettings();
		templateState.setText("Vybraná šablona: " + lvTemplate.getSelectionModel().getSelectedItem());
		saveTemplateBool = false;
		lvTemplate.refresh();
	}
}
