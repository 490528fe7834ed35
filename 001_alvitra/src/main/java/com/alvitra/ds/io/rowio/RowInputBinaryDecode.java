package com.alvitra.ds.io.rowio;

import com.alvitra.ds.persist.Crypto;
import com.alvitra.ds.types.Type;

import java.io.IOException;

/**
 * Reads the rows that RowOutputBinaryEncode writes: the encrypted data of the row is decrypted
 * in place before the values are read. Without a Crypto it reads the plain format.
 */
public class RowInputBinaryDecode extends RowInputBinary {

    final Crypto crypto;

    public RowInputBinaryDecode(Crypto crypto, byte[] buf) {

        super(buf);

        this.crypto = crypto;
    }

    public Object[] readData(Type[] colTypes) throws IOException {

        if (crypto != null) {
            int    length = readInt();
            byte[] plain  = new byte[length];
            int    size   = crypto.decode(buffer, pos, length, plain, 0);

            if (pos + size > buffer.length) {
                buffer = java.util.Arrays.copyOf(buffer, pos + size);
            }

            System.arraycopy(plain, 0, buffer, pos, size);

            count = pos + size;
        }

        return super.readData(colTypes);
    }
}
