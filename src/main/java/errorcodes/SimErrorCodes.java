package errorcodes;

/**
 * Error codes of the SIM functions, searched by appcore.ErrorCodeUtil.describe; this project raises
 * none.
 */
public final class SimErrorCodes {
    private SimErrorCodes() {
    }
}
