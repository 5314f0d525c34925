// Stand-in for the 360° renderer's GL texture view: a plain view that Oculus draws its flat preview onto.
package net.melvirix.android.oculus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view a photosphere is built on; Oculus draws on its overlay and handles its touches.
 */
public class GLTextureView extends View {

    public GLTextureView(Context context) {
        super(context);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
