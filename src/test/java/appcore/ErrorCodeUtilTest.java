/*
 * Checks describe: a code matched by a masked family or by value in a table gives eight hex digits
 * and a name, family detail digits ending it (6105, 3); an unmatched code gives bare hex.
 */
package appcore;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorCodeUtilTest {
    @Test
    public void maskedFamiliesCarryTheirDetail() {
        assertEquals("错误码: e0616105  错误信息: ERROR_COS_END_WITH_DATA_LAST_6105",
                ErrorCodeUtil.describe(0xE0616105));
        assertEquals("错误码: e06163c3  错误信息: ERROR_KEY_RETRY_PIN_3", ErrorCodeUtil.describe(0xE06163C3));
    }

    @Test
    public void tableEntriesAreFoundByValue() {
        assertEquals("错误码: e0601001  错误信息: ERROR_NO_CONNECTION", ErrorCodeUtil.describe(0xE0601001));
    }

    @Test
    public void unknownCodesFallBackToHex() {
        assertEquals("ErrorCode(0x12345678)", ErrorCodeUtil.describe(0x12345678));
    }
}
