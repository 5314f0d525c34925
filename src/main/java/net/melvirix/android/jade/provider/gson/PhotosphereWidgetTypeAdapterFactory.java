/*
 * Hooks into Gson as a factory that answers only for PhotosphereWidget and its subclasses. The
 * delegate adapters it fetches skip this factory, so the concrete classes go to Gson's reflective
 * adapters instead of coming back here in a loop. Reading buffers the whole object as a tree so
 * the "type" member can be checked before a delegate is chosen. Writing dispatches on the runtime
 * class.
 */
package net.melvirix.android.jade.provider.gson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import net.melvirix.android.jade.models.modules.PhotosphereImageWidget;
import net.melvirix.android.jade.models.modules.PhotosphereLabelWidget;
import net.melvirix.android.jade.models.modules.PhotosphereWidget;

/**
 * Handles PhotosphereWidget and its subtypes, choosing the concrete class from the "type" member
 * ("image" or "label") on read and from the runtime class on write. Other types read as a plain
 * PhotosphereWidget.
 */
public class PhotosphereWidgetTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Returning null lets Gson try its other factories for unrelated types.
        if (!PhotosphereWidget.class.isAssignableFrom(type.getRawType())) {
            return null;
        }
        // getDelegateAdapter skips this factory, so these adapters never call back into it and
        // cannot recurse.
        final TypeAdapter<PhotosphereWidget> widgetAdapter = gson.getDelegateAdapter(this, TypeToken.get(PhotosphereWidget.class));
        final TypeAdapter<PhotosphereImageWidget> imageAdapter = gson.getDelegateAdapter(this, TypeToken.get(PhotosphereImageWidget.class));
        final TypeAdapter<PhotosphereLabelWidget> labelAdapter = gson.getDelegateAdapter(this, TypeToken.get(PhotosphereLabelWidget.class));
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        // The same adapter serves any requested subtype, so the JSON's type member picks the
        // class, not the requested type. nullSafe writes and reads JSON null without reaching read
        // or write.
        return (TypeAdapter<T>) new TypeAdapter<PhotosphereWidget>() {
            @Override
            public void write(JsonWriter out, PhotosphereWidget value) throws IOException {
                // The subclasses are tested before the fallback so that their own fields are
                // written. A plain widget goes to the base delegate.
                if (value instanceof PhotosphereImageWidget) {
                    imageAdapter.write(out, (PhotosphereImageWidget) value);
                } else if (value instanceof PhotosphereLabelWidget) {
                    labelAdapter.write(out, (PhotosphereLabelWidget) value);
                } else {
                    widgetAdapter.write(out, value);
                }
            }

            @Override
            public PhotosphereWidget read(JsonReader in) throws IOException {
                // The whole object is read as a tree first because "type" may come after other
                // members in the stream. A non-object value makes getAsJsonObject throw
                // IllegalStateException.
                JsonObject el = elementAdapter.read(in).getAsJsonObject();
                JsonElement typeElement = el.get("type");
                // A missing or JSON null type gives null, which matches neither constant and falls
                // through to the base class.
                String widgetType = typeElement != null && !typeElement.isJsonNull() ? typeElement.getAsString() : null;
                if (PhotosphereWidget.WIDGET_TYPE_IMAGE.equals(widgetType)) {
                    return imageAdapter.fromJsonTree(el);
                } else if (PhotosphereWidget.WIDGET_TYPE_LABEL.equals(widgetType)) {
                    return labelAdapter.fromJsonTree(el);
                }
                return widgetAdapter.fromJsonTree(el);
            }
        }.nullSafe();
    }
}
