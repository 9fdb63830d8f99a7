package application;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AlertBox {

	/**
	 * Shows a blocking window when no device was found. "Hledat znovu" searches the ports again
	 * but leaves the window open, and Cancel exits the whole application.
	 */
	public static void display(Main main)
	{
		Stage window = new Stage();
		window.setTitle("Zařízení odpojeno.");
		
		Label label = new Label();
		label.setText("Zařízení nenalezeno. Ujistěte se prosím, že je zařízení připojeno " +
				"nebo jeho port není využíván jiným programem. Zároveň se ujistěte, že zařízení obsahuje správně vloženou SIM kartu.");

		Button buttonTypeOne = new Button("Pokračovat bez připojení");
		Button buttonTypeTwo = new Button("Hledat znovu");
		Button buttonTypeCancel = new Button("Cancel");
		
		buttonTypeOne.setOnAction(e -> window.close());
		buttonTypeTwo.setOnAction(e -> Reconnect(main));
		buttonTypeCancel.setOnAction(e -> System.exit(0));

		//addbuttons
		VBox layout = new VBox(10);
		layout.getChildren().addAll(label, buttonTypeOne, buttonTypeTwo, buttonTypeCancel);
		layout.setAlignment(Pos.CENTER);
		
		Scene scene = new Scene(layout);
		window.setScene(scene);		
		// showAndWait blocks the caller until this window is closed.
		window.showAndWait();

	}

	private static void Reconnect(Main main) {
		main.control.FindPort();
		main.CheckPortConnection();		
	}

	
}
