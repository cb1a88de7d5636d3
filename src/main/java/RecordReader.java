/*
 * Wraps a record's bytes in a DataInputStream for reading; the record id is not kept.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class RecordReader {

	ByteArrayInputStream bytes = null;
	DataInputStream data = null;

	RecordReader(int recordId, byte[] recordData) {
		bytes = new ByteArrayInputStream(recordData);
		data = new DataInputStream(bytes);
	}

}
