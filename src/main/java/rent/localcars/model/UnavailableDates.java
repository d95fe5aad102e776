/*
 * One blocked range of dates, with start and end each held as a NumberLong.
 */
package rent.localcars.model;

import java.io.Serializable;

/**
 * Недоступные для заказа даты
 */

public class UnavailableDates implements Serializable {
    private NumberLong date_from; // начиная с
    private NumberLong date_to; // заканчивая

    /**
     * Both ends start as empty NumberLongs, so the getters return non-null objects until a setter
     * stores null.
     */
    public UnavailableDates() {
        date_from = new NumberLong();
        date_to = new NumberLong();
    }

    public NumberLong getDateFrom() {
        return date_from;
    }

    public void setDateFrom(NumberLong date_from) {
        this.date_from = date_from;
    }

    /**
     * Wraps the decimal text in a new NumberLong, for example 1500 becomes "1500", instead of
     * changing the old object.
     */
    public void setDateFrom(long date_from) {
        this.date_from = new NumberLong("" + date_from);
    }

    public NumberLong getDateTo() {
        return date_to;
    }

    public void setDateTo(NumberLong date_to) {
        this.date_to = date_to;
    }

    public void setDateTo(long date_to) {
        this.date_to = new NumberLong("" + date_to);
    }

}
