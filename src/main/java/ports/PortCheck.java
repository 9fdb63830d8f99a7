package ports;

import application.Control;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * Class taking care for the COM-port connection and data transfer.
 */
public class PortCheck {

	private PortReader reader;
	private SerialPort serialPort;
	private String portName;
	
	private Control control;


	public PortReader getReader() {
		return reader;
	}

	public void setReader(PortReader reader) {
		this.reader = reader;
	}

	public PortCheck(Control ctrl){
	
		control = ctrl;
		
	}
	
	private volatile boolean check = false;

	public void setCheck(boolean state){
		check = state;
	}
	public boolean getCheck(){
		return check;
	}

	
	/**
	 * Change listener to the given port and register event listener.
	 * @param serialPort port on which to change the listener
	 */
	public void StartListeningTo(SerialPort serialPort){
		reader.ChangePort(serialPort);
		
		if(serialPort.getPortName() == null || serialPort.getPortName() == "Device Not Found!" || serialPort.getPortName() == "null")return;
		try {
			serialPort.addEventListener(reader);
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Probes every port except COM1 at 115200 baud, 8 data bits, 1 stop bit. The reader sends the
	 * connection query, and a reply within 650 ms sets check. Every probed port is closed, and the
	 * found one is reopened by name at the end.
	 */
	public SerialPort check() {
		
		new SerialPortList();

		
		reader = new PortReader(control);


		for(int i = 0; i < SerialPortList.getPortNames().length; i++){


			if(SerialPortList.getPortNames()[i].equals("COM1"))continue;

			
			System.out.println("START Current checked status is: "+check);
			System.out.println("Checking port: "+SerialPortList.getPortNames()[i]);
			
			// Once one device has answered, the remaining ports are not opened.
			if(check == false)
				try {
					
					serialPort = new SerialPort(SerialPortList.getPortNames()[i]);
					serialPort.openPort();

					System.out.println("setting parameters: "+
							serialPort.setParams(115200, 8, 1, 0));
					serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_RTSCTS_IN
							| SerialPort.FLOWCONTROL_RTSCTS_OUT);
					System.out.println("Current checked status is: "+ check);
					
					reader.ChangePort(serialPort);
					reader.assignPortCheck(this);	
					serialPort.addEventListener(reader);
					// give the device time to answer the connection check
					Thread.sleep(650);
					if(check == false){

						serialPort.closePort();

						System.out.println("Port "+serialPort.getPortName()+" closed.");
					}else{
						portName = serialPort.getPortName();

						// AT+CMEE=2 turns on verbose error reporting on the modem before the probe
						// port is closed.
						serialPort.writeBytes("at+cmee=2\r".getBytes());
						serialPort.closePort();
					}

				} catch (Exception e) {

					System.out.println(e);
					// A port that was opened before the failure is closed like every other probed one.
					try {
						serialPort.closePort();
					} catch (SerialPortException notOpened) {
					}

				}
		}

		try {
			serialPort = new SerialPort(portName);
			if(serialPort.getPortName() != null && serialPort.getPortName() != "Device Not Found!" && serialPort.getPortName() != "null") serialPort.openPort();
		} catch (SerialPortException e) {
			e.printStackTrace();
		}
		System.out.println("Final Check Status:"+check);
		// Set after the reopen attempt, so the placeholder name only matters on a later call.
		if(check==false) portName = "Device Not Found!";
		return serialPort;
	}

	public SerialPort getPort(){

		return serialPort;

	}
	/**
	 * Clearing check lets the next check() probe all ports again.
	 */
	public void ResetPort(){
		serialPort = new SerialPort("");
		check = false;
	}


}
