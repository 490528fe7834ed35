package com.alvitra.ds.io.rowio;

import com.alvitra.ds.persist.Crypto;
import com.alvitra.ds.persist.row.Row;
import com.alvitra.ds.types.Type;

/**
 * Binary row writer of a store opened with a crypt_key: the data of each row is written
 * encrypted, preceded by the length of the encrypted image. Without a Crypto it writes the
 * plain format.
 */
public class RowOutputBinaryEncode extends RowOutputBinary {

    final Crypto    crypto;
    RowOutputBinary plain;

    public RowOutputBinaryEncode(Crypto crypto, int initSize, int scale) {

        super(initSize, scale);

        this.crypto = crypto;
    }

    public void writeData(Object[] data, Type[] types) {

        if (crypto == null) {
            super.writeData(data, types);

            return;
        }

        if (plain == null) {
            plain = new RowOutputBinary(256, 1);
        }

        plain.reset();
        plain.writeData(data, types);

        int size = crypto.getEncodedSize(plain.size());

        ensureRoom(size + INT_STORE_SIZE);
        writeInt(size);

        int written = crypto.encode(plain.getBuffer(), 0, plain.size(), buffer, count);

        count += written;

        if (written != size) {

            // the length field holds the actual size of the encrypted image
            writeIntData(written, count - written - INT_STORE_SIZE);
        }
    }

    public void writeData(Row row, Type[] types) {
        writeData(row.getData(), types);
    }

    /**
     * The encrypted image is padded by the cipher, so the size is that of the written image.
     */
    public int getSize(Row row) {

        if (crypto == null) {
            return super.getSize(row);
        }

        Type[] types = row.getTable().getColumnTypes();
        int    start = count;

        writeData(row.getData(), types);

        int size = count - start;

        count = start;

        return getStorageSize(INT_STORE_SIZE + row.getNodeStorageSize() + size);
    }

    public RowOutputInterface duplicate() {
        return new RowOutputBinaryEncode(crypto, 128, scale);
    }
}
