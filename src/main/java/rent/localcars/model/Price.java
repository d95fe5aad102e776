/*
 * One price tier: a unit price and currency that apply to a rental lasting from days_from to
 * days_to days.
 */
package rent.localcars.model;

import java.io.Serializable;

/**
 * информация о цене
 */

public class Price implements Serializable {
    /**
     * All four fields are boxed and may be null; nothing checks that days_from does not exceed
     * days_to or that price is positive.
     */
    private Integer days_from; // от (дней)
    private Integer days_to; // до (дней)
    private Integer price; // цена (единицы валюты)
    private String currency; // валюта

    /**
     * Takes the values in field order; this is the only constructor.
     */
    public Price(Integer days_from, Integer days_to, Integer price, String currency) {
        this.days_from = days_from;
        this.days_to = days_to;
        this.price = price;
        this.currency = currency;
    }

    // getters & setters
    public Integer getDaysFrom() {
        return days_from;
    }

    public void setDaysFrom(Integer days_from) {
        this.days_from = days_from;
    }

    public Integer getPrice() {
        return price;
    }

    public void setPrice(Integer price) {
        this.price = price;
    }

    public Integer getDaysTo() {
        return days_to;
    }

    public void setDaysTo(Integer days_to) {
        this.days_to = days_to;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
