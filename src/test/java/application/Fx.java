package application;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

/**
 * Runs test code on the JavaFX thread and answers the dialogs the program opens there.
 */
final class Fx {

	static void start() {
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException alreadyStarted) {
		}
		Platform.setImplicitExit(false);
	}

	static <T> T call(Callable<T> code) throws Exception {
		FutureTask<T> task = new FutureTask<>(code);
		Platform.runLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}

	static void run(Runnable code) throws Exception {
		call(() -> {
			code.run();
			return null;
		});
	}

	/**
	 * Hands the next dialogs that open, one after another, to the given answers.
	 */
	@SafeVarargs
	static void answer(Consumer<DialogPane>... answers) {
		answer(System.currentTimeMillis() + 20000, answers, 0);
	}

	private static void answer(long until, Consumer<DialogPane>[] answers, int next) {
		Platform.runLater(() -> {
			for (Window window : Window.getWindows())
				if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
					answers[next].accept((DialogPane) window.getScene().getRoot());
					if (next + 1 < answers.length)
						answer(until, answers, next + 1);
					return;
				}
			if (System.currentTimeMillis() < until)
				answer(until, answers, next);
		});
	}

	/**
	 * An answer that presses the dialog's button with the given text.
	 */
	static Consumer<DialogPane> press(String text) {
		return pane -> {
			for (ButtonType type : pane.getButtonTypes())
				if (type.getText().equals(text))
					((Button) pane.lookupButton(type)).fire();
		};
	}
}
