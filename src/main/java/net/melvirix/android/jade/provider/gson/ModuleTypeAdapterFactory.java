/*
 * Lets Gson handle the Module hierarchy polymorphically. When any Module type is requested, it
 * builds one adapter that picks a delegate by the value's runtime class on write and by the JSON
 * object's "type" string on read. The delegates are the adapters Gson would otherwise use for each
 * concrete class, looked up while skipping this factory. A value matching no listed class is
 * written through the base Module adapter with a "virgin" flag added, and an unknown type string
 * is read as a plain Module. A new module class needs a delegate, a write branch and a read branch
 * added together, or it falls into those generic cases.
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

import net.melvirix.android.jade.models.modules.AugmentedRealityModule;
import net.melvirix.android.jade.models.modules.ChoiceModule;
import net.melvirix.android.jade.models.modules.CompassModule;
import net.melvirix.android.jade.models.modules.ConversationModule;
import net.melvirix.android.jade.models.modules.DiaporamaModule;
import net.melvirix.android.jade.models.modules.DifferencesModule;
import net.melvirix.android.jade.models.modules.DifferencesPhotosphereModule;
import net.melvirix.android.jade.models.modules.DragDropModule;
import net.melvirix.android.jade.models.modules.EndModule;
import net.melvirix.android.jade.models.modules.GalleryModule;
import net.melvirix.android.jade.models.modules.ImageMCQModule;
import net.melvirix.android.jade.models.modules.ListModule;
import net.melvirix.android.jade.models.modules.MCQModule;
import net.melvirix.android.jade.models.modules.MarkdownModule;
import net.melvirix.android.jade.models.modules.Module;
import net.melvirix.android.jade.models.modules.Object3DModule;
import net.melvirix.android.jade.models.modules.PhotosphereModule;
import net.melvirix.android.jade.models.modules.PictureSliderModule;
import net.melvirix.android.jade.models.modules.PuzzleModule;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.models.modules.QRCodeHuntModule;
import net.melvirix.android.jade.models.modules.QuizzModule;
import net.melvirix.android.jade.models.modules.RatingModule;
import net.melvirix.android.jade.models.modules.SatellitesModule;
import net.melvirix.android.jade.models.modules.ScoreConversationModule;
import net.melvirix.android.jade.models.modules.ScoreDiaporamaModule;
import net.melvirix.android.jade.models.modules.ScratchModule;
import net.melvirix.android.jade.models.modules.SelfieModule;
import net.melvirix.android.jade.models.modules.SessionModule;
import net.melvirix.android.jade.models.modules.ShakeContestModule;
import net.melvirix.android.jade.models.modules.SlasherModule;
import net.melvirix.android.jade.models.modules.VideoModule;
import net.melvirix.android.jade.models.modules.VideosphereModule;

/**
 * Each Module type Gson asks for receives the same dispatching adapter, not one specific to that
 * type, so a field declared as a concrete module type still goes through the type-string dispatch.
 */
public class ModuleTypeAdapterFactory implements TypeAdapterFactory {

    private static final String TAG = "ModuleTypeAdapterFactory";

    /**
     * Gson caches the adapter it gets for each type, so the delegate lookups below run once per
     * requested Module type rather than once per value.
     */
    @Override
    public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> typeToken) {
        // Returning null tells Gson this factory does not handle the type, and Gson moves on to
        // the next factory; a request for String, for example, stops here.
        if (!Module.class.isAssignableFrom(typeToken.getRawType())) {
            return null;
        }

        // The JsonElement adapter converts between the stream and an in-memory tree. read needs
        // the tree to see the whole object before it chooses a delegate, and the generic write
        // case needs it to emit the modified object.
        final TypeAdapter<JsonElement> jsonElementAdapter = gson.getAdapter(JsonElement.class);
        // getDelegateAdapter with this factory returns the adapter from the next factory after
        // this one that accepts the type. Asking gson.getAdapter for a Module type here would hand
        // back this same dispatcher again and recurse without end.
        final TypeAdapter<Module> moduleAdapter = gson.getDelegateAdapter(this, TypeToken.get(Module.class));
        // One delegate per concrete module class. Each delegate handles only its own class without
        // dispatch, while nested fields declared as a Module type are resolved through gson and so
        // reach this factory again.
        final TypeAdapter<AugmentedRealityModule> augmentedRealityModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(AugmentedRealityModule.class));
        final TypeAdapter<ChoiceModule> choiceModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ChoiceModule.class));
        final TypeAdapter<CompassModule> compassModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(CompassModule.class));
        final TypeAdapter<ConversationModule> conversationModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(ConversationModule.class));
        final TypeAdapter<DifferencesModule> differencesModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(DifferencesModule.class));
        final TypeAdapter<DifferencesPhotosphereModule> photosphereDifferenceModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(DifferencesPhotosphereModule.class));
        final TypeAdapter<DragDropModule> dragDropModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(DragDropModule.class));
        final TypeAdapter<EndModule> endModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(EndModule.class));
        final TypeAdapter<MarkdownModule> markdownModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(MarkdownModule.class));
        final TypeAdapter<GalleryModule> galleryModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(GalleryModule.class));
        final TypeAdapter<DiaporamaModule> diaporamaModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(DiaporamaModule.class));
        final TypeAdapter<ListModule> listModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(ListModule.class));
        final TypeAdapter<ImageMCQModule> imageMCQModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ImageMCQModule.class));
        final TypeAdapter<MCQModule> mcqModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(MCQModule.class));
        final TypeAdapter<Object3DModule> object3DModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(Object3DModule.class));
        final TypeAdapter<PictureSliderModule> pictureSliderModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(PictureSliderModule.class));
        final TypeAdapter<PhotosphereModule> photosphereModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(PhotosphereModule.class));
        final TypeAdapter<PuzzleModule> puzzleModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(PuzzleModule.class));
        final TypeAdapter<QRCodeHuntModule> qrcodeHuntModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(QRCodeHuntModule.class));
        final TypeAdapter<QRCodeHuntLevelModule> qrcodeHuntLevelModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(QRCodeHuntLevelModule.class));
        final TypeAdapter<QuizzModule> quizzModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(QuizzModule.class));
        final TypeAdapter<RatingModule> ratingModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(RatingModule.class));
        final TypeAdapter<SatellitesModule> satellitesModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(SatellitesModule.class));
        final TypeAdapter<ScoreConversationModule> scoreConversationModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ScoreConversationModule.class));
        final TypeAdapter<ScoreDiaporamaModule> scoreDiaporamaModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ScoreDiaporamaModule.class));
        final TypeAdapter<ScratchModule> scratchModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ScratchModule.class));
        final TypeAdapter<SelfieModule> selfieModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(SelfieModule.class));
        final TypeAdapter<SessionModule> sessionModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(SessionModule.class));
        final TypeAdapter<ShakeContestModule> shakeContestModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(ShakeContestModule.class));
        final TypeAdapter<SlasherModule> slasherModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(SlasherModule.class));
        final TypeAdapter<VideoModule> videoModuleAdapter = gson.getDelegateAdapter(this, TypeToken.get(VideoModule.class));
        final TypeAdapter<VideosphereModule> videosphereModuleTypeAdapter = gson.getDelegateAdapter(this, TypeToken.get(VideosphereModule.class));

        // The cast is unchecked: the adapter is built for Module and returned as TypeAdapter<T>
        // for whichever Module type was requested. nullSafe wraps it so that a null value is
        // written as JSON null, and a JSON null is read back as null without reaching write or
        // read.
        return (TypeAdapter<T>) new TypeAdapter<Module>() {

            // Dispatch is on the runtime class, so a value held in a field declared as Module is
            // still written with the fields of its concrete class. No type key is added here; any
            // such key in the output comes from the delegate writing the module's own fields.
            @Override
            public void write(JsonWriter out, Module value) throws IOException {
                // The chain is tested top to bottom and the first match wins. If one listed class
                // extends another, the subclass must be tested before its parent, or the parent's
                // delegate writes it and its own fields are lost.
                if (value instanceof AugmentedRealityModule) {
                    augmentedRealityModuleTypeAdapter.write(out, (AugmentedRealityModule) value);
                } else if (value instanceof ChoiceModule) {
                    choiceModuleTypeAdapter.write(out, (ChoiceModule) value);
                } else if (value instanceof CompassModule) {
                    compassModuleTypeAdapter.write(out, (CompassModule) value);
                } else if (value instanceof ConversationModule) {
                    conversationModuleAdapter.write(out, (ConversationModule) value);
                } else if (value instanceof DifferencesModule) {
                    differencesModuleTypeAdapter.write(out, (DifferencesModule) value);
                } else if (value instanceof DifferencesPhotosphereModule) {
                    photosphereDifferenceModuleTypeAdapter.write(out, (DifferencesPhotosphereModule) value);
                } else if (value instanceof DragDropModule) {
                    dragDropModuleTypeAdapter.write(out, (DragDropModule) value);
                } else if (value instanceof EndModule) {
                    endModuleTypeAdapter.write(out, (EndModule) value);
                } else  if (value instanceof MarkdownModule) {
                    markdownModuleAdapter.write(out, (MarkdownModule) value);
                } else if (value instanceof GalleryModule) {
                    galleryModuleAdapter.write(out, (GalleryModule) value);
                } else if (value instanceof DiaporamaModule) {
                    diaporamaModuleAdapter.write(out, (DiaporamaModule) value);
                } else if (value instanceof ListModule) {
                    listModuleAdapter.write(out, (ListModule) value);
                } else if (value instanceof ImageMCQModule) {
                    imageMCQModuleTypeAdapter.write(out, (ImageMCQModule) value);
                } else if (value instanceof MCQModule) {
                    mcqModuleTypeAdapter.write(out, (MCQModule) value);
                } else if (value instanceof Object3DModule) {
                    object3DModuleTypeAdapter.write(out, (Object3DModule) value);
                } else if (value instanceof PictureSliderModule) {
                    pictureSliderModuleTypeAdapter.write(out, (PictureSliderModule) value);
                } else if (value instanceof PhotosphereModule) {
                    photosphereModuleTypeAdapter.write(out, (PhotosphereModule) value);
                } else if (value instanceof PuzzleModule) {
                    puzzleModuleTypeAdapter.write(out, (PuzzleModule) value);
                } else if (value instanceof QRCodeHuntModule) {
                    qrcodeHuntModuleTypeAdapter.write(out, (QRCodeHuntModule) value);
                } else if (value instanceof QRCodeHuntLevelModule) {
                    qrcodeHuntLevelModuleTypeAdapter.write(out, (QRCodeHuntLevelModule) value);
                } else if (value instanceof QuizzModule) {
                    quizzModuleTypeAdapter.write(out, (QuizzModule) value);
                } else if (value instanceof RatingModule) {
                    ratingModuleTypeAdapter.write(out, (RatingModule) value);
                } else if (value instanceof SatellitesModule) {
                    satellitesModuleTypeAdapter.write(out, (SatellitesModule) value);
                } else if (value instanceof ScoreConversationModule) {
                    scoreConversationModuleTypeAdapter.write(out, (ScoreConversationModule) value);
                } else if (value instanceof ScoreDiaporamaModule) {
                    scoreDiaporamaModuleTypeAdapter.write(out, (ScoreDiaporamaModule) value);
                } else if (value instanceof ScratchModule) {
                    scratchModuleTypeAdapter.write(out, (ScratchModule) value);
                } else if (value instanceof SelfieModule) {
                    selfieModuleTypeAdapter.write(out, (SelfieModule) value);
                } else if (value instanceof SessionModule) {
                    sessionModuleTypeAdapter.write(out, (SessionModule) value);
                } else if (value instanceof ShakeContestModule) {
                    shakeContestModuleTypeAdapter.write(out, (ShakeContestModule) value);
                } else if (value instanceof SlasherModule) {
                    slasherModuleTypeAdapter.write(out, (SlasherModule) value);
                } else if (value instanceof VideoModule) {
                    videoModuleAdapter.write(out, (VideoModule) value);
                } else if (value instanceof VideosphereModule) {
                    // This is the last specific case. A value of any other Module class, including
                    // Module itself, falls through to the generic branch.
                    videosphereModuleTypeAdapter.write(out, (VideosphereModule) value);
                } else {

                    //write generic module as virgin
                    JsonObject jsonObject = moduleAdapter.toJsonTree(value).getAsJsonObject();
                    // The base Module adapter produces a tree holding the fields it knows for
                    // Module, so the "virgin" flag set to true can be added before anything
                    // reaches the stream.
                    jsonObject.add("virgin", new JsonPrimitive(true));
                    // Writing the tree through the JsonElement adapter puts the modified object
                    // onto the same stream that the delegates write to.
                    jsonElementAdapter.write(out, jsonObject);
                }
            }

            // read ignores the "virgin" flag; that key is handed, with all the others, to
            // whichever delegate is chosen.
            @Override
            public Module read(JsonReader in) throws IOException {
                // The whole value is loaded first because the "type" key can come anywhere among
                // the keys, and the chosen delegate must then parse the object from its start.
                JsonElement jsonElement = jsonElementAdapter.read(in);
                // A JSON value that is not an object, such as an array or a string, makes
                // getAsJsonObject throw IllegalStateException.
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // A missing "type" key makes get return null and this call throw
                // NullPointerException; a JSON null value also throws, from JsonNull.getAsString.
                String type = jsonObject.get("type").getAsString();

                // Matching is exact and case-sensitive. For example, {"type": "quizz", ...} is
                // parsed by the QuizzModule delegate, while "Quizz" falls through to the generic
                // case.
                if ("augmented_reality".equals(type)) {
                    return augmentedRealityModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("choice".equals(type)) {
                    return choiceModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("compass".equals(type)) {
                    return compassModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("conversation".equals(type)) {
                    return conversationModuleAdapter.fromJsonTree(jsonObject);
                } else if ("differences".equals(type)) {
                    return differencesModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("differences_photosphere".equals(type)) {
                    return photosphereDifferenceModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("dragdrop".equals(type)) {
                    return dragDropModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("end".equals(type)) {
                    return endModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("markdown".equals(type)) {
                    return markdownModuleAdapter.fromJsonTree(jsonObject);
                } else if ("gallery".equals(type)) {
                    return galleryModuleAdapter.fromJsonTree(jsonObject);
                } else if ("diaporama".equals(type)) {
                    return diaporamaModuleAdapter.fromJsonTree(jsonObject);
                } else if ("list".equals(type)) {
                    return listModuleAdapter.fromJsonTree(jsonObject);
                } else if ("image_mcq".equals(type)) {
                    // Because whole strings are compared, "image_mcq" and "mcq" select different
                    // delegates whatever order these checks are in.
                    return imageMCQModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("mcq".equals(type)) {
                    return mcqModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("object3d".equals(type)) {
                    return object3DModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("picture_slider".equals(type)) {
                    return pictureSliderModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("photosphere".equals(type)) {
                    return photosphereModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("puzzle".equals(type)) {
                    return puzzleModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("qrcode_hunt".equals(type)) {
                    return qrcodeHuntModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("level".equals(type)) {
                    // The string that selects QRCodeHuntLevelModule is "level", not a name built
                    // on "qrcode_hunt".
                    return qrcodeHuntLevelModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("quizz".equals(type)) {
                    return quizzModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("rating".equals(type)) {
                    return ratingModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("satellites".equals(type)) {
                    return satellitesModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("score_conversation".equals(type)) {
                    return scoreConversationModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("score_diaporama".equals(type)) {
                    return scoreDiaporamaModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("scratch".equals(type)) {
                    return scratchModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("selfie".equals(type)) {
                    return selfieModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("session".equals(type)) {
                    return sessionModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("shake_contest".equals(type)) {
                    return shakeContestModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("slasher".equals(type)) {
                    return slasherModuleTypeAdapter.fromJsonTree(jsonObject);
                } else if ("video".equals(type)) {
                    return videoModuleAdapter.fromJsonTree(jsonObject);
                } else if ("videosphere".equals(type)) {
                    return videosphereModuleTypeAdapter.fromJsonTree(jsonObject);
                } else {
                    // Any other type string yields a plain Module built from the fields the base
                    // adapter knows; keys that belong only to the unknown subtype are dropped.
                    return moduleAdapter.fromJsonTree(jsonObject);
                }
            }
        }.nullSafe();
    }
}
