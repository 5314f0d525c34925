/*
 * Renders a markdown text in a themed card, and accepts the text before or after its view exists.
 * setText stores the string and renders it at once only when the TextView is bound. onViewCreated
 * binds the TextView, renders any stored text, then applies the theme.
 */
package net.melvirix.android.jade.ui.fragments.experience;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

/**
 * A card showing a markdown text, such as an experience's description.
 */
public class TextViewCardFragment extends Fragment {

    /**
     * Null until onViewCreated, so setText can tell whether rendering must wait.
     */
    private TextView mTextView;
    private String mText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_text_view_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTextView = view.findViewById(android.R.id.text1);
        // With no stored text, the view keeps whatever the layout gives it.
        if (mText != null) {
            MarkdownUtils.applyMarkdown(mTextView, mText);
        }
        applyTheme();
    }

    /**
     * Kept until the view exists when called before it.
     */
    public void setText(String text) {
        mText = text;
        if (mTextView != null) {
            MarkdownUtils.applyMarkdown(mTextView, text);
        }
    }

    public void applyTheme() {
        // Returns quietly without a view, so the host may call it at any time. Otherwise the root
        // must be a CardView for the cast below.
        if (getView() == null) {
            return;
        }
        Theme.getInstance().apply((CardView) getView());
        Theme.getInstance().applyForCardviewText(mTextView);
    }
}
