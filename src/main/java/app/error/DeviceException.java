/*
 * Checked exception that carries an integer device error code, with a message from
 * ErrorCodeUtil.describe or one the caller supplies.
 */
package app.error;

import appcore.ErrorCodeUtil;

/**
 * Device Exception类用于携带设备相关的错误码。
 */
public class DeviceException extends Exception {
    private int code;

    public DeviceException(int errorCode) {
        super(ErrorCodeUtil.describe(errorCode));
        code = errorCode;
    }

    public DeviceException(int errorCode, String errorMessage) {
        super(errorMessage);
        code = errorCode;
    }
}
