package com.ralrolio.digiinverter1.ota;

/**
 * The steps of an upgrade, and which CS key block is read next.
 */
public class State {
    public enum OtaState {
        STATE_OTA_INIT_READ_BT_ADDRESS,
        STATE_OTA_INIT_READ_XTAL_TRIM,
        STATE_OTA_INIT_READ_IDENTITY_ROOT,
        STATE_OTA_INIT_READ_ENCRYPTION_ROOT,
        STATE_OTA_INIT_READ_CHALLENGE,
        STATE_OTA_SET_MODE,
        STATE_OTA_SET_CURRENT_APP,
        STATE_OTA_SET_TRANSFER_CTRL,
        STATE_OTA_SET_TRANSFER_COMPLETE,
        STATE_OTA_WRITE_RESPONSE,
        STATE_OTA_ABORT_DATA_TRANSFER,
        STATE_OTA_PAUSE_DATA_TRANSFER,
        STATE_OTA_REFRESH_ATTRIBUTES,
        STATE_OTA_RECONNECT_GATT,
        STATE_OTA_READ_CS_BLOCK
    }

    /**
     * The CS key blocks in the order they are read; each gives the key's index on the chip.
     */
    public enum ReadCsBlockState {
        READ_CS_BLOCK_BUILD_ID(0),
        READ_CS_BLOCK_BT_ADDRESS(1),
        READ_CS_BLOCK_XLST(2),
        READ_CS_BLOCK_IDENTITY_ROOT(17),
        READ_CS_BLOCK_ENCRYPTION_ROOT(18);

        private final int mIndex;

        ReadCsBlockState(int index) {
            mIndex = index;
        }

        public int valueOf() {
            return mIndex;
        }
    }

    private static ReadCsBlockState sReadCsBlockState;

    /**
     * The block to read next, or null when no read is due.
     */
    public static ReadCsBlockState getReadCsBlockState() {
        return sReadCsBlockState;
    }

    static void setReadCsBlockState(ReadCsBlockState state) {
        sReadCsBlockState = state;
    }
}
