/*
 * Checks that Control.collectUsersFromList packs a validity taken from DateTimePicker.toString
 * into epoch millis shifted by the zone offset, outputs into 1/0 flags, notifications into
 * true/false and "---" into 0, and joins the users with "-".
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import datetimepicker.DateTimePicker;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

class ControlTest {

	@Test
	void validityFromThePickerIsPackedAsMillis() throws Exception {
		Fx.start();
		Control control = new Control(new Main());
		LocalDateTime until = LocalDateTime.of(2031, 5, 6, 7, 8, 9);
		String valid = Fx.call(() -> new DateTimePicker(until, DateTimeFormatter.ofPattern("yyyy/MM/dd,HH:mm:ss")).toString());
		ObservableList<User> users = FXCollections.observableArrayList(
				new User("1", "Anna", "+420111", valid, "OUT1", "Povoleno"),
				new User("2", "Bob", "+420222", "---", "OUT2", "Zakázáno"));
		// The wall time read as local epoch millis, plus the default zone's offset at that
		// instant; in a zone two hours ahead of UTC, for example, 7200000 is added.
		long millis = until.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		millis += TimeZone.getDefault().getOffset(millis);
		assertEquals("1:Anna:+420111:" + millis + ":1,0:true-2:Bob:+420222:0:0,1:false",
				control.collectUsersFromList(users));
	}
}
