package com.ralrolio.digiinverter1.ota;

/**
 * What OtaUpdateManager reports to the screen that runs an upgrade.
 */
public interface IOtaMessageListener {
    void onBtAddressUpdate(String btAddress);

    void onCrystalTrimUpdate(int crystalValue);

    void onIdentityRootUpdate(String identityRoot);

    void onEncryptionRootUpdate(String encryptRoot);

    void onBootloaderVersionUpdate(String bootloaderSoftwareVersion);

    void onCsrOtaVersionUpdate(String csrOTAVersion);

    void onSoftwareVersionUpdate(String version);

    void onApplicationVersionUpdate(String version);

    void onOtaMessageUpdate(int type);

    /**
     * 2 connected, 3 disconnected, -1 any other state.
     */
    void onConnectionStateUpdate(int state);

    void onBondStateUpdate(int state);

    void onOtaProgressUpdate(int otaProgress, int imageSize, int sentProgressSize);

    void onOtaStateUpdate(State.OtaState state);

    /**
     * 0 init, 1 ready, 3 paused, 4 completed, 5 failed, 6 abort, 15 in progress.
     */
    void onOtaTransferControlStatus(short status);

    void onCsBlockData(byte[] cskeyBlockValue);

    void onOtauEnabled(boolean isEnabled);

    void onOtauStarted();
}
