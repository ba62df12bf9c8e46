/* Stand-in for the dbffile library (no registry serves it): opens a dBase (.dbf) file and reads
   its header and field descriptors. */
package uk.ac.leeds.ccg.dbffile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DbfFile {

    /** The fields of a record, in file order. */
    public DbfFieldDef[] fielddef;

    private final RandomAccessFile file;

    /**
     * Reads the 32-byte header, then one 32-byte descriptor per field up to the 0x0D terminator.
     * The file stays open until close.
     */
    public DbfFile(String path) throws IOException {
        file = new RandomAccessFile(path, "r");
        try {
            byte[] header = new byte[32];
            file.readFully(header);
            int headerLength = (header[8] & 0xff) | (header[9] & 0xff) << 8;
            List<DbfFieldDef> fields = new ArrayList<DbfFieldDef>();
            byte[] descriptor = new byte[32];
            while (file.getFilePointer() + 32 < headerLength) {
                int first = file.read();
                if (first == 0x0D || first == -1) {
                    break;
                }
                descriptor[0] = (byte) first;
                file.readFully(descriptor, 1, 31);
                int nameLength = 0;
                while (nameLength < 11 && descriptor[nameLength] != 0) {
                    nameLength++;
                }
                String name = new String(descriptor, 0, nameLength, StandardCharsets.ISO_8859_1).trim();
                fields.add(new DbfFieldDef(name, (char) (descriptor[11] & 0xff),
                        descriptor[16] & 0xff, descriptor[17] & 0xff));
            }
            fielddef = fields.toArray(new DbfFieldDef[fields.size()]);
        } catch (IOException e) {
            file.close();
            throw e;
        }
    }

    public void close() throws IOException {
        file.close();
    }
}
