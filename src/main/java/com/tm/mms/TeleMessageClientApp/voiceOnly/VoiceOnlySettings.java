/*
 * Carries one carrier's call-forwarding settings as read from a Realtime Database record, with
 * each field bound to its JSON key through Gson annotations. The database client builds it through
 * the no-argument constructor and the setters. The numeric setters for mcc, mnc and callTimeout
 * take a long and keep the value as text, while forwardingFormat is kept as an int. The wizard
 * manager matches records against the device's network codes, keeps a copy of the match, and reads
 * the call body, format and timeout from it.
 */
package com.tm.mms.TeleMessageClientApp.voiceOnly;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Voice-only wizard carrier configuration.
 *
 * Read from Firebase Realtime DB (/dynamic_carrier) and matched
 * against the current carrier by country_code + mcc + mnc.
 *
 * forwardingFormat:
 *   0 – ViaCall
 *   1 – Web
 *   2 – PhoneSettings
 */
public class VoiceOnlySettings {

    @Expose
    @SerializedName("country")
    private String country;

    @Expose
    @SerializedName("country_code")
    private String country_code;

    /**
     * Kept as text even when set from a number; the wizard manager parses it back to a long before
     * comparing, so "05" and 5 count as the same code.
     */
    @Expose
    @SerializedName("mcc")
    private String mcc;

    @Expose
    @SerializedName("mnc")
    private String mnc;

    @Expose
    @SerializedName("callBody")
    private String callBody;

    /**
     * Compared by the wizard manager against the ordinals 0, 1 and 2 of its own format enum; any
     * other value falls through to the not-supported instructions.
     */
    @Expose
    @SerializedName("forwardingFormat")
    private int forwardingFormat;

    @Expose
    @SerializedName("carrierName")
    private String carrierName;

    @Expose
    @SerializedName("disableTransfer")
    private String disableTransfer;

    @Expose
    @SerializedName("supportForwardToEnterpriseNumber")
    private String supportForwardToEnterpriseNumber;

    @Expose
    @SerializedName("paidService")
    private String paidService;

    /**
     * Seconds, as text; the wizard manager parses it with Integer.valueOf and keeps its previous
     * timeout if the text is not a whole number.
     */
    @Expose
    @SerializedName("callTimeout")
    private String callTimeout;

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public String getMcc() {
        return mcc;
    }

    /**
     * String concatenation turns the long into its decimal text, for example 425 becomes "425".
     */
    public void setMcc(long mcc) {
        this.mcc = mcc + "";
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(long mnc) {
        this.mnc = mnc + "";
    }

    public String getCallBody() {
        return callBody;
    }

    public void setCallBody(String callBody) {
        this.callBody = callBody;
    }

    public int getForwardingFormat() {
        return forwardingFormat;
    }

    public void setForwardingFormat(long forwardingFormat) {
        // The cast keeps only the low 32 bits of the long, so values within the int range pass
        // through unchanged.
        int intFormat = (int) forwardingFormat;

        try {
            this.forwardingFormat = intFormat;
        } catch (Exception e) {
            this.forwardingFormat = 0; // default => ViaCall
        }
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getDisableTransfer() {
        return disableTransfer;
    }

    public void setDisableTransfer(String disableTransfer) {
        this.disableTransfer = disableTransfer;
    }

    public String getSupportForwardToEnterpriseNumber() {
        return supportForwardToEnterpriseNumber;
    }

    public void setSupportForwardToEnterpriseNumber(String supportForwardToEnterpriseNumber) {
        this.supportForwardToEnterpriseNumber = supportForwardToEnterpriseNumber;
    }

    public String getPaidService() {
        return paidService;
    }

    public void setPaidService(String paidService) {
        this.paidService = paidService;
    }

    public String getCallTimeout() {
        return callTimeout;
    }

    public void setCallTimeout(long callTimeout) {
        // Stored as decimal text like mcc and mnc, for example 60 becomes "60".
        this.callTimeout = callTimeout + "";
    }

    @Override
    public String toString() {
        // Only the matching keys and the call body are printed; the string is used for logging.
        return "country:" + country + " : mnc:" + mnc + " : mcc:" + mcc + " : prefix-" + callBody;
    }
    public VoiceOnlySettings(String country, String country_code, String mcc, String mnc, String callBody,
                             int forwardingFormat, String carrierName, String disableTransfer, String supportForwardToEnterpriseNumber, String paidService,
                             String callTimeout) {
        this.country = country;
        this.country_code = country_code;
        this.mcc = mcc;
        this.mnc = mnc;
        this.callBody = callBody;
        this.forwardingFormat = forwardingFormat;
        this.carrierName = carrierName;
        this.disableTransfer = disableTransfer;
        this.supportForwardToEnterpriseNumber = supportForwardToEnterpriseNumber;
        this.paidService = paidService;
        this.callTimeout = callTimeout;
    }

    // Copy constructor
    public VoiceOnlySettings(VoiceOnlySettings settings) {
        // Copies each field one by one; the wizard manager keeps such a copy of the matched record
        // rather than the object it was given.
        this.country = settings.country;
        this.country_code = settings.country_code;
        this.mcc = "" + settings.mcc;
        this.mnc = "" + settings.mnc;
        this.callBody = settings.callBody;
        this.forwardingFormat = settings.forwardingFormat;
        this.carrierName = settings.carrierName;
        this.disableTransfer = settings.disableTransfer;
        this.supportForwardToEnterpriseNumber = settings.supportForwardToEnterpriseNumber;
        this.paidService = settings.paidService;
        this.callTimeout = settings.callTimeout;
    }

    /**
     * The database client needs a no-argument constructor to create the object before filling it
     * through the setters.
     */
    public VoiceOnlySettings() {
    }
}
