/*
 * Groups the card fields and the billing address fields of one payment in a single object. Every
 * value is a String behind its own getter and setter, with no parsing, checks or formatting in
 * between.
 */
package com.zenmelor.app.model;

/**
 * The card and billing details entered for the paid verification. All values are kept as typed;
 * country is the ISO-2 code from the country code picker.
 */
public class PayUCreditCard {

    /**
     * The number is a String rather than a numeric type, which keeps any leading zeros and needs
     * no number type wide enough for its digits.
     */
    private String number;
    /**
     * Month and year are separate strings, so values such as "07" and a two- or four-digit year
     * survive as entered. Nothing here joins them or checks them against each other.
     */
    private String expMonth;
    private String expYear;
    private String type;
    private String name;
    private String document;
    private String line1;
    private String city;
    private String state;
    private String country;
    private String postalCode;
    /**
     * The phone is a free string, and no prefix is added to it from country.
     */
    private String phone;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExpMonth() {
        return expMonth;
    }

    public void setExpMonth(String expMonth) {
        this.expMonth = expMonth;
    }

    public String getExpYear() {
        return expYear;
    }

    public void setExpYear(String expYear) {
        this.expYear = expYear;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDocument() {
        return document;
    }

    public void setDocument(String document) {
        this.document = document;
    }

    public String getLine1() {
        return line1;
    }

    public void setLine1(String line1) {
        this.line1 = line1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
