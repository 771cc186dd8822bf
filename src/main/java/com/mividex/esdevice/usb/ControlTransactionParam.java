/*
 * Holds the fields of one USB HID class control transfer for ControlTransport: request type,
 * request code, wValue, wIndex and timeout, for writes from host to device and reads back. The
 * ControlState picks the request pair (report, idle or protocol) and getValue packs the report
 * type with the report id.
 */
package com.mividex.esdevice.usb;

import appcore.HexUtil;
import usb.ControlParam;

public class ControlTransactionParam implements ControlParam {
    private ReportType reportType;
    private ControlState state;
    private byte reportId;
    private int index;
    private int timeout;

    /**
     * getIndex returns index, which ControlTransport uses both as wIndex and as the interface
     * index.
     */
    public ControlTransactionParam(ReportType reportType, ControlState controlState, byte reportID, short index, int timeout) {
        this.reportType = reportType;
        state = controlState;
        reportId = reportID;
        this.index = index;
        this.timeout = timeout;
    }

    @Override
    public int getWriteRequest() {
        // HID class requests: 0x09 SET_REPORT, 0x0A SET_IDLE, 0x0B SET_PROTOCOL.
        switch (state){
            case REPORT:
                return 0x09;
            case IDLE:
                return 0x0A;
            case PROTOCOL:
                return 0x0B;
            default:
                return 0x09;
        }
    }

    @Override
    public int getReadRequestType() {
        // 0xA1 means device-to-host, class request, interface recipient; 0x21 below is the
        // host-to-device form.
        return 0xA1;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public int getWriteRequestType() {
        return 0x21;
    }

    @Override
    public int getReadRequest() {
        // Read side: 0x01 GET_REPORT, 0x02 GET_IDLE, 0x03 GET_PROTOCOL.
        switch (state){
            case IDLE:
                return 0x02;
            case PROTOCOL:
                return 0x03;
            default:
                return 0x01;
        }
    }

    @Override
    public int getTimeout() {
        // Milliseconds, passed straight to controlTransfer.
        return timeout;
    }

    /**
     * GET_REPORT/SET_REPORT中value值的high byte是reportType，low byte是報表id。
     * @return 报表类型和ID拼接成的值
     */
    @Override
    public int getValue() {
        // Rejects a report type whose code is 0xFF, the value RESERVED carries until fromCode
        // sets another.
        if (reportType.code == (byte) 0xFF){
            throw new IllegalStateException("The value of report type RESERVE is not initialized");
        }
        return HexUtil.buildReportValue(reportType.code, reportId);
    }

    public enum ReportType{
        INPUT((byte)0x01),
        OUTPUT((byte)0x02),
        FEATURE((byte)0x03),
        RESERVED((byte)0xFF);

        byte code;

        ReportType(byte code){
            this.code = code;
        }

        /**
         * Returns the single RESERVED constant with its code overwritten, so every holder of
         * RESERVED sees the code from the latest call.
         */
        public static ReportType fromCode(byte code){
            ReportType type = RESERVED;
            type.code = code;
            return type;
        }
    }

    public enum ControlState{
        REPORT,
        IDLE,
        PROTOCOL
    }
}
