/*
 * Holds a moment as a Long in $date, null until set; Car keeps one as color_time.
 */
package rent.localcars.model;

import java.io.Serializable;

public class Time implements Serializable {
    private Long $date;

    // get & set
    public Long get$date() {
        return $date;
    }

    public void set$date(Long $date) {
        this.$date = $date;
    }
}
