/*
 * Gathers the serving cell's identity and signal strength from the telephony APIs. A
 * PhoneStateListener registered in the constructor updates rssi on signal changes, but only when
 * per-cell info is unavailable. getSignalStrength first refreshes cellId, enb, lac, tac and
 * usually rssi through getLocation, which uses getAllCellInfo or falls back to GsmCellLocation. It
 * then returns rssi as a non-positive value. These fields are shared by the listener and the
 * refresh path and keep their last values between calls.
 */
package br.com.gartenex.axactwrapper.plugin;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.cydalor.axact.AXACT;

import java.lang.reflect.Method;
import java.util.List;

public class SignalStrengthHelper {
    private static final String LOG_TAG = SignalStrengthHelper.class.getName();
    /**
     * Name of a SignalStrength method located by reflection in getSignalStrengthLTE.
     */
    private static final String LTE_SIGNAL_STRENGTH = "getLteSignalStrength";

    private TelephonyManager telephonyManager;
    private ConnectivityManager connectivityManager;

    /**
     * These start as "0"; cellId and enb are never reset, so they keep earlier values when a later
     * lookup does not overwrite them.
     */
    private String cellId = "0";
    private String enb = "0";
    private String lac = "0";
    private String tac = "0";
    private int rssi = 0;

    /* Get the Signal strength */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {

        // Invokes the first public SignalStrength method with that name and returns its result;
        // returns 0 when none exists or the call throws.
        private int getSignalStrengthLTE(SignalStrength signalStrength) {
            int asu = 0;
            try {
                Method[] methods = android.telephony.SignalStrength.class.getMethods();
                for (Method mthd : methods) {
                    if (mthd.getName().equals(LTE_SIGNAL_STRENGTH)) {
                        asu = (Integer) mthd.invoke(signalStrength);
                        break;
                    }
                }
            } catch (Exception e) {
            }
            return asu;
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength sStrength) {
            // Only this legacy path updates rssi here: on API 17 and later with non-null cell
            // info, processCellInfo supplies rssi instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || telephonyManager.getAllCellInfo() == null) {
                if (getWANMode() == "4G") {
                    // 4G LTE
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From API 29 toString no longer lists the values by position: take the RSRP.
                        for (CellSignalStrengthLte lte : sStrength.getCellSignalStrengths(CellSignalStrengthLte.class)) {
                            // If several LTE entries are reported, the last one's RSRP is kept.
                            rssi = lte.getRsrp();
                        }
                    } else {
                        String signalInfo = sStrength.toString();
                        String[] parts = signalInfo.split(" ");
                        // Reads the tenth space-separated token; too few tokens or a non-integer
                        // token throws out of the callback.
                        rssi = Integer.parseInt(parts[9]);
                    }
                } else {
                    // 3G/2G/1X
                    int asu = sStrength.getGsmSignalStrength();
                    // Converts GSM ASU to dBm, e.g. asu 15 gives 2*15-113 = -83.
                    rssi = (2 * asu) - 113;
                }
            }
        }
    };

    public SignalStrengthHelper(TelephonyManager tm, ConnectivityManager cm) {
        this.telephonyManager = tm;
        this.connectivityManager = cm;
        // From here on the listener can rewrite rssi whenever the platform reports new signal
        // strengths.
        this.telephonyManager.listen(mPhoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    /**
     * Resets only lac and tac; cellId, enb and rssi keep previous values until a registered cell
     * overwrites them.
     */
    private void processCellInfo(List<CellInfo> cellInfo) {
        lac = "0";
        tac = "0";
        // The strict > means API 17 itself falls to the else branch and uses getCellLocation, even
        // though getLocation called this method for it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && cellInfo != null) {
            for (CellInfo c: cellInfo) {
                // Unregistered, neighbouring cells are skipped.
                if (!c.isRegistered()) continue;

                if (c instanceof CellInfoCdma) {
                    // get cellId and signal strength
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        CellInfoCdma cdma = (CellInfoCdma)c;
                        cellId = String.valueOf(cdma.getCellIdentity().getBasestationId());
                        rssi = cdma.getCellSignalStrength().getDbm();
                    }
                } else if (c instanceof CellInfoGsm) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        CellInfoGsm gsm = (CellInfoGsm) c;
                        lac = String.valueOf(gsm.getCellIdentity().getLac());
                        int ci = gsm.getCellIdentity().getCid();
                        cellId = String.valueOf(ci);
                        // Example: ci 2345678 has seven digits, so it becomes 2345678 & 0xffff =
                        // 51918.
                        if (cellId.length() > 5) {
                            cellId = String.valueOf(ci & 0xffff);  // CID is last 16 bit
                        }

                        rssi = gsm.getCellSignalStrength().getDbm();
                    }
                } else if (c instanceof CellInfoWcdma) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        CellInfoWcdma wcdma = (CellInfoWcdma) c;
                        CellIdentityWcdma identityWcdma = wcdma.getCellIdentity();
                        lac = String.valueOf(identityWcdma.getLac());
                        int ci = identityWcdma.getCid();
                        cellId = String.valueOf(ci);
                        if (cellId.length() > 5) {
                            cellId = String.valueOf(ci & 0xffff);  // CID is last 16 bit
                        }
                        rssi = wcdma.getCellSignalStrength().getDbm();
                    }
                } else if (c instanceof CellInfoLte) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        CellInfoLte lte = (CellInfoLte) c;
                        CellIdentityLte identityLte = lte.getCellIdentity();
                        tac = String.valueOf(identityLte.getTac());
                        int ci = identityLte.getCi();
                        cellId = String.valueOf(ci);
                        Log.d(LOG_TAG, "CellID: " + cellId);
                        if (cellId.length() > 5) { // Provide eNB and cellID
                            Log.d(LOG_TAG, "CellID length is greater than 5");
                            // Example: ci 2345678 gives cellId 2345678 & 0xff = 206 and enb
                            // 2345678 >> 8 = 9162; with five digits or fewer, enb keeps its
                            // earlier value.
                            cellId = String.valueOf(ci & 0xff);
                            enb = String.valueOf(ci >> 8);
                        }
                        Log.d(LOG_TAG, "eNB: " + enb);
                        rssi = lte.getCellSignalStrength().getDbm();
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Other cell types are only logged and change none of the fields.
                    Log.d(LOG_TAG, c.getClass().getName() + " - " + c.toString());
                }

                // With network index 0, use the first registered CellInfo and leave the loop
                if (AXACT.getNetworkIndex() == 0) {
                    Log.d(LOG_TAG, "Using the first CellInfo. getNetworkIndex: " + AXACT.getNetworkIndex());
                    break;
                }
            }

            // A cellId of "-1" after the loop triggers the GsmCellLocation fallback.
            if (cellId.equals("-1")) {
                getCellLocation();
            }
        } else {
            Log.d(LOG_TAG, "CellInfo is null");
            getCellLocation();
        }
    }

    /**
     * Maps the active network's subtype to "2G", "3G" or "4G", with unlisted subtypes counted as
     * "2G". Returns "WiFi" when the active network is Wi-Fi, whatever its subtype. With no active
     * network, the type stays mobile and the subtype comes from the telephony manager.
     */
    private String getWANMode() {
        NetworkInfo mNetwork = this.connectivityManager.getActiveNetworkInfo();

        int networkType = ConnectivityManager.TYPE_MOBILE;
        int subType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

        if (mNetwork != null) {
            networkType = mNetwork.getType();
            subType = mNetwork.getSubtype();
        } else {
            subType = this.telephonyManager.getNetworkType();
        }
        String modeStr = "";

        switch (subType) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                modeStr = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                modeStr = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                modeStr = "4G";
                break;
            default:
                modeStr = "2G";
                break;
        }

        if (networkType == ConnectivityManager.TYPE_WIFI) {
            modeStr = "WiFi";
        }

        return modeStr;
    }

    /**
     * Fallback through GsmCellLocation. It resets lac and tac, then fills one of them plus cellId,
     * and returns the cell id. Without a GsmCellLocation (no service, or a CDMA phone) it returns -1
     * and cellId keeps its value.
     */
    private int getCellLocation() {
        CellLocation cellLocation = this.telephonyManager.getCellLocation();
        Log.d(LOG_TAG, "Using CellLocation");

        int cid = -1;
        tac = "0";
        lac = "0";
        if (!(cellLocation instanceof GsmCellLocation)) return cid;
        GsmCellLocation mGsmCellLoc = (GsmCellLocation) cellLocation;

        // With tac just reset to "0", the branch depends on the WAN mode alone. Any mode other
        // than "4G" reads a 16-bit cell id and lac, while "4G" keeps the last 8 bits and stores
        // the area code as tac.
        if (getWANMode() != "4G" && (tac == "0" || lac != "0")) {
            cid = mGsmCellLoc.getCid();
            if (String.valueOf(cid).length() > 5) { // Support UMTS & Edge
                cid = mGsmCellLoc.getCid() & 0xffff;  // CID is last 16 bit
            }
            lac = String.valueOf(mGsmCellLoc.getLac());
        } else {
            cid = mGsmCellLoc.getCid();
            if (String.valueOf(cid).length() > 5) { // Provide eNB and cellID
                // Example: cid 2345678 becomes 2345678 & 0xff = 206; unlike processCellInfo, enb
                // is not updated here.
                cid = mGsmCellLoc.getCid() & 0xff;  // CID is last 8 bit
            }
            tac = String.valueOf(mGsmCellLoc.getLac());
        }

        cellId = Integer.toString(cid);

        return cid;
    }

    /**
     * API 17 and later use getAllCellInfo; older versions go straight to GsmCellLocation.
     */
    private void getLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            List<CellInfo> lst = this.telephonyManager.getAllCellInfo();
            processCellInfo(lst);
        } else {
            getCellLocation();
        }
    }

    /**
     * Refreshes the cell fields before reading rssi, then flips any positive value to negative,
     * e.g. 85 becomes -85; if nothing ever set rssi, the result is 0.
     */
    public int getSignalStrength() {
        this.getLocation();

        if (rssi > 0) {
            rssi = 0 -  rssi;
        }

        return rssi;
    }
}
