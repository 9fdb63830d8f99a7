package application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class FileManager {

	private FileInputStream fis;

	private PrintWriter pw;
	private String filePath;
	/**
	 * Save CSV file given string data.
	 * @param data
	 */
	public void SaveCSV(String data){

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(".csv","csv");
		fileChooser.setFileFilter(filter);

		int selection = fileChooser.showSaveDialog(null);
		if (selection == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			String fileName = file.getPath();

			String fileExtension = "";
			// An extension only counts if its dot comes after the last path separator. In
			// "C:\data.v1\log", i is 7 and p is 10, so no extension is found.
			int i = fileName.lastIndexOf('.');
			int p = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));

			if (i > p) {
				fileExtension = fileName.substring(i+1);
			}
			if(fileExtension == ""){
				fileName += ".csv";
				System.out.println("FILENAME IS: "+fileName);
			}
			try {
				// Instantiate the object pw	
				pw = new PrintWriter(fileName);
				pw.write(data);
				//flush and close
				pw.close(); 
			} catch (Exception e) {
				System.out.println(e);
			}

		}
	}

	/**
	 * Loads a csv file chosen by the user and returns its content.
	 * @return String
	 */
	@SuppressWarnings("resource")
	public  String LoadCSV(){
		// An empty string is returned when the dialog is cancelled or the file cannot be opened or
		// read.
		StringBuilder build = new StringBuilder();

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(".csv","csv");
		fileChooser.setFileFilter(filter);

		int selection = fileChooser.showOpenDialog(null);
		if(selection== JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			String fileName = file.getPath();

			String line = null;

			try {
				// FileReader reads text files in the default encoding.
				FileReader fileReader = 
						new FileReader(fileName);

				BufferedReader bufferedReader = 
						new BufferedReader(fileReader);

				while((line = bufferedReader.readLine()) != null) {
					// Each line gets "\n", so line endings become "\n" and the result always ends
					// with one.
					build.append(line+"\n");
				}   

				bufferedReader.close();         
			}
			catch(FileNotFoundException ex) {
				System.out.println(
						"Unable to open file '" + 
								fileName + "'");                
			}
			catch(IOException ex) {
				System.out.println(
						"Error reading file '" 
								+ fileName + "'");                  
			}
		}
		return build.toString();             
	}

	public  String LoadBackup(){
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(".bak","bak");
		fileChooser.setFileFilter(filter);
		String name = "";
		int selection = fileChooser.showOpenDialog(null);
		if(selection== JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			String nameTmp = file.getName();
			
			try {
				String exe = new File(Control.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getName();
				// Builds the Backup folder beside the running code location from its URI path, minus
				// the file or folder name.
				String dirName = Control.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath().substring(0, Control.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath().length()-exe.length()) + "Backup/";
				
				dirName +=nameTmp;
				// URL paths encode spaces as "%20", and File needs real spaces.
				dirName = dirName.replace("%20", " ");
				File newFile = new File(dirName);
				newFile.getParentFile().mkdirs();
				
				// A template of the same name is replaced.
				Files.copy(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				
				name = newFile.getName();
				// Drops the last four characters, the ".bak" suffix. For example, "users.bak"
				// becomes "users".
				name = name.substring(0, name.length()-4);

			} catch (IOException | URISyntaxException e) {
				e.printStackTrace();
			}
	
		}
		return name;
	}

	/**
	 * Copies the backup name + ".bak" from the Backup folder beside the code location to a path the
	 * user picks.
	 */
	public void SaveBackup(String name){
		
		String dirName = "";
		
		try {
			String exe = new File(Control.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getName();
			dirName = Control.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath().substring(0, Control.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath().length()-exe.length()) + "Backup/";
			dirName+=name+".bak";
			
		} catch (URISyntaxException e1) {
			e1.printStackTrace();
		}
		dirName = dirName.replace("%20", " ");
		File dir = new File(dirName);
		
		System.out.println(dirName);
		
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(".bak","bak");
		fileChooser.setFileFilter(filter);
		
		int selection = fileChooser.showSaveDialog(null);
		if (selection == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			String fileName = file.getPath();

			String fileExtension = "";
			int i = fileName.lastIndexOf('.');
			int p = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));

			if (i > p) {
				fileExtension = fileName.substring(i+1);
			}
			if(fileExtension == ""){
				fileName += ".bak";
				System.out.println("FILENAME IS: "+fileName );
				// Rebuilds the File so the copy goes to the name with the added suffix.
				file = new File(fileName);
			}
			try {
	
				// A chosen file that already exists is replaced.
				Files.copy(dir.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				System.out.println(e);
			}
			
		}
	}

}
