package phone;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.HashMap;

/**
 * Rates the serving cell into status: 0 ok, 1 uncertain, 2 warning, 3 fake. Device sets 0xFF (no
 * network) and 0xFE (turned off) itself.
 */
public class BSChecker {
    private static final int NET_CLASS_OTHER = 0;
    private static final int NET_CLASS_2G = 2;
    private static final int NET_CLASS_3G_4G = 3;

    public int status = 255;

    private TelephonyManager tm;
    private int lastCid = -1;
    private int lastLac = -1;
    private int lastNetClass = NET_CLASS_OTHER;
    private int lastGsmStatus = 0;
    // cid -> lac of the cells seen so far
    private HashMap<Integer, Integer> seenCells = new HashMap<Integer, Integer>();

    public BSChecker(Context context) {
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Invalid LAC/CID gives 3, a fall from 3G/4G to 2G on a cell change gives 2, a known CID under
     * another LAC gives 1, otherwise 0. A 1 or 2 holds while the phone stays on that cell (same
     * CID, LAC and network class). Unknown (-1) values are not judged.
     */
    public void checkGSM(GsmCellLocation cell, Location location) {
        int cid = cell.getCid();
        int lac = cell.getLac();
        int netClass = netClass(tm.getNetworkType());
        boolean known = cid != -1 && lac != -1;
        Integer seenLac = seenCells.get(cid);
        boolean sameCell = cid == lastCid && lac == lastLac && netClass == lastNetClass;

        if (lac == 0 || lac == 0xFFFE || lac == 0xFFFF || cid == 0)
            status = 3;
        else if (sameCell && (lastGsmStatus == 1 || lastGsmStatus == 2))
            status = lastGsmStatus;
        else if (known && lastNetClass == NET_CLASS_3G_4G && netClass == NET_CLASS_2G
                && (cid != lastCid || lac != lastLac))
            status = 2;
        else if (known && seenLac != null && seenLac != lac)
            status = 1;
        else
            status = 0;

        lastCid = cid;
        lastLac = lac;
        lastNetClass = netClass;
        lastGsmStatus = status;
        if (known && status != 3)
            seenCells.put(cid, lac);
    }

    /**
     * Called only when checkGSM gave 0. An impossible MCC/MNC gives 3; a network other than the
     * SIM's while not roaming gives 1.
     */
    public void checkMCC_MNC(int mcc, int mnc, Location location) {
        if (mcc < 200 || mcc > 799 || mnc < 0) {
            status = 3;
            return;
        }
        String sim = tm.getSimOperator(); // "MCCMNC"
        if (sim == null || sim.length() <= 3 || tm.isNetworkRoaming())
            return;
        if (Integer.parseInt(sim.substring(0, 3)) != mcc || Integer.parseInt(sim.substring(3)) != mnc)
            status = 1;
    }

    private static int netClass(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NET_CLASS_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NET_CLASS_3G_4G;
        }
        return NET_CLASS_OTHER;
    }
}
