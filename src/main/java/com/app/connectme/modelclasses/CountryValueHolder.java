/*
 * Holds a country name and its dialling code as strings. Both start empty, so an unset holder
 * reads as empty strings.
 */
package com.app.connectme.modelclasses;

/**
 * A country and its dialling code (digits without "+").
 */
public class CountryValueHolder {

    String countryName = "", phoneCode = "";

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public void setPhoneCode(String phoneCode) {
        this.phoneCode = phoneCode;
    }
}
