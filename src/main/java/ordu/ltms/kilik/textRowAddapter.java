package ordu.ltms.kilik;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per paragraph of a page, with the tag highlighted. With onlySearch, only the paragraphs
 * that hold the tag are shown.
 */
public class textRowAddapter extends ArrayAdapter<String> {

    String tag;

    public textRowAddapter(Context context, List<String> paragraphs, String tag, boolean onlySearch) {
        // The list is filtered before it reaches super, so the adapter counts only the kept
        // paragraphs.
        super(context, android.R.layout.simple_list_item_1, onlySearch ? holding(paragraphs, tag) : paragraphs);
        this.tag = tag;
    }

    static List<String> holding(List<String> paragraphs, String tag) {
        List<String> found = new ArrayList<>();
        // A null tag keeps every paragraph, and so does an empty tag, since every string contains
        // the empty string.
        for (String paragraph : paragraphs)
            if (tag == null || paragraph.contains(tag))
                found.add(paragraph);
        return found;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        // Replaces the plain text the base adapter set with the highlighted copy.
        view.setText(highlight(getItem(position), tag));
        return view;
    }

    /**
     * Marks every occurrence of tag in text; a null or empty tag marks nothing.
     */
    static CharSequence highlight(CharSequence text, String tag) {
        // Spans already in text, such as those from Html.fromHtml, are carried into the copy.
        SpannableString marked = new SpannableString(text);
        if (tag == null || tag.isEmpty())
            return marked;
        // Matches are searched in the plain text, so its indices line up with the span positions.
        String plain = text.toString();
        // The search resumes after the end of each match, so matches never overlap: tag "aa" in
        // "aaaa" is marked twice, at 0 and at 2.
        for (int at = plain.indexOf(tag); at >= 0; at = plain.indexOf(tag, at + tag.length()))
            marked.setSpan(new BackgroundColorSpan(Color.YELLOW), at, at + tag.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return marked;
    }
}
