package rent.localcars.model;

import java.io.Serializable;

/**
 * Заявка на аренду авто
 */

public class CarBookRequest extends BookRequest implements Serializable {
    private Car car; // авто
    private User user; // арендатор
    private NumberLong date_from; // начиная с
    private NumberLong date_to; // заканчивая
    /**
     * 0 pending, 1 confirmed, -1 cancelled by the owner, -2 cancelled by the renter.
     */
    private Integer state; // состояние
    private String comments; // комментарий
    private String cancel_reason; // причина отмены
    private Integer request_id; // номер заявки

    public Car getCar() {
        return car;
    }

    public void setCar(Car car) {
        this.car = car;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public NumberLong getDateFrom() {
        return date_from;
    }

    public void setDateFrom(long date_from) {
        this.date_from = new NumberLong("" + date_from);
    }

    public NumberLong getDateTo() {
        return date_to;
    }

    public void setDateTo(long date_to) {
        this.date_to = new NumberLong("" + date_to);
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setCancelReason(String cancel_reason) {
        this.cancel_reason = cancel_reason;
    }

    public Integer getRequestId() {
        return request_id;
    }
}
