/*
 * Collects bytes written through a DataOutputStream into an in-memory buffer, tagged with the
 * record index that RecordStorage.save later overwrites with them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class ByteWriter {

    ByteArrayOutputStream buffer = null;
    DataOutputStream stream = null;

    int recordIndex;

    ByteWriter(int record) {
        buffer = new ByteArrayOutputStream();
        stream = new DataOutputStream(buffer);
        recordIndex = record;
    }

    public final void close() {
        try {
            buffer.close();
            stream.close();
        } catch (Exception e) {
        }
    }
}
