package errorcodes;

/**
 * Error codes of the key functions, searched by appcore.ErrorCodeUtil.describe; this project raises
 * none.
 */
public final class KeyErrorCodes {
    private KeyErrorCodes() {
    }
}
