/*
 * Holds a long number as its decimal text in $numberLong; the no-argument constructor leaves it
 * null.
 */
package rent.localcars.model;

import java.io.Serializable;

public class NumberLong implements Serializable {
    private String $numberLong;

    // get & set
    public String get$numberLong() {
        return $numberLong;
    }
    public void set$numberLong(String numberLong) {
        this.$numberLong = numberLong;
    }

    /**
     * constructor
     */
    public NumberLong()
    {

    }
    /**
     * Stores the text as given; nothing checks that it parses as a number.
     */
    public NumberLong(String numberLong)
    {
         this.$numberLong = numberLong;
    }
}
