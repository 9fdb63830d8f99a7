/*
 * Keeps the desktop side of a serial link to a device: it finds the port through PortCheck, holds
 * the device settings in fields, and converts user tables between the UI's User rows, the device's
 * text commands, a CSV file and per-device backup files. Requests such as CallLoad, CallPathLoad
 * and CallForSettings write a "PC ..." command and then poll the volatile loadDoneLoading flag,
 * which LoadUsers, ChangeSettings or FillLogList set on another thread when the reply is
 * processed. ChangeSettings applies a positional settings array, also built by LoadBackupSettings
 * from a backup file, and hands its user field to LoadUsers. Outgoing data leaves through
 * SendPCKeySettings and SaveListToKey, and SaveBackupKey writes the same values as "[name]=value;"
 * lines that are read back by position. Validity dates travel as epoch milliseconds shifted by the
 * local zone offset on the device and backup path, and unshifted in the CSV path.
 */
package application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;

import javax.swing.table.DefaultTableModel;

import jssc.SerialPort;
import jssc.SerialPortException;

import ports.PortCheck;

public class Control {
	/**
	 * Set by FindPort from the constructor and used by every send method without a null check, so
	 * all of them rely on construction having finished.
	 */
	SerialPort serialPort;
	PortCheck pCheck;
	FileManager fm = new FileManager();
	
	/**
	 * Shared by SaveUsers, SaveListToKey and collectUsersFromList; each clears it with
	 * setLength(0) before writing, so two of these calls must not run at the same time.
	 */
	StringBuilder build = new StringBuilder();
	
	/**
	 * Most recent user table, one row per user with five columns: name, phone, validity text,
	 * outputs label, notifications label; replaced wholesale by LoadUsers and LoadUsersCSV.
	 */
	String[][] users;
	/**
	 * Log file names handed over by FillLogList; starts as an empty array rather than null.
	 */
	String[] paths = new String[0];
	
	/**
	 * Handshake between a thread that sends a request and then sleeps in a polling loop, and the
	 * code that processes the reply; volatile so the sleeping thread sees the write made on the
	 * other thread.
	 */
	volatile Boolean loadDoneLoading = false;

	/**
	 * GPRS credentials set by SetGPRS or ChangeSettings and written out again by SendPCKeySettings
	 * and SaveBackupKey; SetGPRS sends only apn to the modem.
	 */
	String apn;
	String username;
	String password;
	
	public String getIN1CallUserName() {
		return IN1CallUserName;
	}

	public void setIN1CallUserName(String iN1CallUserName) {
		IN1CallUserName = iN1CallUserName;
	}

	public String getIN2CallUserName() {
		return IN2CallUserName;
	}

	public void setIN2CallUserName(String iN2CallUserName) {
		IN2CallUserName = iN2CallUserName;
	}

	public String getPowerSMS() {
		return powerSMS;
	}

	public void setPowerSMS(String powerSMS) {
		System.out.println(powerSMS);
		this.powerSMS = powerSMS;
		System.out.println(powerSMS);
	}

	public boolean isPowerNotif() {
		return powerNotif;
	}

	public void setPowerNotif(boolean powerNotif) {
		this.powerNotif = powerNotif;
	}

	/**
	 * Device settings held between loading and sending: ChangeSettings fills them from a
	 * positional array, and SendPCKeySettings and SaveBackupKey write them out again, each in its
	 * own fixed order.
	 */
	private int IN2Action;
	private int IN2TriggerRun;
	private int IN1TriggerRun;
	private int IN1TriggerStart;
	private int IN1AttackTime;
	private int IN2AttackTime;
	private int IN2TriggerStart;

	private int IN1ReleaseTime;
	private int IN2ReleaseTime;
	private int IN1Action;
	private String IN1CallUserName = " ";
	private String IN1SMS1 = " ";
	private String IN1SMS0 = " ";
	private String IN2SMS0 = " ";
	private String IN2CallUserName = " ";
	private String IN2SMS1 = " ";
	private boolean flipOut0 = true;
	private boolean flipOut1 = true;
	private boolean powerNotif = false;
	
	public int getIN2TriggerRun() {
		return IN2TriggerRun;
	}

	private int OUT1Rings;
	private int OUT1Length;
	private int OUT2Rings;
	private int OUT2Length;
	private boolean OUTLateEval;
	private int CallHangUpRings;
	private int CallAnswerRings;
	private int SendRetry;
	private boolean ReadSMS = true;
	private String FwdPhone1 = " ";
	private String FwdPhone2 = " ";
	private String FwdPhone3 = " ";
	private String FwdPhone4 = " ";
	private String FwdPhone5 = " ";
	private String powerSMS = "Power ONLINE";
	
	/**
	 * Filled by getNumbersFrom during ChangeSettings; outgoing settings take their SMS numbers
	 * from the pane's choice boxes instead, through CollectActivationSMSNumbers.
	 */
	private LinkedList<String> SMS1Numbers = new LinkedList<>();
	private LinkedList<String> SMS2Numbers = new LinkedList<>();
	private Main main;
	boolean afterStart = false;
	/**
	 * 7 × 24 × 3600 × 1000 = 604800000 milliseconds.
	 */
	private final long WEEK = 604800000;
	/**
	 * Sent and backed up as is until ChangeSettings replaces it with param[36].
	 */
	private long deleteTime = WEEK;

	public String getApn() {
		return apn;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * PortCheck receives this Control before the port search; main is assigned only after FindPort
	 * returns, so getMain and CheckFailed see a null main if reached during the search.
	 */
	public Control(Main main){
		
		pCheck = new PortCheck(this);
		FindPort();
		
		this.main = main;
	}
	public SerialPort getSerialPort() {
		return serialPort;
	}
	public void CheckFailed() {
		System.out.println("DEVICE DISCONNECTED");
		AlertBox.display(main);
		
	}

	public Main getMain() {
		return main;
	}

	public void setMain(Main main) {
		this.main = main;
	}
	
	/**
	 * Returns the result of writeBytes, and false when any exception is thrown, including a null
	 * port.
	 */
	public boolean ResetKeyDefaults(){
		try {
			if(serialPort.writeBytes("PC DefaultReset\r".getBytes()))
				return true;
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Sends AT+CGACT to activate context 1 only when the stored APN is longer than one character;
	 * a null apn throws NullPointerException, which is not caught here.
	 */
	public void ConnectGPRS(){
		try {
			if(apn.length() > 1){
					serialPort.writeBytes("AT+CGACT=1,1\r".getBytes());
			}
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
	}

	public void SetGPRS(String apn, String username, String password){
		this.apn = apn;
		this.username = username;
		this.password = password;
		
		try {
			if(serialPort.isOpened())
			{
	
				System.out.println("APN Set");
				// at+cgdcont defines context 1 as IP with the given APN before ConnectGPRS
				// activates it, so the two writes must stay in this order; an APN of zero or one
				// character sends nothing.
				if(apn.length() > 1){
					serialPort.writeString("at+cgdcont=1,\"IP\",\""+apn+"\"\r");
					ConnectGPRS();
				}
				
			}else{
				// After a successful open the recursive call takes the opened branch; if openPort
				// throws, the exception is caught below and no second attempt is made.
				serialPort.openPort();
				SetGPRS(apn, username, password);
			}
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Asks PortCheck for a port, retries once if the name is null or one of the placeholder names,
	 * and then starts listening on whichever port it ended with.
	 */
	public void FindPort(){
		int tries = 0;
		
		serialPort = pCheck.check();
		while(tries<1){
			if(
					serialPort.getPortName() != null
					&& serialPort.getPortName() != "Device Not Found!" 
					&& serialPort.getPortName() != "null"){
				tries = 1;
				}else{
					serialPort = pCheck.check();
					tries++;
				}
		}
			
		// Runs even when neither check found a device, so listening starts on the placeholder port
		// as well.
		pCheck.StartListeningTo(serialPort);
		
		System.out.println("THE PORT IS: "+serialPort.getPortName());
	}
	
	public Label getState() {
		return state;
	}
	public void setState(Label state) {
		this.state = state;
	}

	Label state;
	
	/**
	 * Same name test FindPort uses; true means a real port name was found, not that the port is
	 * open.
	 */
	public boolean CheckKeyState(){
		if(	serialPort.getPortName() != null
			&& serialPort.getPortName() != "Device Not Found!" 
			&& serialPort.getPortName() != "null")
			return true;
		return false;
	}
	
	/**
	 * Writes the table to CSV as id;name;number;validMillis;outputs;notifications lines. No zone
	 * offset is added here, and LoadUsersCSV formats the millis without subtracting one, so the
	 * CSV round trip keeps the same local time.
	 */
	public void SaveUsers(ObservableList<User> data) {
		build.setLength(0);
		for(int i = 0; i<data.size(); i++){
			String validMilisecondsString = "---";
			long validMillis = 0;
			
			// Validity text of four characters or fewer, such as "---", is saved as "---"; a parse
			// failure also leaves "---".
			if(data.get(i).getValid().length() > 4){
				
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
					Date date;

						date = sdf.parse(data.get(i).getValid());
					 validMillis = date.getTime();
					validMilisecondsString = ""+validMillis;
				} catch (ParseException e) {
					e.printStackTrace();
				}

				}
			
			// UI labels become the two-flag codes, e.g. "OUT1" → "1,0"; any other text is written
			// unchanged.
			String outputs = data.get(i).getOutputs();
			if(data.get(i).getOutputs().contentEquals("OUT1,OUT2"))
				outputs = "1,1";
			else if(data.get(i).getOutputs().contentEquals("OUT1"))
				outputs = "1,0";
			else if(data.get(i).getOutputs().contentEquals("OUT2"))
				outputs = "0,1";
			else if(data.get(i).getOutputs().contains("0,0") || data.get(i).getOutputs().contains("Zakázáno"))
				outputs = "0,0";
			
			String notificationsString = data.get(i).getNotifications();
			
			// Anything other than "Povoleno" or "true" is stored as "false".
			if(data.get(i).getNotifications().contentEquals("Povoleno") || data.get(i).getNotifications().contentEquals("true"))
				notificationsString = "true";
			else
				notificationsString = "false";
			
			build.append(""+data.get(i).getId()+";");
			build.append(""+data.get(i).getName()+";");
			build.append(""+data.get(i).getNumber()+";");
			build.append(""+validMilisecondsString+";");
			build.append(""+outputs+";");
			build.append(""+notificationsString+"\n");
		}
		fm.SaveCSV(build.toString());
		System.out.println(build.toString());
		System.out.println("Users Exported.");
		
	}
	
	/**
	 * Blocks the calling thread until loadDoneLoading turns true; if called on the thread that
	 * processes the reply, only the timeout can end the wait.
	 */
	public boolean CallLoad(){
		loadDoneLoading = false;
		try {
			serialPort.writeString("PC PCList\r");
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		int loadingCheck = 0;
		// Polls every 100 ms; loadingCheck is tested before it is incremented, so the timeout
		// fires on the 22nd check, about 2.2 seconds in, and returns false.
		while(!loadDoneLoading){
			try {
				Thread.sleep(100);
				if(loadingCheck++ > 20){
					loadDoneLoading = true;
					System.out.println("LOADING ERROR");
					return false;
				}
					
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	/**
	 * Waits like CallLoad; the file names arrive through FillLogList into paths, while the
	 * returned value is whatever users holds at that moment.
	 */
	public String[][] CallPathLoad(){
		loadDoneLoading = false;
		try {
			serialPort.writeString("PC EventLogFiles\r");
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		int loadingCheck = 0;
		while(!loadDoneLoading){
			try {
				Thread.sleep(100);
				if(loadingCheck++ > 20){
					loadDoneLoading = true;
					System.out.println("LOADING ERROR");
				}
					
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return GetUsers();
	}
	
	private String[][] GetUsers(){
		return users;
	}
	
	/**
	 * Parses id;name;phone;validMillis;outputs;notifications text, one user per line, into users,
	 * turning codes into display labels. Every field up to outputs must be followed by ';' and
	 * notifications by '\n', otherwise substring throws.
	 */
	public String[][] LoadUsers(String userData){
		System.out.println(userData);
		loadDoneLoading = false;
		String extractedText;
		// The added '\n' ends the last row; the row count is the number of '\n' characters, so
		// input already ending in '\n' yields one extra row that stays all "---".
		String remainingString = userData + "\n";
		String counterText = remainingString;
		
		int count = 0;
		
		while(counterText.indexOf('\n') > -1){
			counterText = counterText.substring(counterText.indexOf('\n') + 1);
			count++;
		}
		
		System.out.println("objects: "+count);
		String name;
		String phone;
		String validThru;
		String outputs;
		String notifications;
		
		int index = 0;
		
		users = new String[count][5];
			
		System.out.println("COUNT: "+count);
		// Rows the parse loop does not reach keep "---" in every column, which LoadBackupSettings
		// uses to drop them.
		for(String[] row:users){
			Arrays.fill(row, "---");
		}
		
		for(int i = 0; i < users.length; i++){
			for(int j = 0; j < users[i].length;j++){
				System.out.println(users[i][j]);
			}
		}
		// Stops once no ';' remains, so the trailing empty line adds no row.
		while(remainingString.indexOf('\n') > -1 && remainingString.indexOf(';') > -1){
			
			// Drops everything up to the first ';', which is the id column.
			remainingString = remainingString.substring(remainingString.indexOf(";")+1);
			extractedText = remainingString.substring(0, remainingString.indexOf(";"));	
			name = extractedText;
			
			remainingString = remainingString.substring(remainingString.indexOf(";")+1);
			extractedText = remainingString.substring(0, remainingString.indexOf(";"));		
			phone = extractedText;
			
			remainingString = remainingString.substring(remainingString.indexOf(";")+1);
			extractedText = remainingString.substring(0, remainingString.indexOf(";"));
			validThru = extractedText;
			
			remainingString = remainingString.substring(remainingString.indexOf(";")+1);
			extractedText = remainingString.substring(0, remainingString.indexOf(";"));
			
			outputs = extractedText;
			
			remainingString = remainingString.substring(remainingString.indexOf(";")+1);
			// Notifications run to the end of the line and, unlike the other fields, are neither
			// stripped nor defaulted.
			extractedText = remainingString.substring(0, remainingString.indexOf("\n"));
			
			notifications = extractedText;
			
			// All whitespace inside a field is removed, not only at the ends: "A B" becomes "AB".
			if(name.isEmpty()){
				name = "---";
			}else
				name = name.replaceAll("\\s", "");
			
			if(phone.isEmpty()){
				phone = "---";
			}else
				phone = phone.replaceAll("\\s", "");
			
			if(validThru.isEmpty()){
				validThru = "---";
			}else
				validThru = validThru.replaceAll("\\s", "");
			if(outputs.isEmpty()){
				outputs = "---";
			}else
				outputs = outputs.replaceAll("\\s", "");
			

			
			// Only values longer than four characters count as millis, so "---" and a saved "0"
			// stay as they are. The local offset added by SaveListToKey and collectUsersFromList
			// is subtracted: in a zone one hour ahead, t + 3600000 loads as t and formats to the
			// same local text that was entered.
			if(validThru.length() > 4){
				long time = Long.parseLong(validThru);
				time -= Calendar.getInstance().getTimeZone().getOffset(time);
				DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
				Date date = new Date(time);
				validThru = formatter.format(date);
			}
			if(outputs.contentEquals("1,1")){
				outputs = "OUT1,OUT2";
			}
			else if(outputs.contentEquals("1,0")){
				outputs = "OUT1";
			}
			else if(outputs.contentEquals("0,1")){
				outputs = "OUT2";
			}
			
			// In the language returned by Main.getCz, "0,0" and the notification flag get the
			// labels "Zakázáno"/"Povoleno"; otherwise they stay "0,0" and the raw notification
			// text.
			if(main.getLanguage() == Main.getCz()){
				if(outputs.contentEquals("0,0")){
					outputs = "Zakázáno";
				}
				if(notifications.contains("true")){
					notifications = "Povoleno";
				}else
					notifications = "Zakázáno";
			}
				users[index][0] = name;
				users[index][1] = phone;
				users[index][2] = validThru;
				users[index][3] = outputs;
				users[index++][4] = notifications;
				System.out.println(users[index-1][0] + ":" +users[index-1][1] + ":" + users[index-1][2]+ ":" + users[index-1][3]+ ":" + users[index-1][4]);
			
		
			
		}
		// Releases a caller waiting in CallLoad or CallForSettings.
		loadDoneLoading = true;
		System.out.println("YEP:"+loadDoneLoading);
		return users;
	}
	
	/**
	 * Removes every row from the Swing table model.
	 */
	public void Clear(DefaultTableModel model){

		model.setRowCount(0);
		
	}
	
	public String OpenLoadBackupFile(){
		return(fm.LoadBackup());
	}

	public void SaveBackupString(String name){
		fm.SaveBackup(name);
	}
	
	/**
	 * Reads the CSV written by SaveUsers into the same five columns as LoadUsers, without
	 * whitespace stripping or zone offset.
	 */
	public String[][] LoadUsersCSV(){
		String[] counterText;
		String[] extractedText;
		String remainingString = fm.LoadCSV();
		counterText = remainingString.split("\n");
		
		users = new String[counterText.length][5];
		for(int i = 0; i < counterText.length;i++){
			System.out.println(counterText[i]);
			// Each line needs six ';' fields, otherwise extractedText[5] throws; split drops
			// trailing empty fields, so an empty last column throws as well. Column 0 is the id
			// and is dropped.
			extractedText = counterText[i].split(";");
			
			// Any value without "---" must be a plain long, or parseLong throws.
			if(!extractedText[3].contains("---")){
				long time = Long.parseLong(extractedText[3]);
				DateFormat formatter = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
				Date date = new Date(time);
				extractedText[3] = formatter.format(date);
				
			}
			// The codes become the table's labels, as LoadUsers makes them.
			if(extractedText[4].contentEquals("1,1"))
				extractedText[4] = "OUT1,OUT2";
			else if(extractedText[4].contentEquals("1,0"))
				extractedText[4] = "OUT1";
			else if(extractedText[4].contentEquals("0,1"))
				extractedText[4] = "OUT2";
			if(main.getLanguage() == Main.getCz()){
				if(extractedText[4].contentEquals("0,0"))
					extractedText[4] = "Zakázáno";
				extractedText[5] = extractedText[5].contains("true") ? "Povoleno" : "Zakázáno";
			}
			users[i][0] = extractedText[1];
			users[i][1] = extractedText[2];
			users[i][2] = extractedText[3];
			users[i][3] = extractedText[4];
			users[i][4] = extractedText[5];
		}
		
		return users;
	}
	
	/**
	 * Sends the whole list as one logical message: "PCUsers:", then
	 * id;name;number;validMillis;outputs;notifications rows, then "-listEnd-\r". Returns true if
	 * any single write returned true.
	 */
	public boolean SaveListToKey(ObservableList<User> data){
		boolean done = false;
		build.setLength(0);
		build.append("PCUsers:");
		for(int i = 0; i<data.size(); i++){
			String validMilisecondsString = "---";
			long validMillis = 0;
			if(data.get(i).getValid().length() > 3){
				
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
					Date date;

						date = sdf.parse(data.get(i).getValid());
					 validMillis = date.getTime();
					 // With the offset added, the number sent is the local wall-clock time read as
					 // if it were UTC; LoadUsers subtracts it again.
					 validMillis += Calendar.getInstance().getTimeZone().getOffset(validMillis);
					validMilisecondsString = ""+validMillis;
					
				} catch (ParseException e) {

					e.printStackTrace();
				}
			}
		
			
			String outputs = data.get(i).getOutputs();
			if(data.get(i).getOutputs().contentEquals("OUT1,OUT2"))
				outputs = "1,1";
			else if(data.get(i).getOutputs().contentEquals("OUT1"))
				outputs = "1,0";
			else if(data.get(i).getOutputs().contentEquals("OUT2"))
				outputs = "0,1";
			else if(data.get(i).getOutputs().contains("0,0") || data.get(i).getOutputs().contains("Zakázáno"))
				outputs = "0,0";
			
			String notificationsString = data.get(i).getNotifications();
			
			if(data.get(i).getNotifications().contentEquals("Povoleno") || data.get(i).getNotifications().contentEquals("true"))
				notificationsString = "true";
			else
				notificationsString = "false";
			
			build.append(""+data.get(i).getId()+";");
			build.append(""+data.get(i).getName()+";");
			build.append(""+data.get(i).getNumber()+";");
			build.append(""+validMilisecondsString+";");
			build.append(""+outputs+";");
			build.append(""+notificationsString+"\n");
		}
		
		try {
			// This '\r' is part of the message body and counts toward the 900-character chunks;
			// the final write adds "-listEnd-\r" after it.
			build.append("\r");
			System.out.println("FIRST LENGTH:"+build.length());
			// send the list in chunks of at most 900 characters
			while(build.length() > 900){
			System.out.println("MIDDLE LENGTH:"+build.length());
			System.out.println("huh");
			
			// Each chunk is the first 900 characters plus its own '\r', so a chunk may end
			// mid-row; a 2000-character body goes out as 900, 900 and 200 characters, the last
			// followed by the end marker.
			String chunk = build.substring(0, 900)+"\r";
			
			build.delete(0, 900);
				
			if(serialPort.writeString(chunk))
				done = true;
			
			System.out.println(chunk);
		}
		
			System.out.println("LAST LENGTH:"+build.length());	
		if(serialPort.writeString(build.toString()+"-listEnd-\r"))
			done = true;
		System.out.println(build.toString()+"-listEnd-\r");
		
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		
		return done;
		
		
	}
	public String getIN2SMS0() {
		return IN2SMS0;
	}



	public void setIN2SMS0(String iN2SMS0) {
		IN2SMS0 = iN2SMS0;
	}



	public String getIN2SMS1() {
		return IN2SMS1;
	}



	public void setIN2SMS1(String iN2SMS1) {
		IN2SMS1 = iN2SMS1;
	}

	public int getIN1TriggerRun() {
		return IN1TriggerRun;
	}



	public void setIN1TriggerRun(int iN1TriggerRun) {
		IN1TriggerRun = iN1TriggerRun;
	}



	public void setIN2TriggerRun(int iN2TriggerRun) {
		IN2TriggerRun = iN2TriggerRun;
	}



	public int getIN1TriggerStart() {
		return IN1TriggerStart;
	}



	public void setIN1TriggerStart(int iN1TriggerStart) {
		IN1TriggerStart = iN1TriggerStart;
	}



	public int getIN1AttackTime() {
		return IN1AttackTime;
	}



	public void setIN1AttackTime(int iN1AttackTime) {
		IN1AttackTime = iN1AttackTime;
	}



	public int getIN1ReleaseTime() {
		return IN1ReleaseTime;
	}



	public void setIN1ReleaseTime(int iN1ReleaseTime) {
		IN1ReleaseTime = iN1ReleaseTime;
	}



	public int getIN1Action() {
		return IN1Action;
	}



	public void setIN1Action(int iN1Action) {
		IN1Action = iN1Action;
	}



	public int getIN2Action() {
		return IN2Action;
	}



	public void setIN2Action(int iN2Action) {
		IN2Action = iN2Action;
	}



	public String getIN1SMS1() {
		return IN1SMS1;
	}



	public void setIN1SMS1(String iN1SMS1) {
		IN1SMS1 = iN1SMS1;
	}



	public String getIN1SMS0() {
		return IN1SMS0;
	}



	public void setIN1SMS0(String iN1SMS0) {
		IN1SMS0 = iN1SMS0;
	}



	public int getOUT1Rings() {
		return OUT1Rings;
	}



	public void setOUT1Rings(int oUT1Rings) {
		OUT1Rings = oUT1Rings;
	}



	public int getOUT1Length() {
		return OUT1Length;
	}



	public void setOUT1Length(int oUT1Length) {
		OUT1Length = oUT1Length;
	}



	public int getOUT2Rings() {
		return OUT2Rings;
	}



	public void setOUT2Rings(int oUT2Rings) {
		OUT2Rings = oUT2Rings;
	}



	public int getOUT2Length() {
		return OUT2Length;
	}



	public void setOUT2Length(int oUT2Length) {
		OUT2Length = oUT2Length;
	}



	public boolean getOUTLateEval() {
		return OUTLateEval;
	}



	public void setOUTLateEval(boolean oUTLateEval) {
		OUTLateEval = oUTLateEval;
	}



	public int getCallHangUpRings() {
		return CallHangUpRings;
	}



	public void setCallHangUpRings(int callHangUpRings) {
		CallHangUpRings = callHangUpRings;
	}



	public int getCallAnswerRings() {
		return CallAnswerRings;
	}



	public void setCallAnswerRings(int callAnswerRings) {
		CallAnswerRings = callAnswerRings;
	}



	public int getSendRetry() {
		return SendRetry;
	}



	public void setSendRetry(int sendRetry) {
		SendRetry = sendRetry;
	}



	public boolean getReadSMS() {
		return ReadSMS;
	}



	public void setReadSMS(boolean readSMS) {
		ReadSMS = readSMS;
	}



	public String getFwdPhone1() {
		return FwdPhone1;
	}



	public void setFwdPhone1(String fwdPhone1) {
		FwdPhone1 = fwdPhone1;
	}



	public String getFwdPhone2() {
		return FwdPhone2;
	}



	public void setFwdPhone2(String fwdPhone2) {
		FwdPhone2 = fwdPhone2;
	}



	public String getFwdPhone3() {
		return FwdPhone3;
	}



	public void setFwdPhone3(String fwdPhone3) {
		FwdPhone3 = fwdPhone3;
	}



	public String getFwdPhone4() {
		return FwdPhone4;
	}



	public void setFwdPhone4(String fwdPhone4) {
		FwdPhone4 = fwdPhone4;
	}



	public String getFwdPhone5() {
		return FwdPhone5;
	}



	public void setFwdPhone5(String fwdPhone5) {
		FwdPhone5 = fwdPhone5;
	}



	/**
	 * Applies a settings array by position: indices 0–39 each map to one field, numbers via
	 * parseInt/parseLong and flags via parseBoolean, which yields false for anything but "true". A
	 * bad or null number throws after earlier fields were already changed. Index 23 holds the user
	 * list, parsed into the return value.
	 */
	public String[][] ChangeSettings(String[] param){
		IN1TriggerRun = Integer.parseInt(param[0]);
		IN1TriggerStart =Integer.parseInt(param[1]);
		IN1AttackTime =Integer.parseInt(param[2]);
		IN1ReleaseTime =Integer.parseInt(param[3]);
		IN1Action =Integer.parseInt(param[4]);
		IN1CallUserName = param[5];
		IN1SMS1 = param[6];
		IN1SMS0 = param[7];
		OUT1Rings =Integer.parseInt(param[8]);
		OUT1Length =Integer.parseInt(param[9]);
		OUTLateEval = Boolean.parseBoolean(param[10]);
		CallHangUpRings =Integer.parseInt(param[11]);
		CallAnswerRings =Integer.parseInt(param[12]);
		SendRetry =Integer.parseInt(param[13]);
		ReadSMS = Boolean.parseBoolean(param[14]);
		FwdPhone1 = param[15];
		FwdPhone2 = param[16];
		FwdPhone3 = param[17];
		FwdPhone4 = param[18];
		IN2CallUserName = param[19];
		apn = param[20];
		username = param[21];
		password = param[22];
		
		System.out.println(param[23]);
		// Turns the packed user list into the line and ';' format LoadUsers expects:
		// "1:A:5:0:1,0:true" becomes "1;A;5;0;1,0;true".
		param[23] = param[23].replaceAll("-", "\n");
		param[23] = param[23].replaceAll(":", ";");
		flipOut0 = Boolean.parseBoolean(param[24]);
		flipOut1 = Boolean.parseBoolean(param[25]);
		// Number lists arrive joined by ':' and are split on ',' after this replacement; "A:B"
		// fills the list as [B, A] because getNumbersFrom pushes to the front.
		param[26] = param[26].replaceAll(":", ",");
		param[27] = param[27].replaceAll(":", ",");
		getNumbersFrom(SMS1Numbers, param[26]);
		getNumbersFrom(SMS2Numbers, param[27]);
		IN2TriggerRun = Integer.parseInt(param[28]);
		OUT2Rings = Integer.parseInt(param[29]);
		OUT2Length = Integer.parseInt(param[30]);
		IN2SMS0 = param[31];
		IN2SMS1 = param[32];
		powerNotif = Boolean.parseBoolean(param[33]);
		FwdPhone5 = param[34];
		IN2Action = Integer.parseInt(param[35]);
		deleteTime = Long.parseLong(param[36]);
		powerSMS= param[37];
		IN2AttackTime = Integer.parseInt(param[38]);
		IN2ReleaseTime = Integer.parseInt(param[39]);
		// Lets a caller waiting in CallForSettings continue; LoadUsers then clears the flag and
		// sets it again when it finishes.
		loadDoneLoading = true;
		return LoadUsers(param[23]);
	}
	
	/**
	 * Returns two ':'-joined strings: the first item of every non-empty choice box whose id
	 * contains "boxSMS0", and likewise for "boxSMS1", in the pane's child order; each is empty
	 * when no such box has items.
	 */
	public String[] CollectActivationSMSNumbers(AnchorPane pane){
		String[] numbers = new String[2];
		StringBuffer numbers1Build = new StringBuffer();
		StringBuffer numbers2Build = new StringBuffer();
		for (Node node : pane.getChildren()) {
		    if (node instanceof ChoiceBox) {
		    	// Every ChoiceBox child needs an id, since getId() is used here without a null
		    	// check.
		    	if(((ChoiceBox) node).getItems().size() > 0 && node.getId().contains("boxSMS0")){
		    		System.out.println("BOX 1"+((ChoiceBox) node).getItems().get(0));
		    		
		    		numbers1Build.append(((ChoiceBox) node).getItems().get(0)+":");
		    		}
		    	if(((ChoiceBox) node).getItems().size() > 0 && node.getId().contains("boxSMS1")){
		    		System.out.println("BOX 2"+((ChoiceBox) node).getItems().get(0));
		    		numbers2Build.append(((ChoiceBox) node).getItems().get(0)+":");
		    		}
		    }
		}
		// Removes the trailing ':' so boxes holding A and B give "A:B".
		if(numbers1Build.length()>0 ){
		numbers1Build.deleteCharAt(numbers1Build.length()-1);
		System.out.println(numbers1Build.toString());
		}
		if(numbers2Build.length()>0){
		numbers2Build.deleteCharAt(numbers2Build.length()-1);
		System.out.println(numbers2Build.toString());
		}
		numbers[0] = numbers1Build.toString();
		numbers[1] = numbers2Build.toString();
		return numbers;
		
	}
	/**
	 * Sends every setting as one "PC KeySettings:" line of ';'-separated values ended by '\r';
	 * each value's meaning comes from its position, so no value may contain ';'. Returns the
	 * writeString result, and false on a port exception.
	 */
	public boolean SendPCKeySettings(ObservableList<User> data, AnchorPane pane){
		
		String settings;
		String[] notifSMSNumbers = CollectActivationSMSNumbers(pane);
		System.out.println(notifSMSNumbers[0]+" MEZERA "+notifSMSNumbers[1]);

		settings = "PC KeySettings:"
			+ IN1TriggerRun +";"
			+ IN1TriggerStart +";"
			+ IN1AttackTime +";"
			+ IN1ReleaseTime +";"
			+ IN1Action +";"
			+ IN1CallUserName +";"
			+ IN1SMS1 +";"
			+ IN1SMS0 +";"
			+ OUT1Rings +";"
			+ OUT1Length +";"
			+ OUTLateEval +";"
			+ CallHangUpRings +";"
			+ CallAnswerRings +";"
			+ SendRetry +";"
			+ ReadSMS +";"
			+ FwdPhone1 +";"
			+ FwdPhone2 +";"
			+ FwdPhone3 +";"
			+ FwdPhone4 +";"
			+ IN2CallUserName +";"
			+ apn+";"
			+ username+";"
			+ password+";"
			+ IN2SMS0+";"
			+ IN2SMS1+";"
			+ FwdPhone4+";"
			+ flipOut0+";"
			+ flipOut1+";"
			+ notifSMSNumbers[0]+";"
			+ notifSMSNumbers[1]+";"
			+ IN2TriggerRun+";"
			+ OUT2Rings+";"
			+ OUT2Length+";"
			+ powerNotif+";"
			+ FwdPhone5+";"
			+ IN2Action+";"
			+ deleteTime+";"
			+ powerSMS+";"
			+ IN2AttackTime+";"
			+ IN2ReleaseTime+";"
			+ "\r";
			
			try {
			if(serialPort.writeString(settings)){
			System.out.println(settings);
			return true;
			}else
			return false;
			} catch (SerialPortException e) {
			e.printStackTrace();
			}
			return false;
			}

	public String[][] getUsers() {
		return users;
	}

	public void setUsers(String[][] users) {
		this.users = users;
	}

	public boolean isflipOut0() {
		return flipOut0;
	}

	public void setflipOut0(boolean flipOut0) {
		this.flipOut0 = flipOut0;
	}

	public boolean isflipOut1() {
		return flipOut1;
	}

	public void setflipOut1(boolean flipOut1) {
		this.flipOut1 = flipOut1;
	}

	/**
	 * Sends "PC LoadSettings" and waits like CallLoad for loadDoneLoading, which ChangeSettings
	 * sets.
	 */
	public boolean CallForSettings() {
		loadDoneLoading = false;
		try {
			serialPort.writeString("PC LoadSettings\r");
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		int loadingCheck = 0;
		while(!loadDoneLoading){
			try {
				Thread.sleep(100);
				// The timeout also sets the flag to leave the loop, printing LOADING ERROR.
				if(loadingCheck++ > 20){
					loadDoneLoading = true;
					System.out.println("LOADING ERROR");
				}
					
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return loadDoneLoading;
	}

	TextArea textLog;
/**
 * Stores the text area that fillLog later fills and requests the log at path, returning without
 * waiting for the reply.
 */
public void AskForLog(TextArea txt, String path){
		textLog = txt;
		try {
			serialPort.writeString("PC EventLogPath:"+path+";\r");
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		
	}
	public int getIN2AttackTime() {
		return IN2AttackTime;
	}
	public void setIN2AttackTime(int iN2AttackTime) {
		IN2AttackTime = iN2AttackTime;
	}
	public int getIN2ReleaseTime() {
		return IN2ReleaseTime;
	}
	public void setIN2ReleaseTime(int iN2ReleaseTime) {
		IN2ReleaseTime = iN2ReleaseTime;
	}
/**
 * Uses the same relative Backup/<keyName>.bak path as SaveBackupKey. A missing file only prints
 * false.
 */
public void DeleteTheKey(String keyName){
	String path;
	path = "Backup/"+keyName+".bak";
	Path fileToDeletePath;
	try {
		fileToDeletePath = Paths.get(path);
		System.out.println(fileToDeletePath.toString());
		System.out.println("Backup deleted: "+Files.deleteIfExists(fileToDeletePath));
	} catch (Exception e) {
		e.printStackTrace();
	}
	
}
/**
 * Writes every setting plus the packed user list to Backup/<keyName>.bak relative to the working
 * directory, overwriting any existing file; SMS numbers come from the pane, not from
 * SMS1Numbers/SMS2Numbers. Returns false only on IOException.
 */
public boolean SaveBackupKey(String keyName, ObservableList<User> data, AnchorPane pane){
	String[] notifSMSNumbers = CollectActivationSMSNumbers(pane);
	String userList = collectUsersFromList(data);
	// Loading reads only the text between each '=' and the next ';', so this entry order must
	// match the ChangeSettings indices and no value may contain ';' or a line break; the bracketed
	// names are never read.
	String settings = 
			  "[IN1TriggerRun]="+ IN1TriggerRun +";\n"
			+ "[IN1TriggerStart]=" + IN1TriggerStart +";\n"
			+ "[IN1AttackTime]=" + IN1AttackTime +";\n"
			+ "[IN1ReleaseTime]=" + IN1ReleaseTime +";\n"
			+ "[IN1Action]=" + IN1Action +";\n"
			+ "[IN1CallUserName]=" + IN1CallUserName +";\n"
			+ "[IN1SMS1]=" + IN1SMS1 +";\n"
			+ "[IN1SMS0]=" + IN1SMS0 +";\n"
			+ "[OUT1Rings]=" + OUT1Rings +";\n"
			+ "[OUT1Length]=" + OUT1Length +";\n"
			+ "[OUTLateEval]=" + OUTLateEval +";\n"
			+ "[CallHangUpRings]=" + CallHangUpRings +";\n"
			+ "[CallAnswerRings]=" + CallAnswerRings +";\n"
			+ "[SendRetry]=" + SendRetry +";\n"
			+ "[ReadSMS]=" + ReadSMS +";\n"
			+ "[FwdPhone1]=" + FwdPhone1 +";\n"
			+ "[FwdPhone2]=" + FwdPhone2 +";\n"
			+ "[FwdPhone3]=" + FwdPhone3 +";\n"
			+ "[FwdPhone4]=" + FwdPhone4 +";\n"
			+ "[IN2CallUserName]=" + IN2CallUserName +";\n"
			+ "[apn]=" + apn+";\n"
			+ "[username]=" + username+";\n"
			+ "[password]=" + password+";\n"
			+ "[users]=" + userList+";\n"
			+ "[OUT0Impulse]=" + flipOut0+";\n"
			+ "[OUT1Impulse]=" + flipOut1+";\n"
			+ "[SMS1Numbers]=" + notifSMSNumbers[0]+";\n"
			+ "[SMS2Numbers]=" + notifSMSNumbers[1]+";\n"
			+ "[IN2TriggerRun]="+ IN2TriggerRun+";\n"
			+ "[OUT2Rings]=" + OUT2Rings+";\n"
			+ "[OUT2Length]=" + OUT2Length+";\n"
			+ "[IN2SMS0]=" + IN2SMS0+";\n"
			+ "[IN2SMS1]=" + IN2SMS1+";\n"
			+ "[PowerNotification]=" + powerNotif+";\n"
			+ "[FwdPhone5]=" + FwdPhone5+";\n"
			+ "[IN2Action]=" + IN2Action+";\n"
			+ "[DeleteTime=" + deleteTime+";\n"
			+ "[PowerSMS]=" + powerSMS+";\n"
			+ "[IN2AttackTime]=" + IN2AttackTime+";\n"
			+ "[IN2ReleaseTime]=" + IN2ReleaseTime+";";
	
	try {
		//create save dir if not exist
		File theDir = new File("Backup/");
		// result becomes true whenever mkdir does not throw, whatever mkdir returns; mkdir creates
		// only a single directory level.
		if (!theDir.exists()) {
		    System.out.println("creating directory: " + theDir.getName());
		       boolean result = false;
		       try{
		           theDir.mkdir();
		           result = true;
		       } 
		       catch(SecurityException se){
		       }        
		       if(result) {    
		         System.out.println("DIR created");
		       }
		}
		String path = "Backup/"+keyName+".bak";
		PrintWriter writer = new PrintWriter(path, "UTF-8");
		writer.print(settings);
		writer.close();
		System.out.println("Backup saved to: "+path);
		
		
		
		return true;
	} catch (IOException e) {
		e.printStackTrace();
	}
	
	return false;
	
}

/**
 * Appends to data without clearing it first. Row ids come from each row's position in the loaded
 * list. A file that cannot be read leaves data and the settings as they are.
 */
public void LoadBackupSettings(String keyName, ObservableList<User> data){	
	// Relative to the working directory, like SaveBackupKey, while FindBackupKeys lists the Backup
	// folder beside the code location; the two agree only when the program runs from that folder.
	String path = "Backup/"+keyName+".bak";
	BufferedReader br;
	String everything = "";
	try {
		br = new BufferedReader(new FileReader(path));
	
	    StringBuilder sb = new StringBuilder();
	    String line = br.readLine();

	    // Lines are rejoined with the platform separator; since '.' in the pattern below does not
	    // match line breaks, a value cannot span lines.
	    while (line != null) {
	        sb.append(line);
	        sb.append(System.lineSeparator());
	        line = br.readLine();
	    }
	    everything = sb.toString();
	    br.close();
	} catch (IOException e) {
		e.printStackTrace();
		return;
	}

	System.out.println(everything);
	
	// Room for 50 values; a backup holds 40, more than 50 matches throw
	// ArrayIndexOutOfBoundsException, and fewer than 40 leave nulls that make ChangeSettings
	// throw.
	String[] param = new String[50];
	// Captures the shortest text between '=' and the next ';', one match per entry, in file order.
	Pattern pattern = Pattern.compile("\\=(.*?)\\;");
	Matcher matcher = pattern.matcher(everything);
	int cnt = 0;
	while(matcher.find()){
		param[cnt++] = matcher.group(1);
	}
	
	// Replaces all current settings and returns the parsed user rows.
	String[][] users = ChangeSettings(param);

	for(int i = 0; i <= users.length-1; i++){
		
		

		// A validity saved as "0" comes back unchanged from LoadUsers and is shown as "---".
		if(users[i][2].length() < 3){
			users[i][2] = "---";
		}
		// Rows whose name and phone both contain "---" are the filler rows from LoadUsers and are
		// skipped.
		if(!users[i][0].contains("---") || !users[i][1].contains("---"))
		data.add(new User(Integer.toString(i), users[i][0], users[i][1], users[i][2], users[i][3], users[i][4]));
	}
	
		
		
	
}
/**
 * Fills the area given to the latest AskForLog call; before any AskForLog, textLog is null.
 */
public void fillLog(String message){
	textLog.clear();
	textLog.setText(message);
	
}

/**
 * Stores the log file names and releases a caller waiting in CallPathLoad.
 */
public void FillLogList(String[] paths){
	this.paths = paths;
	loadDoneLoading = true;
}
/**
 * Skips a save while another is still running; the log is written through the same
 * FileManager.SaveCSV used for user tables.
 */
private boolean saving = false;
public void saveLogFile(){
	if(!saving){
		saving = true;
		System.out.println(saving);
		fm.SaveCSV(pCheck.getReader().getLog().toString());
		saving = false;
		System.out.println(saving);
	}
	
}

public String[] getPaths() {
	return paths;
}

/**
 * Lists backup names (files ending in .bak, extension removed) in the Backup folder beside the
 * running jar or class directory; returns an empty array when the folder cannot be listed.
 */
public String[] FindBackupKeys(){
   String path = "";
try {
	path = Control.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
} catch (URISyntaxException e1) {
	e1.printStackTrace();
}    
if(path != null){
try {
	
	System.out.println("PATH0: "+path);
	String name = new File(Control.class.getProtectionDomain().getCodeSource().getLocation().toURI()
			 .getPath()).getName();
	
	System.out.println("NAME: "+name);
	name = name.replace("!", "");
	System.out.println(name.length());
	// Cuts the last path segment and appends Backup/: "/x/app.jar" with name "app.jar" gives
	// "/x/Backup/".
	path = path.substring(0, path.length() - name.length()) + "Backup/";

	} catch (URISyntaxException e) {
	e.printStackTrace();
}

System.out.println("PATH1:"+path);
path = path.replace("%20", " ");
File dir = new File(path);
System.out.println("PATH2:"+dir.toString());
File[] matches = dir.listFiles(new FilenameFilter()
{
    public boolean accept(File dir, String name)
    {
    	System.out.println(name);
        return name.endsWith(".bak");
        
    }
});
if(matches != null){
System.out.println(matches.length);
String[] names = new String[matches.length];
for(int i= 0;i<matches.length;i++){
	  // Drops the four characters of ".bak".
	  names[i] = matches[i].getName().substring(0, matches[i].getName().length()-4);
	  System.out.println(names[i]);
  }

return names;
  
}else
	return new String[0];
}
	return new String[0];
}
public LinkedList<String> getSMS1Numbers() {
	return SMS1Numbers;
}
public void setSMS1Numbers(LinkedList<String> sMSNumbers) {
	SMS1Numbers = sMSNumbers;
}
public LinkedList<String> getSMS2Numbers() {
	return SMS2Numbers;
}
public void setSMS2Numbers(LinkedList<String> sMSNumbers) {
	SMS2Numbers = sMSNumbers;
}


/**
 * Packs rows as id:name:number:validMillis:outputs:notifications, joined by '-', for the one-line
 * [users] backup value. A missing validity is "0" rather than "---" because ChangeSettings turns
 * every '-' into a line break. The local zone offset is added as in SaveListToKey, since
 * LoadUsers subtracts it again.
 */
public String collectUsersFromList(ObservableList<User> data){
	// Reuses the shared build buffer, whose contents become this method's result string.
	build.setLength(0);
	for(int i = 0; i<data.size(); i++){
		String validMilisecondsString = "0";
		long validMillis = 0;
		if(data.get(i).getValid().length() > 3){
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd,HH:mm:ss");
				Date date;

					date = sdf.parse(data.get(i).getValid());
				 validMillis = date.getTime();
				 validMillis += Calendar.getInstance().getTimeZone().getOffset(validMillis);
				validMilisecondsString = ""+validMillis;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	
		
		String outputs = data.get(i).getOutputs();
		if(data.get(i).getOutputs() == "OUT1,OUT2")
			outputs = "1,1";
		else if(data.get(i).getOutputs() == "OUT1")
			outputs = "1,0";
		else if(data.get(i).getOutputs() == "OUT2")
			outputs = "0,1";
		else if(data.get(i).getOutputs() == "0,0" || data.get(i).getOutputs() == "Zakázáno")
			outputs = "0,0";
		
		String notificationsString = data.get(i).getNotifications();
		
		if(data.get(i).getNotifications().contentEquals("Povoleno") || data.get(i).getNotifications().contentEquals("true"))
			notificationsString = "true";
		else
			notificationsString = "false";
		
		build.append(""+data.get(i).getId()+":");
		build.append(""+data.get(i).getName()+":");
		build.append(""+data.get(i).getNumber()+":");
		build.append(""+validMilisecondsString+":");
		build.append(""+outputs+":");
		build.append(""+notificationsString+"-");
	}
	// Removes the separator after the last row; an empty list returns an empty string.
	if(build.length()>0)
	build.delete(build.lastIndexOf("-"), build.lastIndexOf("-")+1);
	return build.toString();
}
/**
 * Replaces the list's contents with the ','-separated parts; an empty string leaves one empty
 * entry.
 */
private void getNumbersFrom(LinkedList<String> list, String numberString){
	list.clear();
	String[] strings = numberString.split(",");
	for(int j = 0; j < strings.length; j++){
		// push adds at the front, so the list ends up in reverse input order.
		list.push(strings[j]);
	}
}
}
