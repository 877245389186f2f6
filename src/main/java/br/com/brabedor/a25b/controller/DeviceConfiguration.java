/*
 * Holds the device's identity and the settings the platform can change. Identity fields are fixed
 * at construction. The description and code are read from android.os.Build, a null IMEI or APN
 * becomes an empty string, and the password is derived from the firmware string. The
 * platform-controlled values (frequency, timeout, enabled and active) start at 3, 15, true and
 * true. change() replaces all four together, while deactivate() clears only active.
 */
package br.com.brabedor.a25b.controller;

import android.os.Build;
import android.util.Log;

import com.amazonaws.util.Md5Utils;

public class DeviceConfiguration {

    private static final String TAG = DeviceConfiguration.class.getSimpleName();

    private Integer frequency = 3;

    private Integer timeout = 15;

    private boolean enabled = true;

    private boolean active = true;

    private String number = "";

    private String name = "";

    private String description = "";

    private String imei = "";

    private String code = "";

    private String apn = "";

    private String firmware = "";

    private String password = "";

    public DeviceConfiguration(String name, String number, String imei, String apn, String firmware) {
        this.name = name;
        this.number = number;
        this.imei = imei;
        this.apn = apn;
        this.description = this.getDeviceDescription();
        this.code = Build.DEVICE;

        // Only IMEI and APN are normalized. Name, number and firmware are stored exactly as given.
        if (imei == null)
            this.imei = "";
        if (apn == null)
            this.apn = "";

        this.firmware = firmware;
        // The password depends solely on the firmware string, so equal firmware strings give equal
        // passwords.
        this.password = this.createDevicePassword(this.firmware);
    }

    public Integer getFrequency() {
        return this.frequency;
    }

    public Integer getTimeout() { return this.timeout; }

    public boolean isActive() {
        return this.active;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getNumber() {
        return this.number;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getImei() {
        return this.imei;
    }

    public String getCode() {
            return this.code;
    }

    public String getApn() { return this.apn; }

    public String getFirmware() { return this.firmware; }

    public String getPassword() { return this.password; }

    private String getDeviceDescription() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String version = "Android " + Build.VERSION.RELEASE;

        // The case-sensitive prefix check avoids repeating the maker. Manufacturer "acme" with
        // model "acme T1" gives "Acme T1 Android <release>". With model "T1", the result is the
        // same text built as manufacturer plus model.
        if (model.startsWith(manufacturer)) {
            return this.capitalize(model) + " " + version;
        } else {
            return this.capitalize(manufacturer) + " " + model + " " + version;
        }
    }

    /**
     * Uppercases only the first character and leaves the rest untouched. Null or empty input gives
     * "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public void deactivate() {
        this.active = false;
    }

    /**
     * Called with the four values read from the platform's device JSON. All of them are
     * overwritten at once.
     */
    public void change(int frequency, int timeout, boolean enabled, boolean active) {
        this.frequency = frequency;
        this.timeout = timeout;
        this.enabled = enabled;
        this.active = active;
    }


    /**
     * Derives the device password from the first 15 hex digits of the firmware's MD5 hash.
     */
    private String createDevicePassword(String firmware) {
        try {
            byte[] hash = Md5Utils.computeMD5Hash(firmware.getBytes());
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // A negative byte is formatted by %x as its unsigned value, so every byte gives
                // exactly two lowercase digits. The 16-byte MD5 therefore gives 32 characters.
                sb.append(String.format("%02x", b));
            }
            // On any exception, the message is logged and the method falls through to return an
            // empty password.
            return sb.toString().substring(0, 15);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return "";
    }

}
