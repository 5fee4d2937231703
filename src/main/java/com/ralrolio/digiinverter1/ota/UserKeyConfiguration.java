package com.ralrolio.digiinverter1.ota;

/**
 * The user keys that steer an upgrade. Upgrade behaviour 1 or 4 makes the new image the chip's
 * application 1; confirmation method 2 or 4 has the host validate the transferred image.
 */
public class UserKeyConfiguration {
    private final int mUpgradeBehaviour = 1;
    private final int mConfirmationMethod = 2;

    public int getUpgradeBehaviour() {
        return mUpgradeBehaviour;
    }

    public int getConfirmationMethod() {
        return mConfirmationMethod;
    }
}
