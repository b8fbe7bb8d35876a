/*
 * Static helpers read radio, Wi-Fi, traffic and package details from Android services and copy
 * them into a caller-supplied JSONObject under numeric string keys. Most of them also return the
 * value, or a readable text form of it, for display. The class keeps no state of its own, so the
 * only thing calls share is that JSONObject, where a later put under the same key replaces an
 * earlier one. Nearly every writer skips the JSON step when the object is null, and prints then
 * swallows any JSONException, so a failed put never stops the rest of a method.
 * putNeighboringCells and putAllCellInfo build one text line per cell and also pick out the cell
 * that matches the identifiers the caller passes in.
 */
package hp.jzmediz.speedmeter4g;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoCollector {
    /**
     * Maps a dBm reading linearly onto 0..100 and clamps at both ends. A reading of -100 or lower
     * gives 0, -50 or higher gives 100, and -75 gives (-75 + 100) × 2 = 50, so each dBm step is
     * worth two percent.
     */
    public static int dbmToPercent(int dbm) {
        if (dbm <= -100)
            return 0;
        else if (dbm >= -50)
            return 100;
        else
            return (dbm + 100) * 2;
    }

    /**
     * Finds getDbm among SignalStrength's public methods by name and invokes it reflectively, so
     * no compile-time reference to that method is needed. If no method matches or the call throws,
     * the default 99 is returned; if several methods share the name, the last one invoked sets the
     * value.
     */
    public static int getSignalDbm(SignalStrength signalStrength) {
        Integer signalDbm = 99;
        try {
            Method[] methods = android.telephony.SignalStrength.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals("getDbm"))
                    signalDbm = (Integer) method.invoke(signalStrength);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return signalDbm;
    }

    /**
     * Uses the same reflective lookup as getSignalDbm, here for getAsuLevel; 99 comes back when
     * the method is absent or its call fails.
     */
    public static int getSignalAsuLevel(SignalStrength signalStrength) {
        Integer asu = 99;
        try {
            Method[] methods = android.telephony.SignalStrength.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals("getAsuLevel"))
                    asu = (Integer) method.invoke(signalStrength);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return asu;
    }

    /**
     * Uses the same reflective pattern for getLevel, except that the fallback is -1 rather than
     * 99, so -1 marks a lookup that found nothing or failed.
     */
    public static int getSignalLevel(SignalStrength signalStrength) {
        Integer level = -1;
        try {
            Method[] methods = android.telephony.SignalStrength.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals("getLevel"))
                    level = (Integer) method.invoke(signalStrength);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return level;
    }

    /**
     * typeMeasurement picks the scale for the current Wi-Fi RSSI. Value 0 keeps raw dBm, 1 goes
     * through dbmToPercent, and 2 asks WifiManager for one of 21 levels (0..20) and multiplies by
     * 5, giving 0..100 in steps of 5, so level 13 becomes 65. Any other value returns 0. Only the
     * raw-dBm mode is written to the JSON, under key 21.
     */
    @SuppressWarnings("deprecation")
	public static int putWifiRssi(Context context, WifiInfo wifiInfo, int typeMeasurement, JSONObject jsonRow) {
        int result = 0;
        switch (typeMeasurement) {
            case 0:
                result = wifiInfo.getRssi();
                break;
            case 1:
                result = dbmToPercent(wifiInfo.getRssi());
                break;
            case 2:
                result = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 21) * 5;
                break;
        }

        if ((typeMeasurement == 0) && (jsonRow != null)) {
            try {
                jsonRow.put("21", result);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Sums received and sent bytes per running process via TrafficStats into one overall total and
     * three groups matched by exact lower-cased process name. The results go to keys 28 to 35. The
     * text summary is built inside the same null check as the JSON writes, so a null jsonRow
     * yields an empty string even though the sums are still computed.
     */
    public static String collectAppTraffic(Activity activity, JSONObject jsonRow) {
        String trafficData = "";
        long totalRxYoutube = 0L;
        long totalTxYoutube = 0L;
        long totalRxFacebook = 0L;
        long totalTxFacebook = 0L;
        long totalRxBrowsers = 0L;
        long totalTxBrowsers = 0L;
        long totalRx = 0L;
        long totalTx = 0L;

        String[] nameBrowsers = new String[]{
                "com.android.browser", "com.dolphin.browser.engine", "com.android.chrome", "mobi.mgeek.TunnyBrowser",
                "com.dolphin.browser.zero", "org.mozilla.firefox", "com.opera.mini.native", "com.opera.browser",
                "com.opera.mini.native.beta", "com.tencent.ibibo.mtt", "com.uc.browser.en", "com.yandex.browser",
                "com.ksmobile.cb", "org.mozilla.firefox_beta", "com.apusapps.browser", "com.baidu.browser.inter",
                "com.cloudmosa.puffinFree", "com.mx.browser", "com.ilegendsoft.mercury", "com.sec.android.app.sbrowser"
        };

        // Only processes running at the moment of the call are listed, so an app with no live
        // process contributes nothing to any total.
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            long rxDataActivity = TrafficStats.getUidRxBytes(process.uid);
            long txDataActivity = TrafficStats.getUidTxBytes(process.uid);
            // A counter pair is counted only when both sides are non-negative, which keeps
            // TrafficStats.UNSUPPORTED (-1) out of every sum.
            if (rxDataActivity >= 0 && txDataActivity >= 0) {
                totalRx += rxDataActivity;
                totalTx += txDataActivity;
            }
            // This group's totals are assigned rather than added, so if more than one process has
            // this name, the last one in the list wins. The two names checked below are instead
            // added into one shared pair.
            if (process.processName.toLowerCase(Locale.getDefault()).equals("com.google.android.youtube")) {
                if (rxDataActivity >= 0 && txDataActivity >= 0) {
                    totalRxYoutube = rxDataActivity;
                    totalTxYoutube = txDataActivity;
                }
            }
            if (process.processName.toLowerCase(Locale.getDefault()).equals("com.facebook.katana")) {
                if (rxDataActivity >= 0 && txDataActivity >= 0) {
                    totalRxFacebook += rxDataActivity;
                    totalTxFacebook += txDataActivity;
                }
            }
            if (process.processName.toLowerCase(Locale.getDefault()).equals("com.facebook.lite")) {
                if (rxDataActivity >= 0 && txDataActivity >= 0) {
                    totalRxFacebook += rxDataActivity;
                    totalTxFacebook += txDataActivity;
                }
            }
            // Both sides are lower-cased before comparing, so mixed-case entries in nameBrowsers
            // still match. No two entries coincide, so a process adds to the browser totals at
            // most once.
            for (String browser : nameBrowsers) {
                if (process.processName.toLowerCase(Locale.getDefault()).equals(browser.toLowerCase(Locale.getDefault()))) {
                    if (rxDataActivity >= 0 && txDataActivity >= 0) {
                        totalRxBrowsers += rxDataActivity;
                        totalTxBrowsers += txDataActivity;
                    }
                }
            }
        }

        if (jsonRow != null) {
            try {
                jsonRow.put("28", totalRxYoutube);
                jsonRow.put("29", totalTxYoutube);
                jsonRow.put("30", totalRxFacebook);
                jsonRow.put("31", totalTxFacebook);
                jsonRow.put("32", totalRxBrowsers);
                jsonRow.put("33", totalTxBrowsers);
                jsonRow.put("34", totalRx);
                jsonRow.put("35", totalTx);

                trafficData = "TOTAL YOUTUBE RECEIVED: " + Long.toString(totalRxYoutube) + "\n";
                trafficData += "TOTAL YOUTUBE SEND: " + Long.toString(totalTxYoutube) + "\n";
                trafficData += "TOTAL FACEBOOK RECEIVED: " + Long.toString(totalRxFacebook) + "\n";
                trafficData += "TOTAL FACEBOOK SEND: " + Long.toString(totalTxFacebook) + "\n";
                trafficData += "TOTAL BROWSERS RECEIVED: " + Long.toString(totalRxBrowsers) + "\n";
                trafficData += "TOTAL BROWSERS SEND: " + Long.toString(totalTxBrowsers) + "\n";
                trafficData += "TOTAL PROCESSES RECEIVED: " + Long.toString(totalRx) + "\n";
                trafficData += "TOTAL PROCESSES SEND: " + Long.toString(totalTx) + "\n";
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return trafficData;
    }

    /**
     * Prefers the ISO country of the registered network, then the default locale's language code,
     * and returns "unknown" only when both are empty. The result can therefore be either a country
     * code or a language code, and a value like "es" could be either.
     */
    public static String getNetworkCountryOrLanguage(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
            return telephonyManager.getNetworkCountryIso();
        } else {
            if (!TextUtils.isEmpty(Locale.getDefault().getLanguage()))
                return Locale.getDefault().getLanguage();
            else
                return "unknown";
        }
    }

    /**
     * Reads the serving cell location according to the phone type and returns text with an HTML
     * line break before each field. GSM phones write LAC, CID and PSC to keys 15, 16 and 45. CDMA
     * phones write the base station's latitude and longitude, joined by a space, to key 15, the
     * base station id to key 16 and 0 to key 45. Any other phone type, or a null location, leaves
     * the JSON untouched and returns "". Each cast relies on getCellLocation returning the
     * subclass that matches the reported phone type.
     */
    public static String putCellLocation(Context context, JSONObject jsonRow, int lacSelected, int cidSelected) {
        String result = "";

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
            GsmCellLocation gsmCellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
            if (gsmCellLocation != null) {
                result += "<br>LAC: " + Integer.toString(gsmCellLocation.getLac());
                result += "<br>CID: " + Integer.toString(gsmCellLocation.getCid());
                result += "<br>PSC: " + Integer.toString(gsmCellLocation.getPsc());

                int psc = gsmCellLocation.getPsc();
                if (jsonRow != null) {
                    try {
                        jsonRow.put("15", gsmCellLocation.getLac());
                        jsonRow.put("16", gsmCellLocation.getCid());
                        jsonRow.put("45", psc);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
            CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) telephonyManager.getCellLocation();
            if (cdmaCellLocation != null) {
                result += "<br>BS ID: " + Integer.toString(cdmaCellLocation.getBaseStationId());
                result += "<br>NET ID: " + Integer.toString(cdmaCellLocation.getNetworkId());
                result += "<br>SYS ID: " + Integer.toString(cdmaCellLocation.getSystemId());

                int psc = 0;

                if (jsonRow != null) {
                    try {
                        // The coordinates are stored as a string such as "123 -456", while the GSM
                        // branch stores an integer under the same key, so readers of key 15 must
                        // accept both types.
                        jsonRow.put("15", Integer.toString(cdmaCellLocation.getBaseStationLatitude()) + " " + Integer.toString(cdmaCellLocation.getBaseStationLongitude()));
                        jsonRow.put("16", cdmaCellLocation.getBaseStationId());
                        jsonRow.put("45", psc);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Generic form of the put-or-empty pattern that the SIM and operator helpers repeat inline. A
     * non-empty value is stored under key and returned; a null or empty one stores "" and returns
     * "". Nothing is written when jsonRow is null or key is empty, but the return value is the
     * same either way.
     */
    public static String putStringOrEmpty(String stringValue, JSONObject jsonRow, String key) {
        String result = "";
        if (!TextUtils.isEmpty(stringValue)) {
            if (jsonRow != null && !TextUtils.isEmpty(key)) {
                try {
                    jsonRow.put(key, stringValue);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            result = stringValue;
        } else {
            if (jsonRow != null && !TextUtils.isEmpty(key)) {
                try {
                    jsonRow.put(key, "");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Stores roaming as the string "1" or "0" under key 39, not as a boolean or an int.
     */
    public static void putRoaming(Context context, JSONObject jsonRow) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (jsonRow != null && telephonyManager != null) {
            try {
                if (telephonyManager.isNetworkRoaming()) {
                    jsonRow.put("39", "1");
                } else {
                    jsonRow.put("39", "0");
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Stores Build.VERSION.RELEASE, the user-visible version string, under key 38.
     */
    public static void putOsVersion(JSONObject jsonRow) {
        if (jsonRow != null) {
            try {
                jsonRow.put("38", Build.VERSION.RELEASE);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the caller's status code under key 26; putStatusCode27 does the same for key 27.
     */
    public static void putStatusCode26(JSONObject jsonRow, int statusCode) {
        if (jsonRow != null) {
            try {
                jsonRow.put("26", statusCode);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns ten times the package's versionCode plus 2. For example, versionCode 7 gives 72, and
     * a package lookup that throws NameNotFoundException gives 2.
     */
    public static int getVersionCodeEncoded(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            versionCode = 0;
        }
        return 10 * versionCode + 2;
    }

    /**
     * Stores the TelephonyManager device id under key 1, or "" when it is null or empty, and
     * returns the same value. getDeviceId is called twice: once for the emptiness check and once
     * for the value.
     */
    public static String putDeviceId(Context context, JSONObject jsonRow) {
        String deviceId = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getDeviceId())) {
            deviceId = telephonyManager.getDeviceId();
            if (jsonRow != null) {
                try {
                    jsonRow.put("1", deviceId);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (jsonRow != null) {
                try {
                    jsonRow.put("1", ""); // IMEI
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return deviceId;
    }

    /**
     * Lists every neighbouring cell, numbered from 1. A neighbour whose CID equals cellId, or
     * whose PSC equals psc, writes keys 17 and 46. When several match, the last one overwrites
     * the earlier ones.
     */
    public static String putNeighboringCells(Context context, JSONObject jsonRow, int cellId, int psc) {
        String result = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<android.telephony.NeighboringCellInfo> neighboringCellInfos = telephonyManager.getNeighboringCellInfo();
        // A null or empty neighbour list returns "" and leaves keys 17 and 46 unset.
        if ((neighboringCellInfos != null) && (!neighboringCellInfos.isEmpty())) {
            int i = 1;
            for (NeighboringCellInfo info : neighboringCellInfos) {
                // The post-increment prints the current number and then advances it, so the first
                // neighbour's line starts with "1) CID: ".
                result += i++ + ") CID: " + info.getCid();
                result += " | LAC: " + info.getLac();
                result += " | NET_TYPE: " + info.getNetworkType();
                result += " | PSC: " + info.getPsc();
                result += " | RSSI: " + info.getRssi() + "\n";
                if ((jsonRow != null) && ((cellId == info.getCid()) || (psc == info.getPsc()))) {
                    try {
                        jsonRow.put("17", info.getRssi());
                        jsonRow.put("46", info.getPsc());
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return result;
    }


    /**
     * Reads the device-wide mobile and total byte counters from TrafficStats and writes them, plus
     * the derived Wi-Fi share, under keys 9 to 14. Keys 13 and 14 get the mobile counters as read,
     * so an unsupported one is stored as TrafficStats.UNSUPPORTED.
     */
    public static void putTrafficTotals(JSONObject jsonRow) {
        long mobileTx = TrafficStats.getMobileTxBytes();
        long mobileRx = TrafficStats.getMobileRxBytes();
        long totalTx = TrafficStats.getTotalTxBytes();
        long totalRx = TrafficStats.getTotalRxBytes();
        // Written unless every counter is unsupported
        if (mobileTx != TrafficStats.UNSUPPORTED || mobileRx != TrafficStats.UNSUPPORTED
                || totalTx != TrafficStats.UNSUPPORTED || totalRx != TrafficStats.UNSUPPORTED) {
            // The Wi-Fi share is derived as total minus mobile, an unsupported mobile counter
            // counting as 0. For example, totalTx 1000 and mobileTx 300 give wifiTx 700.
            long wifiTx = totalTx - Math.max(mobileTx, 0);
            long wifiRx = totalRx - Math.max(mobileRx, 0);
            if (jsonRow != null) {
                try {
                    // Within each pair, received comes before sent: 9 and 10 hold the totals, 11
                    // and 12 the Wi-Fi share, 13 and 14 the mobile counters.
                    jsonRow.put("9", totalRx);
                    jsonRow.put("10", totalTx);
                    jsonRow.put("11", wifiRx);
                    jsonRow.put("12", wifiTx);
                    jsonRow.put("13", mobileRx);
                    jsonRow.put("14", mobileTx);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public static void putStatusCode27(JSONObject jsonRow, int statusCode) {
        if (jsonRow != null) {
            try {
                jsonRow.put("27", statusCode);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the raw versionCode as a decimal string, or "0" if the package lookup fails; unlike
     * getVersionCodeEncoded, no scaling is applied.
     */
    public static String getVersionCodeString(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            versionCode = 0;
        }
        return Integer.toString(versionCode);
    }

    /**
     * Applies the same put-or-empty pattern as putDeviceId to the subscriber id, under key 2.
     */
    public static String putSubscriberId(Context context, JSONObject jsonRow) {
        String result = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getSubscriberId())) {
            result = telephonyManager.getSubscriberId();
            if (jsonRow != null) {
                try {
                    jsonRow.put("2", result);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (jsonRow != null) {
                try {
                    jsonRow.put("2", "");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Lists every cell from getAllCellInfo, which needs API 17, as one paragraph per cell, and
     * prefixes "*" to cells reported as registered. The caller's cellId is compared with the base
     * station id for CDMA, the CID for WCDMA and GSM, and the CI for LTE. A match writes dBm to
     * key 18, ASU to key 19 and the technology name to key 20. Key 47 gets the PSC for WCDMA and
     * GSM and the string "0" for CDMA and LTE. If several cells match, the last one wins. Below
     * API 17 the result is "".
     */
    @SuppressLint("NewApi")
    public static String putAllCellInfo(Context context, JSONObject jsonRow, int cellId, int psc) {
        String result = "";
        // Muestra todas las celdas
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
            if (allCellInfo != null && !allCellInfo.isEmpty()) {
                int i = 1;
                for (CellInfo item : allCellInfo) {
                    if (item instanceof CellInfoCdma) {
                        CellInfoCdma cellCdma = (CellInfoCdma) item;
                        if (cellCdma.isRegistered()) result += "*";
                        result += i + ") TIMESTAMP: " + cellCdma.getTimeStamp();
                        result += " | BASE STATION ID: " + cellCdma.getCellIdentity().getBasestationId();
                        result += " | LATITUDE: " + cellCdma.getCellIdentity().getLatitude();
                        result += " | LONGITUDE: " + cellCdma.getCellIdentity().getLongitude();
                        result += " | NETWORK ID: " + cellCdma.getCellIdentity().getNetworkId();
                        result += " | SYSTEM ID: " + cellCdma.getCellIdentity().getSystemId();
                        result += " | SIGNAL: " + cellCdma.getCellSignalStrength().getDbm() + " dBm (ASU " + cellCdma.getCellSignalStrength().getAsuLevel() + ")" + "\n\n";
                        if (jsonRow != null) {
                            if (cellId == cellCdma.getCellIdentity().getBasestationId()) {
                                try {
                                    jsonRow.put("18", cellCdma.getCellSignalStrength().getDbm());
                                    jsonRow.put("19", cellCdma.getCellSignalStrength().getAsuLevel());
                                    jsonRow.put("20", "cdma");
                                    jsonRow.put("47", "0");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && item instanceof CellInfoWcdma) {
                        CellInfoWcdma cellWcdma = (CellInfoWcdma) item;
                        if (cellWcdma.isRegistered()) result += "*";
                        result += i + ") TIMESTAMP: " + cellWcdma.getTimeStamp();
                        result += " | CID: " + cellWcdma.getCellIdentity().getCid();
                        result += " | LAC: " + cellWcdma.getCellIdentity().getLac();
                        result += " | MCC: " + cellWcdma.getCellIdentity().getMcc();
                        result += " | MNC: " + cellWcdma.getCellIdentity().getMnc();
                        result += " | PSC: " + cellWcdma.getCellIdentity().getPsc();
                        result += " | SIGNAL: " + cellWcdma.getCellSignalStrength().getDbm() + " dBm (ASU " + cellWcdma.getCellSignalStrength().getAsuLevel() + ")" + "\n\n";
                        if (jsonRow != null) {
                            if (cellId == cellWcdma.getCellIdentity().getCid()) {
                                try {
                                    jsonRow.put("18", cellWcdma.getCellSignalStrength().getDbm());
                                    jsonRow.put("19", cellWcdma.getCellSignalStrength().getAsuLevel());
                                    jsonRow.put("20", "wcdma");
                                    jsonRow.put("47", cellWcdma.getCellIdentity().getPsc());
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } else if (item instanceof CellInfoGsm) {
                        CellInfoGsm cellGsm = (CellInfoGsm) item;
                        if (cellGsm.isRegistered()) result += "*";
                        result += i + ") TIMESTAMP: " + cellGsm.getTimeStamp();
                        result += " | CID: " + cellGsm.getCellIdentity().getCid();
                        result += " | LAC: " + cellGsm.getCellIdentity().getLac();
                        result += " | MCC: " + cellGsm.getCellIdentity().getMcc();
                        result += " | MNC: " + cellGsm.getCellIdentity().getMnc();
                        result += " | PSC: " + cellGsm.getCellIdentity().getPsc();
                        result += " | SIGNAL: " + cellGsm.getCellSignalStrength().getDbm() + " dBm (ASU " + cellGsm.getCellSignalStrength().getAsuLevel() + ")" + "\n\n";
                        if (jsonRow != null) {
                            if (cellId == cellGsm.getCellIdentity().getCid()) {
                                try {
                                    jsonRow.put("18", cellGsm.getCellSignalStrength().getDbm());
                                    jsonRow.put("19", cellGsm.getCellSignalStrength().getAsuLevel());
                                    jsonRow.put("20", "gsm");
                                    jsonRow.put("47", cellGsm.getCellIdentity().getPsc());
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } else if (item instanceof CellInfoLte) {
                        CellInfoLte cellLte = (CellInfoLte) item;
                        if (cellLte.isRegistered()) result += "*";
                        result += i + ") TIMESTAMP: " + cellLte.getTimeStamp();
                        result += " | CI: " + cellLte.getCellIdentity().getCi();
                        result += " | TAC: " + cellLte.getCellIdentity().getTac();
                        result += " | MCC: " + cellLte.getCellIdentity().getMcc();
                        result += " | MNC: " + cellLte.getCellIdentity().getMnc();
                        result += " | PCI: " + cellLte.getCellIdentity().getPci();
                        result += " | SIGNAL: " + cellLte.getCellSignalStrength().getDbm() + " dBm (ASU " + cellLte.getCellSignalStrength().getAsuLevel() + ")" + "\n\n";
                        if (jsonRow != null) {
                            if (cellId == cellLte.getCellIdentity().getCi()) {
                                try {
                                    jsonRow.put("18", cellLte.getCellSignalStrength().getDbm());
                                    jsonRow.put("19", cellLte.getCellSignalStrength().getAsuLevel());
                                    jsonRow.put("20", "lte");
                                    jsonRow.put("47", "0");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    // The counter advances for every entry, including types that no branch
                    // handles, so the printed numbers can skip values.
                    i++;
                }
            }
        }
        return result;
    }

    /**
     * Walks every address of every network interface and keeps the last non-loopback one whose
     * text form is IPv4, so with several interfaces the answer depends on enumeration order. Any
     * exception during the walk is dropped, and whatever was found up to that point is kept. Key
     * 24 is written even when nothing was found, as "".
     */
    public static String putIpAddress(JSONObject jsonRow) {
        String ipAddress = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress address = enumIpAddr.nextElement();
                    ipAddress = (!address.isLoopbackAddress()) && (InetAddressUtils.isIPv4Address(address.getHostAddress())) ? address.getHostAddress() : ipAddress;
                }
            }
        } catch (Exception ex) {
        }

        if (jsonRow != null) {
            try {
                jsonRow.put("24", ipAddress);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
        return ipAddress;
    }

    /**
     * Returns the package's versionCode unchanged, or 0 when the lookup throws
     * NameNotFoundException.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            versionCode = 0;
        }
        return versionCode;
    }

    /**
     * Applies the put-or-empty pattern to the SIM operator name under key 3; when the SIM reports
     * nothing, "" is both stored and returned.
     */
    public static String putSimOperatorName(Context context, JSONObject jsonRow) {
        String result = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getSimOperatorName())) {
            result = telephonyManager.getSimOperatorName();
            if (jsonRow != null) {
                try {
                    jsonRow.put("3", result);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (jsonRow != null) {
                try {
                    jsonRow.put("3", "");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Returns the package's versionName, or "-" when the package lookup fails.
     */
    public static String getVersionName(Context context) {
        String versionName = "-";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            versionName = "-";
        }
        return versionName;
    }

    /**
     * Applies the put-or-empty pattern to the SIM operator code under key 4.
     */
    public static String putSimOperator(Context context, JSONObject jsonRow) {
        String result = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getSimOperator())) {
            result = telephonyManager.getSimOperator();
            if (jsonRow != null) {
                try {
                    jsonRow.put("4", result);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (jsonRow != null) {
                try {
                    jsonRow.put("4", "");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Applies the put-or-empty pattern to the SIM country ISO under key 5.
     */
    public static String putSimCountryIso(Context context, JSONObject jsonRow) {
        String result = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
            result = telephonyManager.getSimCountryIso();
            if (jsonRow != null) {
                try {
                    jsonRow.put("5", result);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (jsonRow != null) {
                try {
                    jsonRow.put("5", "");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Applies the put-or-empty pattern to the network operator name under key 6.
     */
    public static String putNetworkOperatorName(Context context, JSONObject jsonRow) {
        String result = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getNetworkOperatorName())) {
            result = telephonyManager.getNetworkOperatorName();
            if (jsonRow != null) {
                try {
                    jsonRow.put("6", result);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (jsonRow != null) {
                try {
                    jsonRow.put("6", "");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Applies the put-or-empty pattern to the network operator code under key 7.
     */
    public static String putNetworkOperator(Context context, JSONObject jsonRow) {
        String result = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getNetworkOperator())) {
            result = telephonyManager.getNetworkOperator();
            if (jsonRow != null) {
                try {
                    jsonRow.put("7", result);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (jsonRow != null) {
                try {
                    jsonRow.put("7", "");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Uses the same source as getNetworkCountryOrLanguage's first choice but has no fallback: an
     * empty network ISO stores and returns "" under key 8.
     */
    public static String putNetworkCountryIso(Context context, JSONObject jsonRow) {
        String result = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
            result = telephonyManager.getNetworkCountryIso();
            if (jsonRow != null) {
                try {
                    jsonRow.put("8", result);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            if (jsonRow != null) {
                try {
                    jsonRow.put("8", "");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Stores whatever CountryProvider.getCountry returns under key 25, with no emptiness check.
     */
    public static void putCountry(Context context, JSONObject jsonRow) {
        if (jsonRow != null) {
            try {
                jsonRow.put("25", CountryProvider.getCountry(context));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
}
