/*
 * Gson factory that handles only List types: it builds an ArrayAdapter from the list's element
 * class and returns null for all other types, so Gson tries its other factories.
 */
package rent.localcars.utils.adapters;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.util.List;

public class ArrayAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {

        @SuppressWarnings("unchecked")
        TypeAdapter<T> result = null;
        try {
            if (type.getRawType() == List.class) {
                // A raw List, or an element type that is itself generic, makes a cast throw; the
                // trace is printed and null is returned.
                result = (TypeAdapter<T>) new ArrayAdapter(
                        (Class<T>) ((ParameterizedType) type.getType()).getActualTypeArguments()[0]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;

    }
}
