/*
 * Turns an integer error code into a readable line. describe first tries two families whose low
 * bits carry a detail value, then scans the constant fields of three error-code classes by
 * reflection, and falls back to a plain hex form.
 */
package appcore;

import java.lang.reflect.Field;
import logging.Logger;
import errorcodes.CosErrorCodes;
import errorcodes.SimErrorCodes;
import errorcodes.KeyErrorCodes;

public abstract class ErrorCodeUtil {
    /**
     * Returns the first field of the class whose int value equals the code, formatted with that
     * field's name, or null if none matches.
     */
    private static String findErrorName(int errorCode, Class errorCodesClass) {
        for (Field f : errorCodesClass.getDeclaredFields()) {
            try {
                // For static fields the object argument is ignored; a field that can't be read is
                // logged and the scan moves on.
                int errCode = f.getInt(errorCodesClass);
                String errName = f.getName();
                if (errCode == errorCode) {
                    return "错误码: " + HexUtil.toHexString(errorCode) + "  错误信息: " + errName;
                }
            } catch (IllegalAccessException e) {
                Logger.error("EsErrorCodeUtil", e);
            }
        }
        return null;
    }

    // Codes whose lowest byte carries a variable detail value
    private static String describeCosError(int errorCode) {
        // Clearing the low byte lets one case cover all 256 codes of a family; that byte is
        // appended in decimal or as an uppercase hex byte.
        switch (errorCode & 0xFF_FF_FF_00) {
            case -530476800:
                return "错误码: " + HexUtil.toHexString(errorCode) + "  错误信息: ERROR_COS_STK_FINESH_" + (errorCode & 0xFF);
            case -530489088:
                return "错误码: " + HexUtil.toHexString(errorCode) + "  错误信息: ERROR_COS_END_WITH_DATA_LAST_61" + HexUtil.toHexString((byte) (errorCode & 0xFF)).toUpperCase();
            case -530473472:
                return "错误码: " + HexUtil.toHexString(errorCode) + "  错误信息: ERROR_COS_SIM_DOWNLOAD_FAILED_" + (errorCode & 0xFF);
            case -530476288:
                return "错误码: " + HexUtil.toHexString(errorCode) + "  错误信息: ERROR_COS_GET_FLASH_CAPACITY_ERROR_" + HexUtil.toHexString((byte) (errorCode & 0xFF)).toUpperCase();
            case -530487552:
                return "错误码: " + HexUtil.toHexString(errorCode) + "  错误信息: ERROR_COS_WRONG_LE_" + (errorCode & 0xFF);
            default:
                return null;
        }
    }

    private static String formatUnknownCode(int errorCode) {
        // For example, -1 gives ErrorCode(0xffffffff).
        return String.format("ErrorCode(0x%08x)", errorCode);
    }

    /**
     * The masked families are checked before the field scans, so a code in one of them gets its
     * suffixed name even if a constant also holds that value.
     */
    public static String describe(int errorCode) {
        String desc = describeKeyError(errorCode);
        return (desc != null) ? desc :
                (desc = describeCosError(errorCode)) != null ? desc :
                        (desc = findErrorName(errorCode, CosErrorCodes.class)) != null ? desc :
                                (desc = findErrorName(errorCode, SimErrorCodes.class)) != null ? desc :
                                        (desc = findErrorName(errorCode, KeyErrorCodes.class)) != null ? desc : formatUnknownCode(errorCode);
    }

    // Codes whose lowest nibble carries the remaining retry count
    private static String describeKeyError(int errorCode) {
        // Clearing the low four bits lets each case cover sixteen codes; a code whose low nibble
        // is 3 gets the name with suffix _3.
        switch (errorCode & 0xFF_FF_FF_F0) {
            case -530488384: {
                return "错误码: " + HexUtil.toHexString(errorCode) + "  错误信息: ERROR_KEY_RETRY_PIN_" + (errorCode & 0xF);
            }
            case -530476912: {
                return "错误码: " + HexUtil.toHexString(errorCode) + "  错误信息: ERROR_COS_NEED_CONFIRM_PIN_RETRY_" + (errorCode & 0xF);
            }
            default: {
                return null;
            }
        }
    }
}
