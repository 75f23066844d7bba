/*
 * Checks SignalStrengthHelper.getSignalStrength against Robolectric's telephony and connectivity
 * shadows. With no cell info it returns the signal the phone reports, or the LTE RSRP once the
 * active network is LTE. With cell info it picks among the registered cells by the networkindex
 * setting.
 */
package br.com.gartenex.axactwrapper.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.cydalor.axact.AXACT;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SignalStrengthHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TelephonyManager telephonyManager;

    @Before
    public void setUp() {
        // Reading phone state and cell info needs these permissions, so they are granted before
        // each test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private SignalStrengthHelper helper() {
        // One test keeps a single helper across several changes to the phone, so the helper must
        // read the phone's state on each getSignalStrength call.
        return new SignalStrengthHelper(telephonyManager, (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Builds a SignalStrength holding one GSM entry with this RSSI in dBm and sets it on the
     * phone.
     */
    private void phoneSignal(int gsmRssi) {
        CellSignalStrength gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(gsmRssi).build();
        shadowOf(telephonyManager).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(gsm)).build());
    }

    @Test
    public void withoutCellInfoTheListenedSignalIsTaken() {
        // With no cell info, the helper falls back to the signal strength the phone reports.
        shadowOf(telephonyManager).setAllCellInfo(null);
        shadowOf(telephonyManager).setCellLocation(new GsmCellLocation());
        SignalStrengthHelper helper = helper();
        // The phone reports 20 asu.
        phoneSignal(-73);
        // 20 asu is 2 * 20 - 113 = -73 dBm, and that value comes back unchanged.
        assertEquals(-73, helper.getSignalStrength());
        // An unknown GSM signal, 99 asu, reads as 2 * 99 - 113 = 85 and comes back negative.
        phoneSignal(Integer.MAX_VALUE);
        assertEquals(-85, helper.getSignalStrength());
        // A CDMA phone has no GSM cell location; the listened signal still comes back.
        shadowOf(telephonyManager).setCellLocation(new CdmaCellLocation());
        assertEquals(-85, helper.getSignalStrength());
        // On LTE the signal is the LTE RSRP.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        shadowOf(telephonyManager).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())).build());
        assertEquals(-95, helper.getSignalStrength());
    }

    @Test
    public void registeredCellsGiveTheSignalByNetworkIndex() {
        // Not registered, so it is passed over although it comes first and has the strongest
        // signal.
        CellInfo neighbour = CellInfoGsmBuilder.newBuilder().setRegistered(false)
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-51).build()).build();
        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(123456).setTac(7).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build();
        CellInfo wcdma = CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setCid(123456).setLac(9).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-81).build()).build();
        shadowOf(telephonyManager).setAllCellInfo(Arrays.asList(neighbour, lte, wcdma));

        SignalStrengthHelper helper = helper();
        // Before networkindex is set here, the LTE cell, first among the registered cells, gives
        // -95.
        assertEquals(-95, helper.getSignalStrength());
        // The index counts registered cells only: 0 is the LTE cell and 1 the WCDMA cell, whose
        // RSSI of -81 is returned.
        AXACT.configSet("networkindex", "1");
        assertEquals(-81, helper.getSignalStrength());
    }
}
