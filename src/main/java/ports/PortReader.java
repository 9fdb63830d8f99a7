package ports;

import application.Control;

import java.util.Calendar;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * Handles each received chunk in two stages. The first matching marker is handled, then list and
 * log chunks are gathered until their end markers.
 */
public class PortReader implements SerialPortEventListener{ 


	boolean check; 
	SerialPort port;
	PortCheck portCheck;
	Control control;
	boolean receivingLog = false;
	boolean receivingList = false;
	
	boolean stateOK = true;

	private boolean imeiChecking = false;
	private String IMEI = "";
	private StringBuilder imeiReply = new StringBuilder();
	
	public boolean isStateOK() {
		return stateOK;
	}

	public void setStateOK(boolean stateOK) {
		this.stateOK = stateOK;
	}


	StringBuilder list = new StringBuilder();
	private StringBuilder log = new StringBuilder();
	public StringBuilder getLog() {
		return log;
	}

	public void setLog(StringBuilder log) {
		this.log = log;
	}

	public PortReader(Control ctrl){

		control = ctrl;

	}



	public void ChangePort(SerialPort serialPort){

		port = serialPort;

		try {
			// A "Smart 3" reply sets the flag on portCheck, so assignPortCheck must have run
			// before the reply arrives.
			port.writeString("PC CheckConnection\r");
		} catch (SerialPortException e) {

			e.printStackTrace();
		}
		System.out.println( "Listner changed to port: " + port.getPortName() );

	}

	public void assignPortCheck(PortCheck pc){
		portCheck = pc;
	}

	@Override 
	public void serialEvent(SerialPortEvent event) { 

		if(event.isRXCHAR() && event.getEventValue() > 0){ 

			try { 

				String receivedData = port.readString(event.getEventValue()); 
				System.out.println("Received response from "+port.getPortName()+" : " + receivedData);

				// Only the first matching marker counts. A chunk with both "Smart 3" and "OK" only
				// sets check.
				if(receivedData.contains("Smart 3")){
					portCheck.setCheck(true);
					System.out.println("STATE OF CHECK FROM LISTENER: "+portCheck.getCheck());
					System.out.println("checked:" + portCheck.getCheck());

				}

				else if(receivedData.contains("PCList reply:")){
					receivingList = true;

				}

				else if(receivedData.contains("Log:")){
					// A new log replaces the previous one. The list, by contrast, is cleared after
					// delivery.
					log.setLength(0);
					receivingLog  = true;

				}
				else if(receivedData.contains("LogPaths:")){

					// "LogPaths:a;b" gives ["a", "b"].
					String[] param = receivedData.substring(receivedData.indexOf(":")+1).split(";");

					control.FillLogList(param);

				}
				else if(receivedData.contains("SettingString:")){

					String[] param = receivedData.substring(receivedData.indexOf(":")+1).split(";");

					control.ChangeSettings(param);

				}
				// A reply that carries data may hold the text OK too, so OK is tested after them.
				else if(receivedData.contains("OK")){

					stateOK = true;

				}
				// network time notification: ^SIND: nitz,1,"..."

				else if(receivedData.indexOf("^SIND: nitz,1,\"")>-1){
					try{
						String txt = receivedData;
						int p1 = txt.indexOf( '"' );
						int p2 = txt.indexOf( '"', p1+1 );
						txt.substring(p1+1, p2);
						System.out.println("PC says: Time set to: "+Calendar.getInstance().getTime());
					}catch(Exception e){
						e.printStackTrace();
					}



				}

				// The IMEI is expected between the first newline and "OK", which may come in later
				// chunks, so the reply is gathered until both are there.
				if(imeiChecking){
					imeiReply.append(receivedData);
					if(imeiReply.indexOf("\n") > -1 && imeiReply.indexOf("OK") > imeiReply.indexOf("\n")){
						System.out.println("SERIAL NUMBER:" + imeiReply.substring(imeiReply.indexOf("\n"),imeiReply.indexOf("OK")).trim());
						IMEI = imeiReply.substring(imeiReply.indexOf("\n"),imeiReply.indexOf("OK")).trim();
						imeiReply.setLength(0);
						imeiChecking = false;
					}
				}

				if(receivingList){
					if(receivedData.contains("-listEnd-")){
						// The substring keeps the leading ':'.
						if(receivedData.contains("PCList reply:"))list.append(receivedData.substring(receivedData.indexOf(":")));
						else list.append(receivedData);
						// Removes 10 characters: the 9-character "-listEnd-" plus one trailing
						// character. This assumes the marker ends the data.
						list.delete(list.length()-10, list.length());

						System.out.println(list.toString());
						control.LoadUsers(list.toString());
						receivingList = false;
						list.setLength(0);

					}else{
						if(receivedData.contains("PCList reply:"))list.append(receivedData.substring(receivedData.indexOf(":")));
						else list.append(receivedData);
					}
				}

				if(receivingLog){
					if(receivedData.contains("-ENDOFLOG-")){
						if(receivedData.contains("Log:"))log.append(receivedData.substring(receivedData.indexOf(":")));
						else log.append(receivedData);
						// Removes 11 characters: the 10-character "-ENDOFLOG-" plus one trailing
						// character.
						log.delete(log.length()-11, log.length());

						
						control.fillLog(log.toString());
						receivingLog = false;
					}else{
						if(receivedData.contains("Log:"))log.append(receivedData.substring(receivedData.indexOf(":")));
						else log.append(receivedData);
					}
				}
			}   
			catch(SerialPortException ex) { 
				System.out.println("Error in receiving string from COM-port: " + ex); 
			} 
		} 
	} 

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}

	public boolean isImeiChecking() {
		return imeiChecking;
	}

	public void setImeiChecking(boolean imeiChecking) {
		this.imeiChecking = imeiChecking;
	}










}
