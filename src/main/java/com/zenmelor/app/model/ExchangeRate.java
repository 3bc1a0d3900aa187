/*
 * Holds exchange rates from one source currency to several target codes, and turns a stored rate
 * into display text or a converted amount. The getRate and getRateAmount methods look the target
 * up first and give an empty string or zero when it is absent.
 */
package com.zenmelor.app.model;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class ExchangeRate {

    private String mId;
    private String mSource;
    /**
     * Maps a target code to the units of that code per one unit of mSource.
     */
    private Map<String, Double> mTarget;
    private double mRate;
    private Date mCreatedAt;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    /**
     * The key must be present: a missing entry unboxes null and throws NullPointerException.
     */
    public double getTarget(String key) {
        return mTarget.get(key);
    }

    /**
     * Returns the map itself, so a caller's changes alter this object's rates.
     */
    public Map<String, Double> getTargetHash(){ return mTarget;}

    public void setTarget(Map<String, Double> target) {
        mTarget = target;
    }

    /**
     * Shows whichever direction reads at least one. With source USD, an entry EUR=0.5 gives 1/0.5,
     * printed as "2.0 USD per EUR", and COP=3000.0 gives "3000.0 COP per USD". A rate of exactly 1
     * takes the inverse branch.
     */
    public String getRate(String code) {

        String sRate = "";
        if (mTarget.containsKey(code)) {

            double rate = mTarget.get(code);
            sRate = rate > 1 ? rate + " " + code + " per " + mSource : (1 / rate) + " " + mSource + " per " + code;
        }

        return sRate;
    }

    /**
     * Uses the same direction rule, keyed by the target's ISO code. Formatting uses the default
     * locale with grouping and two decimals, so 3000 prints as "3,000.00" in an English locale.
     */
    public String getRate(Currency source, Currency target, boolean ad) {

        String sRate = "";
        if (mTarget.containsKey(target.getIso())) {

            double rate = mTarget.get(target.getIso());
            sRate = rate > 1 ? String.format(Locale.getDefault(), "%s %,.2f %s per %s",
                    target.getSymbol(),
                    rate,
                    getName(ad, target),
                    getName(ad, source)) :
                    String.format(Locale.getDefault(), "%s %,.2f %s per %s",
                            source.getSymbol(),
                            (1 / rate),
                            getName(ad, source),
                            getName(ad, target));
        }

        return sRate;
    }

    /**
     * Multiplies amount by the stored rate, so 10 at a rate of 3000 gives 30000.
     */
    public double getRateAmount(Currency source, Currency target, double amount) {

        double sRate = 0;
        if (mTarget.containsKey(target.getIso())) {
            double rate = mTarget.get(target.getIso());
            sRate = amount*rate;
        }

        return sRate;
    }

    /**
     * With ad set, returns the reference name if there is one, else the name. Without it, returns
     * the reference currency id when a reference name exists, else the ISO code.
     */
    private String getName(boolean ad, Currency currency) {
        return ad ? (currency.getNameReference() != null ? currency.getNameReference() : currency.getName()) :
                (currency.getNameReference() != null ? currency.getIdCurrencyReference() : currency.getIso());
    }

    /**
     * Appends "*" to the formatted text when asterisk is set.
     */
    public String getRate(Currency source, Currency target, boolean ad, boolean asterisk) {

        String sourceFormat = "%s %,.2f %s per %s";
        if(asterisk) sourceFormat += "*";

        String sRate = "";
        if (mTarget.containsKey(target.getIso())) {

            double rate = mTarget.get(target.getIso());
            sRate = rate > 1 ? String.format(Locale.getDefault(), sourceFormat,
                    target.getSymbol(),
                    rate,
                    getName(ad, target),
                    getName(ad, source)) :
                    String.format(Locale.getDefault(), sourceFormat,
                            source.getSymbol(),
                            (1 / rate),
                            getName(ad, source),
                            getName(ad, target));
        }

        return sRate;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date date) {
        mCreatedAt = date;
    }

}
