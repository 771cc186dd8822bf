/*
 * Six-digit bank codes, sorted by constant name. Each value fits EmvQrBuilder.build's bankId
 * argument, where it becomes subfield 00 inside subfield 01 of field 38.
 */
package com.mividex.qrspk;

public final class BankId {
    /**
     * Each value has six characters, so tlv("00", id) is always "0006" plus the code, ten
     * characters. For example, "970425" gives "0006970425".
     */
    public static final String ABBANK = "970425";
    public static final String ACB = "970416";
    public static final String AGRIBANK = "970405";
    public static final String BAC_A_BANK = "970409";
    public static final String BAO_VIET_BANK = "970438";
    public static final String BIDV = "970418";
    public static final String CAKE = "546034";
    public static final String CB_BANK = "970444";
    public static final String CIMB = "422589";
    public static final String CITIBANK = "533948";
    public static final String COOP_BANK = "970446";
    public static final String DBS_BANK = "796500";
    public static final String DONG_A_BANK = "970406";
    public static final String EXIM_BANK = "970431";
    public static final String GP_BANK = "970408";
    public static final String HDBANK = "970437";
    public static final String HONG_LEONG = "970442";
    public static final String HSBC = "458761";
    /**
     * IBK_HCM and IBK_HN hold separate codes, and so do the KEB_HANA and KOOKMIN pairs; one name
     * cannot stand in for its pair.
     */
    public static final String IBK_HCM = "970456";
    public static final String IBK_HN = "970455";
    public static final String INDO_VINA_BANK = "970434";
    public static final String KEB_HANA_HCM = "970466";
    public static final String KEB_HANA_HN = "970467";
    public static final String KIEN_LONG_BANK = "970452";
    public static final String KOOKMIN_HCM = "970463";
    public static final String KOOKMIN_HN = "970462";
    /**
     * This and the other codes outside the 9704xx series (CAKE, CIMB, CITIBANK, DBS_BANK, HSBC,
     * MAFC, NONG_HYUP, TIMO, U_BANK, VBSP, VIETTEL_MONEY, VNPT_MONEY) are still six digits, so the
     * "0006" length prefix is the same for them.
     */
    public static final String K_BANK = "668888";
    public static final String LP_BANK = "970449";
    public static final String MAFC = "977777";
    public static final String MB_BANK = "970422";
    public static final String MSB = "970426";
    public static final String NAM_A_BANK = "970428";
    public static final String NCB = "970419";
    public static final String NONG_HYUP = "801011";
    public static final String OCB = "970448";
    public static final String OCEAN_BANK = "970414";
    public static final String PG_BANK = "970430";
    public static final String PUBLIC_BANK = "970439";
    public static final String PV_COM_BANK = "970412";
    public static final String SACOMBANK = "970403";
    public static final String SAIGON_BANK = "970400";
    public static final String SCB = "970429";
    public static final String SEA_BANK = "970440";
    public static final String SHB = "970443";
    public static final String SHINHAN_BANK = "970424";
    public static final String STANDARD_CHARTERED = "970410";
    public static final String TECH_COM_BANK = "970407";
    public static final String TIMO = "963388";
    public static final String TP_BANK = "970423";
    public static final String UNITED_OVERSEAS = "970458";
    public static final String U_BANK = "546035";
    public static final String VBSP = "999888";
    public static final String VIB = "970441";
    public static final String VIETCOMBANK = "970436";
    public static final String VIETINBANK = "970415";
    public static final String VIETTEL_MONEY = "971005";
    public static final String VIET_A_BANK = "970427";
    public static final String VIET_BANK = "970433";
    public static final String VIET_CAPITAL_BANK = "970454";
    public static final String VNPT_MONEY = "971011";
    public static final String VP_BANK = "970432";
    public static final String VRB = "970421";
    /**
     * All values are distinct. A new code must also be six digits, or the tlv length in field 38
     * changes.
     */
    public static final String WOORI = "970457";
}
