/*
 * Holds a country's name, ISO code and numeric calling code, all set once in the constructor.
 */
package com.lorvevio.kinfamily.dao;

/**
 * A country: its name, ISO code and calling code.
 */
public class Country {
    private final String name;
    private final String iso;
    /**
     * Kept as an int, so it carries no plus sign, e.g. 44 rather than +44.
     */
    private final int countryCode;

    public Country(String name, String iso, int countryCode) {
        this.name = name;
        this.iso = iso;
        this.countryCode = countryCode;
    }

    public String getName() {
        return name;
    }

    public String getIso() {
        return iso;
    }

    public int getCountryCode() {
        return countryCode;
    }
}
