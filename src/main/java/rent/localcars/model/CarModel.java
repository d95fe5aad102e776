/*
 * Plain record for one car model: a name, its own numeric id, the numeric id of its make and a
 * priority, plus the id inherited from Collection. Every accessor only stores or returns its
 * field, and all four values are boxed and may be null.
 */
package rent.localcars.model;

import java.io.Serializable;

/**
 * Модель авто
 */

public class CarModel extends Collection implements Serializable {
    private String name; // название
    private Integer model_id; // id
    private Integer make_id; // id марки
    private Integer priority; // приоритет

    // getters & setter
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getModelId() {
        return model_id;
    }

    public void setModelId(Integer model_id) {
        this.model_id = model_id;
    }

    public Integer getMakeId() {
        return make_id;
    }

    public void setMakeId(Integer make_id) {
        this.make_id = make_id;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }
}
