/*
 * Builds a plan record from a JSON object and keeps it as a mutable bean. The constructor reads
 * the code, id and interval directly, then scans the additionalValues array for the plan price.
 * The tax fields are never filled there and stay null until their setters are called.
 */
package com.zenmelor.app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayUPlan {

    private String planCode;
    private String id;
    private String interval;
    /**
     * Nullable Integer, so an unset amount reads as null rather than zero.
     */
    private Integer taxReturnBaseValue;
    private String taxReturnBaseCurrency;
    private Integer planTaxValue;
    private String planTaxCurrency;
    private Integer planValue;
    private String planCurrency;

    /**
     * Parsing stops at the first JSONException, which is only printed. Fields read before the
     * failure keep their values and the rest stay null, so the caller gets a partly filled object
     * instead of an error. An additionalValues entry with no name key ends the scan the same way.
     */
    public PayUPlan(JSONObject object) {
        try {
            this.planCode = object.getString("planCode");
            this.id = object.getString("id");
            this.interval = object.getString("interval");
            JSONArray array = object.getJSONArray("additionalValues");
            for (int i = 0; i < array.length(); i++) {
                // Only the entry named PLAN_VALUE is used; if several match, the last one wins.
                if(array.getJSONObject(i).getString("name").equals("PLAN_VALUE")){
                    planValue = array.getJSONObject(i).getInt("value");
                    planCurrency = array.getJSONObject(i).getString("currency");
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getPlanCode() {
        return planCode;
    }

    public void setPlanCode(String planCode) {
        this.planCode = planCode;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public Integer getTaxReturnBaseValue() {
        return taxReturnBaseValue;
    }

    public void setTaxReturnBaseValue(Integer taxReturnBaseValue) {
        this.taxReturnBaseValue = taxReturnBaseValue;
    }

    public String getTaxReturnBaseCurrency() {
        return taxReturnBaseCurrency;
    }

    public void setTaxReturnBaseCurrency(String taxReturnBaseCurrency) {
        this.taxReturnBaseCurrency = taxReturnBaseCurrency;
    }

    public Integer getPlanTaxValue() {
        return planTaxValue;
    }

    public void setPlanTaxValue(Integer planTaxValue) {
        this.planTaxValue = planTaxValue;
    }

    public String getPlanTaxCurrency() {
        return planTaxCurrency;
    }

    public void setPlanTaxCurrency(String planTaxCurrency) {
        this.planTaxCurrency = planTaxCurrency;
    }

    public Integer getPlanValue() {
        return planValue;
    }

    public void setPlanValue(Integer planValue) {
        this.planValue = planValue;
    }

    public String getPlanCurrency() {
        return planCurrency;
    }

    public void setPlanCurrency(String planCurrency) {
        this.planCurrency = planCurrency;
    }
}
