package rent.localcars.utils.adapters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson adapter for a List of one element class (made by ArrayAdapterFactory). Reads a JSON array,
 * or a lone object as a one-element list; JSON null gives null. Elements go through a Gson that
 * has ArrayAdapterFactory too, so lists nested in them are read the same way.
 */
public class ArrayAdapter<E> extends TypeAdapter<List<E>> {

    private final Class<E> mElementClass;
    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapterFactory(new ArrayAdapterFactory())
            .create();

    public ArrayAdapter(Class<E> elementClass) {
        mElementClass = elementClass;
    }

    @Override
    public List<E> read(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull();
            return null;
        }
        List<E> list = new ArrayList<>();
        if (reader.peek() == JsonToken.BEGIN_ARRAY) {
            reader.beginArray();
            while (reader.hasNext()) {
                list.add(mGson.<E>fromJson(reader, mElementClass));
            }
            reader.endArray();
        } else {
            list.add(mGson.<E>fromJson(reader, mElementClass));
        }
        return list;
    }

    @Override
    public void write(JsonWriter writer, List<E> list) throws IOException {
        if (list == null) {
            writer.nullValue();
            return;
        }
        writer.beginArray();
        for (E element : list) {
            mGson.toJson(element, mElementClass, writer);
        }
        writer.endArray();
    }
}
