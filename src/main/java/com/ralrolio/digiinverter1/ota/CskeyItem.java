package com.ralrolio.digiinverter1.ota;

/**
 * One CS key of the key database: its name, its index on the chip, and where it lies in the
 * firmware image (offset and length in bytes). value holds the key's bytes once read.
 */
public class CskeyItem {
    public final String name;
    public final int id;
    public final int offset;
    public final int length;
    public final byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.value = new byte[length];
    }
}
