package ordu.ltms.kilik;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.SDTCOStyle.Layers.Model;

import java.util.List;

/**
 * Shows each row's Text, with the tag highlighted, over its Description. A tap acts by the row's Type.
 */
public class RowAdapter extends ArrayAdapter<Model> {

    String tag;

    public RowAdapter(Context context, List<Model> list, String tag) {
        // simple_list_item_2 provides text1 for Text and text2 for Description; the base adapter
        // fills text1 first, and getView overwrites it.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, list);
        this.tag = tag;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final Model m = getItem(position);
        // Only html rows parse Text as HTML; page and pay rows show it as written.
        CharSequence text = m.Type == Model.eventType.html ? Html.fromHtml(m.Text, Html.FROM_HTML_MODE_LEGACY) : m.Text;
        ((TextView) view.findViewById(android.R.id.text1)).setText(textRowAddapter.highlight(text, tag));
        ((TextView) view.findViewById(android.R.id.text2)).setText(m.Description);
        // Set on every bind, because a recycled view still carries the listener of its earlier
        // row.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(m);
            }
        });
        return view;
    }

    /**
     * A page row opens its page with the tag to highlight, a pay row opens the purchase, an html row
     * does nothing.
     */
    void open(Model m) {
        if (m.Type == Model.eventType.page) {
            // The row reaches PageActivity through the static M and the tag through the intent, so
            // M must be set before startActivity.
            PageActivity.M = m;
            Intent intent = new Intent(getContext(), PageActivity.class);
            intent.putExtra(PageActivity.BUNDLE_COLOR_SEARCH, tag);
            getContext().startActivity(intent);
        } else if (m.Type == Model.eventType.pay) {
            // A pay row opens the purchase screen with no extras.
            getContext().startActivity(new Intent(getContext(), PayActivity.class));
        }
    }
}
