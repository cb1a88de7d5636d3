/*
 * Opens the application's record store and makes sure record 1 exists, seeding it with a single
 * zero byte. Any failure while opening or seeding leaves store null. After that, save and close do
 * nothing and load returns null.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {

	RecordStore store;

	public RecordStorage() {
		try {
			store = RecordStore.openRecordStore("SandMeData", true);
		} catch (Exception e) {
			store = null;
		}
		if (store != null) {
			ByteArrayOutputStream tempOut = new ByteArrayOutputStream();
			try {
				tempOut.write(0);
			} catch (Exception e) {
				store = null;
				return;
			}
			for (int i = 1; i <= 1; i++) {
				try {
					boolean recordExists = true;
					try {
						// getRecordSize throws InvalidRecordIDException when record 1 is absent,
						// and only that case adds the seed record; any other error disables the
						// store.
						store.getRecordSize(1);					
					} catch (InvalidRecordIDException e) {
						recordExists = false;
					} catch (Exception e) {
						store = null;
						return;
					}
					if (!recordExists) {
						store.addRecord(tempOut.toByteArray(), 0, tempOut.size());					
					}
				} catch (Exception e) {
					store = null;
					return;
				}
			}
		}
	}

	public final void save(ByteWriter writer) {
		if (store == null) {
			return;
		}
		ByteArrayOutputStream out = writer.buffer;
		try {
			// Overwrites the writer's record with everything written so far; errors are dropped
			// without notice.
			store.setRecord(writer.recordIndex, out.toByteArray(), 0, out.size());
		} catch (Exception e) {
		}
	}

	public final RecordReader load(int recordId) {
		if (store == null) {
			return null;
		}
		byte[] data = null;
		try {
			// Always reads record 1, which RegisterForm writes through save.
			data = store.getRecord(1);
		} catch (Exception e) {
			return null;
		}
		RecordReader reader = new RecordReader(1, data);
		return reader;
	}

	public final void close() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

}
