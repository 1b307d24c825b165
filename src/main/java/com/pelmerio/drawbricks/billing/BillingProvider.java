/*
 * Keeps, for each of the two products, a purchased flag plus the signed purchase data and
 * signature, and serializes that state as a JSON array. Every value is set independently through
 * its setter, with no checks, and reset returns all of them to their starting values.
 */
package com.pelmerio.drawbricks.billing;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingProvider {
    private boolean noAdsPurchased = false;
    private String noAdsSignedData = "";
    private String noAdsSignature = "";

    private boolean premiumPackPurchased = false;
    private String premiumPackSignedData = "";
    private String premiumPackSignature = "";

    public BillingProvider() {
    }

    public boolean isNoAdsPurchased() {
        return noAdsPurchased;
    }

    public void setNoAdsPurchased(boolean purchased) {
        this.noAdsPurchased = purchased;
    }

    public String getNoAdsSignedData() {
        return noAdsSignedData;
    }

    public void setNoAdsSignedData(String signedData) {
        this.noAdsSignedData = signedData;
    }

    public String getNoAdsSignature() {
        return noAdsSignature;
    }

    public void setNoAdsSignature(String signature) {
        this.noAdsSignature = signature;
    }

    public boolean isPremiumPackPurchased() {
        return premiumPackPurchased;
    }

    public void setPremiumPackPurchased(boolean purchased) {
        this.premiumPackPurchased = purchased;
    }

    public String getPremiumPackSignedData() {
        return premiumPackSignedData;
    }

    public void setPremiumPackSignedData(String signedData) {
        this.premiumPackSignedData = signedData;
    }

    public String getPremiumPackSignature() {
        return premiumPackSignature;
    }

    public void setPremiumPackSignature(String signature) {
        this.premiumPackSignature = signature;
    }

    /**
     * Builds two objects, no-ads first and premium pack second, each with id, purchased,
     * signedData and signature. For example, after setNoAdsPurchased(true) only the first object
     * has purchased true. A JSONException yields an empty string instead.
     */
    public String toJSONString() {
        try {
            JSONArray rootArray = new JSONArray();

            JSONObject noAdsProductObj = new JSONObject();
            noAdsProductObj.put("id", BillingConstants.NO_ADS_ID);
            noAdsProductObj.put("purchased", noAdsPurchased);
            noAdsProductObj.put("signedData", noAdsSignedData);
            noAdsProductObj.put("signature", noAdsSignature);
            rootArray.put(noAdsProductObj);

            JSONObject premiumPackProductObj = new JSONObject();
            premiumPackProductObj.put("id", BillingConstants.PREMIUM_PACK_ID);
            premiumPackProductObj.put("purchased", premiumPackPurchased);
            premiumPackProductObj.put("signedData", premiumPackSignedData);
            premiumPackProductObj.put("signature", premiumPackSignature);
            rootArray.put(premiumPackProductObj);

            return rootArray.toString();
        } catch (JSONException ignored) {
        }

        return "";
    }

    /**
     * Clears both products together, back to the state a new instance starts in.
     */
    public void reset() {
        this.noAdsPurchased = false;
        this.noAdsSignedData = "";
        this.noAdsSignature = "";
        this.premiumPackPurchased = false;
        this.premiumPackSignedData = "";
        this.premiumPackSignature = "";
    }
}
