/*
 * Pairs a country with its helpdesk number. Both are plain strings that default to empty, and
 * neither is parsed or validated.
 */
package com.app.connectme.modelclasses;

/**
 * A country and its helpdesk number.
 */
public class HelpdeskCountriesHolder {

    String country = "", number = "";

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
