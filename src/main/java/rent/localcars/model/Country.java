package rent.localcars.model;

import java.io.Serializable;

/**
 * Страна
 */

public class Country extends Geography implements Serializable {
    private String code; // код страны
    private Currency currency; // валюта

    public Country(String name, String code, Currency currency) {
        super(name);
        this.code = code;
        this.currency = currency;
    }

    public String getCode() {
        return code;
    }

    public Currency getCurrency() {
        return currency;
    }
}
