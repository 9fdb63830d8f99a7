package datetimepicker;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.DatePicker;
import javafx.util.StringConverter;

/**
 * A DatePicker for a date with a time of day. Its text shows and accepts both in the given
 * formatter. A date picked in the calendar keeps the time; typed text counts once it is committed.
 */
public class DateTimePicker extends DatePicker {

	private LocalDateTime dateTime;
	private final DateTimeFormatter formatter;

	public DateTimePicker() {
		this(LocalDateTime.now(), DateTimeFormatter.ofPattern("yyyy/MM/dd,HH:mm:ss"));
	}

	public DateTimePicker(LocalDateTime start, DateTimeFormatter format) {
		formatter = format;
		dateTime = start;
		setConverter(new StringConverter<LocalDate>() {
			@Override
			public String toString(LocalDate date) {
				if (date == null)
					return "";
				return formatter.format(LocalDateTime.of(date, dateTime.toLocalTime()));
			}

			@Override
			public LocalDate fromString(String text) {
				if (text == null || text.trim().isEmpty())
					return null;
				dateTime = LocalDateTime.parse(text.trim(), formatter);
				return dateTime.toLocalDate();
			}
		});
		setValue(start.toLocalDate());
		valueProperty().addListener((observable, oldDate, newDate) -> {
			if (newDate != null)
				dateTime = LocalDateTime.of(newDate, dateTime.toLocalTime());
		});
	}

	/**
	 * The chosen date and time in the formatter.
	 */
	@Override
	public String toString() {
		return formatter.format(dateTime);
	}
}
