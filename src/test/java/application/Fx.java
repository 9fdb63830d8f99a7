package application;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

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

	/**
	 * Reads the value on the JavaFX thread until it is the expected one, or for five seconds.
	 */
	static <T> T waitFor(Callable<T> value, T expected) throws Exception {
		T seen = call(value);
		for (int i = 0; i < 50 && !expected.equals(seen); i++) {
			Thread.sleep(100);
			seen = call(value);
		}
		return seen;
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

	/**
	 * Approves the given file in the next file dialog that opens, from another thread.
	 */
	static void choose(File file) {
		new Thread(() -> {
			long until = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < until) {
				for (java.awt.Window window : java.awt.Window.getWindows()) {
					JFileChooser chooser = window.isShowing() ? chooser(window) : null;
					if (chooser != null) {
						SwingUtilities.invokeLater(() -> {
							chooser.setSelectedFile(file);
							chooser.approveSelection();
						});
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	private static JFileChooser chooser(Component component) {
		if (component instanceof JFileChooser)
			return (JFileChooser) component;
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents()) {
				JFileChooser found = chooser(child);
				if (found != null)
					return found;
			}
		return null;
	}
}
