package rent.localcars.model;

import java.io.Serializable;

/**
 * Base of booking requests (FeedbackDialog takes any of them).
 */

public class BookRequest extends Collection implements Serializable {
}
