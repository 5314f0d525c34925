/*
 * Opens the session and rating modules of the old town's end scenario, fills their inputs, then
 * continues and confirms. Each test checks the resulting model and the documents reported to
 * Firestore, and then which module is shown next. The session test reads the session three ways:
 * the SessionProvider instance, the prod_sessions document keyed by the session id, and
 * loadSession. The rating test gathers the prod_ratings documents through sessionDocuments and
 * indexes them by key.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.open;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.sessionDocuments;
import static net.melvirix.android.jade.ui.fragments.modules.ModuleScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import net.melvirix.android.jade.Journey;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.session.Session;
import net.melvirix.android.jade.provider.SessionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs of the modules that ask the visitors about themselves, in the old town's end scenario:
 * session and rating.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitorModulesTest {

    @Test
    public void sessionWritesPeopleNameAndEmailIntoTheSessionAndReportsIt() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-end", "m-session");
        View screen = shown(a).getView();
        // Both input cards must be visible for this module, or the fields below could not be
        // filled.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.input_name_card).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.input_email_card).getVisibility());
        ((NumberPicker) screen.findViewById(R.id.people_picker)).setValue(3);
        ((EditText) screen.findViewById(R.id.et_input_name)).setText("Ana");
        ((EditText) screen.findViewById(R.id.et_input_email)).setText("ana@example.org");
        // Continue and confirm are clicked on the same screen view with nothing in between; the
        // following settle then runs the save and the navigation.
        screen.findViewById(R.id.fab_continue).performClick();
        screen.findViewById(R.id.fab_confirm).performClick();
        Journey.settle();

        Session session = SessionProvider.getInstance();
        assertEquals(3, session.people);
        assertEquals("Ana", session.name);
        assertEquals("ana@example.org", session.email);
        DocumentSnapshot reported = FirebaseFirestore.getInstance().collection("prod_sessions").document(session.id).get().getResult();
        // Firestore returns whole numbers as Long, hence 3L.
        assertEquals(3L, reported.get("people"));
        assertEquals("Ana", reported.get("name"));
        assertEquals("ana@example.org", reported.get("email"));
        // A separate read through loadSession must also give the new name, so keeping it only in
        // memory would fail here.
        assertEquals("Ana", SessionProvider.loadSession().name);
        assertTrue(shown(a) instanceof RatingModuleFragment);
    }

    @Test
    public void ratingReportsEachStarBarThenGoesOnToTheEnd() throws Exception {
        AppCompatActivity a = open("exp-old-town", "sc-end", "m-rating");
        View screen = shown(a).getView();
        ViewGroup ratings = screen.findViewById(R.id.ratings);
        // There is one star bar per rating entry, two here, and the first one is labelled Fun.
        assertEquals(2, ratings.getChildCount());
        assertEquals("Fun", ((TextView) ratings.getChildAt(0).findViewById(R.id.label)).getText().toString());
        ((RatingBar) ratings.getChildAt(0).findViewById(R.id.score)).setRating(4);
        ((RatingBar) ratings.getChildAt(1).findViewById(R.id.score)).setRating(2);
        screen.findViewById(R.id.fab_continue).performClick();
        screen.findViewById(R.id.fab_confirm).performClick();
        Journey.settle();

        // Keying by the document's key makes the order of documents irrelevant; a duplicated key
        // would overwrite an entry and the size check would fail.
        Map<Object, Object> scores = new HashMap<>();
        for (DocumentSnapshot rating : sessionDocuments("prod_ratings")) {
            scores.put(rating.get("key"), rating.get("score"));
        }
        assertEquals(2, scores.size());
        // Scores come back as Double and are compared within 0.01.
        assertEquals(4.0, (Double) scores.get("fun"), 0.01);
        assertEquals(2.0, (Double) scores.get("content"), 0.01);
        // The list module has no screen: the end module follows.
        assertTrue(shown(a) instanceof EndModuleFragment);
    }
}
