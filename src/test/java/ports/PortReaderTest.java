package ports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.LinkedList;
import java.util.List;

import org.junit.jupiter.api.Test;

import jssc.SerialPort;
import jssc.SerialPortEvent;

class PortReaderTest {

	/**
	 * A port whose reads give the chunks one after another, as a key's reply may arrive.
	 */
	static class Chunks extends SerialPort {
		final LinkedList<String> chunks = new LinkedList<>();

		Chunks(String... chunks) {
			super("chunks");
			this.chunks.addAll(List.of(chunks));
		}

		@Override
		public String readString(int byteCount) {
			return chunks.poll();
		}

		@Override
		public boolean writeString(String string) {
			return true;
		}
	}

	@Test
	void imeiReplySplitOverChunksIsGathered() {
		PortReader reader = new PortReader(null);
		Chunks port = new Chunks("\r\n35693803", "5643809\r\n", "\r\nOK\r\n");
		reader.ChangePort(port);
		reader.setImeiChecking(true);
		while (!port.chunks.isEmpty())
			reader.serialEvent(new SerialPortEvent("chunks", SerialPortEvent.RXCHAR, port.chunks.peek().length()));
		assertEquals("356938035643809", reader.getIMEI());
		assertFalse(reader.isImeiChecking());
	}
}
