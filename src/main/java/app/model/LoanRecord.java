/*
 * Parses loan records from server JSON in which every key is optional, so a record is built even
 * from an empty object.
 */
package app.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoanRecord {
    public String name;
    public String contactNumber;
    public String homePhoneNumber;
    public String address;
    public String referenceNumber;
    public int loanSequence;
    public String loanLooDate;
    public String loanAgreementDate;
    public String loanApprovedDate;
    public String loanAmount;

    /**
     * Missing string keys leave their fields null, and a missing loan_sequence leaves -1, so
     * callers must check for these values rather than rely on an exception. The catch only logs
     * and returns null if something unexpected is thrown.
     */
    public static LoanRecord fromJson(JSONObject json) {
        try {
            LoanRecord obj = new LoanRecord();
            obj.name = json.optString("name", null);
            obj.contactNumber = json.optString("contact_number", null);
            obj.homePhoneNumber = json.optString("home_phone_number", null);
            obj.referenceNumber = json.optString("reference_number", null);
            obj.address = json.optString("address", null);
            obj.loanSequence = json.optInt("loan_sequence", -1);
            obj.loanLooDate = json.optString("loan_loo_date", null);
            obj.loanAgreementDate = json.optString("loan_agreement_date", null);
            obj.loanApprovedDate = json.optString("loan_approved_date", null);
            obj.loanAmount = json.optString("loan_amount", null);
            return obj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null or empty array gives an empty list; elements that are not JSON objects are logged and
     * skipped.
     */
    public static ArrayList<LoanRecord> fromJsonArray(JSONArray jsonArray) {
        ArrayList<LoanRecord> list = new ArrayList<>();
        if (null != jsonArray && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    LoanRecord record = LoanRecord.fromJson(jsonArray.getJSONObject(i));
                    if (null != record) {
                        list.add(record);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
}
