/*
 * Checks how ControlTransactionParam turns report type, control state and report id into control
 * transfer fields: the state picks a write/read request pair, and the value puts the type code
 * above the report id.
 */
package com.mividex.esdevice.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.mividex.esdevice.usb.ControlTransactionParam.ControlState;
import com.mividex.esdevice.usb.ControlTransactionParam.ReportType;

import org.junit.Test;

public class ControlTransactionParamTest {
    private static ControlTransactionParam param(ReportType type, ControlState state) {
        // Report id 0x21 becomes the low byte of each value below.
        return new ControlTransactionParam(type, state, (byte) 0x21, (short) 0, 5000);
    }

    @Test
    public void requestsFollowTheControlState() {
        // REPORT, IDLE and PROTOCOL give 0x09/0x01, 0x0A/0x02 and 0x0B/0x03, the HID class set/get
        // codes; DeviceConnection answers only 0x09 and 0x01.
        ControlTransactionParam report = param(ReportType.FEATURE, ControlState.REPORT);
        assertEquals(0x09, report.getWriteRequest());
        assertEquals(0x01, report.getReadRequest());
        assertEquals(0x21, report.getWriteRequestType());
        assertEquals(0xA1, report.getReadRequestType());
        assertEquals(0x0A, param(ReportType.FEATURE, ControlState.IDLE).getWriteRequest());
        assertEquals(0x02, param(ReportType.FEATURE, ControlState.IDLE).getReadRequest());
        assertEquals(0x0B, param(ReportType.FEATURE, ControlState.PROTOCOL).getWriteRequest());
        assertEquals(0x03, param(ReportType.FEATURE, ControlState.PROTOCOL).getReadRequest());
    }

    @Test
    public void valueIsReportTypeThenReportId() {
        // FEATURE's code 0x03 shifted up eight bits, ORed with 0x21, gives 0x0321; RESERVED
        // throws.
        assertEquals(0x0321, param(ReportType.FEATURE, ControlState.REPORT).getValue());
        assertThrows(IllegalStateException.class, () -> param(ReportType.RESERVED, ControlState.REPORT).getValue());
        // A custom code set through fromCode is kept.
        assertEquals(0x0521, param(ReportType.fromCode((byte) 0x05), ControlState.REPORT).getValue());
    }
}
