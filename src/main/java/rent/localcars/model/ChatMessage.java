package rent.localcars.model;

import java.io.Serializable;

/**
 * Сообщение чата по заявке
 */

public class ChatMessage implements Serializable {
    private String text; // текст
    private String from_user_id; // от кого
    private String to_user_id; // кому
    private String request_id; // заявка (_id)
    private Time time; // время

    public String getText() {
        return text;
    }

    public String getFromUserId() {
        return from_user_id;
    }

    public Time getTime() {
        return time;
    }
}
