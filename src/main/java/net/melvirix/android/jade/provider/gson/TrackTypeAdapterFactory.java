/*
 * Gives Gson a polymorphic adapter for Track and for every type assignable to it. On read, the
 * whole JSON object is buffered as a tree and its "type" string picks one of seven subclass
 * adapters; any other string falls back to the base Track adapter. On write, the runtime class of
 * the value picks the matching subclass adapter, and a value of none of those classes is written
 * by the base adapter with an extra "virgin" member. Null values pass through as JSON null via
 * nullSafe.
 */
package net.melvirix.android.jade.provider.gson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import net.melvirix.android.jade.models.tracks.AdventureTrack;
import net.melvirix.android.jade.models.tracks.ChaseTrack;
import net.melvirix.android.jade.models.tracks.FitnessTrack;
import net.melvirix.android.jade.models.tracks.HordeTrack;
import net.melvirix.android.jade.models.tracks.NormalTrack;
import net.melvirix.android.jade.models.tracks.PhotoHuntTrack;
import net.melvirix.android.jade.models.tracks.QRCodeVisitTrack;
import net.melvirix.android.jade.models.tracks.Track;

public class TrackTypeAdapterFactory implements TypeAdapterFactory {
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // isAssignableFrom also matches subclasses, so a request for NormalTrack itself gets this
        // same dispatching adapter, which then chooses by the "type" member rather than by the
        // requested class.
        if(Track.class.isAssignableFrom(type.getRawType())) {
            // getDelegateAdapter skips this factory, so these are the adapters Gson would build
            // without it; asking gson.getAdapter instead would return this factory's adapter again
            // and recurse.
            final TypeAdapter<Track> trackAdapter = gson.getDelegateAdapter(this, TypeToken.get(Track.class));

            final TypeAdapter<NormalTrack> normalTrackTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(NormalTrack.class));
            final TypeAdapter<AdventureTrack> adventureTrackTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(AdventureTrack.class));
            final TypeAdapter<QRCodeVisitTrack> qrcodeVisitTrackTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(QRCodeVisitTrack.class));
            final TypeAdapter<PhotoHuntTrack> photoHuntTrackTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(PhotoHuntTrack.class));
            final TypeAdapter<HordeTrack> hordeTrackTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(HordeTrack.class));
            final TypeAdapter<ChaseTrack> chaseTrackTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ChaseTrack.class));
            final TypeAdapter<FitnessTrack> fitnessTrackTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(FitnessTrack.class));

            // Raw tree access lets read inspect "type" before choosing an adapter, and lets write
            // add a member after the base adapter has built the object.
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

            // The cast is unchecked; nullSafe writes a null value as JSON null and turns JSON null
            // into null before either method below runs.
            return (TypeAdapter<T>) new TypeAdapter<Track>() {
                @Override
                public void write(JsonWriter out, Track value) throws IOException {
                    // The checks run in this order, so an object that is an instance of more than
                    // one of these classes is written by the first match.
                    if(value instanceof NormalTrack) {
                        normalTrackTypeAdapter.write(out, (NormalTrack) value);
                    } else if(value instanceof AdventureTrack) {
                        adventureTrackTypeAdapter.write(out, (AdventureTrack) value);
                    } else if(value instanceof QRCodeVisitTrack) {
                        qrcodeVisitTrackTypeAdapter.write(out, (QRCodeVisitTrack) value);
                    } else if(value instanceof PhotoHuntTrack) {
                        photoHuntTrackTypeAdapter.write(out, (PhotoHuntTrack) value);
                    } else if(value instanceof HordeTrack) {
                        hordeTrackTypeAdapter.write(out, (HordeTrack) value);
                    } else if(value instanceof ChaseTrack) {
                        chaseTrackTypeAdapter.write(out, (ChaseTrack) value);
                    } else if(value instanceof FitnessTrack) {
                        fitnessTrackTypeAdapter.write(out, (FitnessTrack) value);
                    } else {
                        // Plain track: serialize with the base adapter and mark it as "virgin"
                        JsonObject obj = trackAdapter.toJsonTree(value).getAsJsonObject();

                        obj.add("virgin", new JsonPrimitive(true));
                        elementAdapter.write(out, obj);
                    }
                }

                @Override
                public Track read(JsonReader in) throws IOException {
                    // The input must be a JSON object; getAsJsonObject throws
                    // IllegalStateException for an array or a primitive.
                    JsonObject el = elementAdapter.read(in).getAsJsonObject();

                    // A missing "type" member makes get return null, so getAsString throws
                    // NullPointerException here.
                    String type = el.get("type").getAsString();

                    if("normal".equals(type)) {
                        return normalTrackTypeAdapter.fromJsonTree(el);
                    } else if("adventure".equals(type)) {
                        return adventureTrackTypeAdapter.fromJsonTree(el);
                    } else if("qrcode_visit".equals(type)) {
                        return qrcodeVisitTrackTypeAdapter.fromJsonTree(el);
                    } else if("photo_hunt".equals(type)) {
                        return photoHuntTrackTypeAdapter.fromJsonTree(el);
                    } else if("horde".equals(type)) {
                        return hordeTrackTypeAdapter.fromJsonTree(el);
                    } else if("chase".equals(type)) {
                        return chaseTrackTypeAdapter.fromJsonTree(el);
                    } else if("fitness".equals(type)) {
                        return fitnessTrackTypeAdapter.fromJsonTree(el);
                    } else {
                        // An unrecognised string such as "unknown" is read as a plain Track.
                        return trackAdapter.fromJsonTree(el);
                    }
                }
            }.nullSafe();
        } else {
            // Returning null tells Gson this factory does not handle the type, so other factories
            // are consulted.
            return null;
        }
    }
}
