package rent.localcars.model;

import java.io.Serializable;

/**
 * Отзыв по заявке
 */

public class Feedback implements Serializable {
    private User user_by; // автор
    private User user_for; // о ком
    private String request_id; // заявка (_id)
    private float rating; // оценка
    private String text; // текст
    private Car car; // авто
    private Time time; // время

    public User getUserBy() {
        return user_by;
    }

    public void setUserBy(User user_by) {
        this.user_by = user_by;
    }

    public User getUserFor() {
        return user_for;
    }

    public void setUserFor(User user_for) {
        this.user_for = user_for;
    }

    public void setRequestId(String request_id) {
        this.request_id = request_id;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Car getCar() {
        return car;
    }

    public Time getTime() {
        return time;
    }
}
