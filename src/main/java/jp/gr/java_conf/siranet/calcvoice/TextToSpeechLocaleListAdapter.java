/*
 * List adapter showing the text-to-speech locales saved as JSON in the DataSave preferences,
 * sorted by display name, with the currently selected locale drawn in green. The constructor reads
 * and sorts the list once. getView recycles rows through ViewHolder tags and resets each row's
 * color, since a recycled row may still carry the highlight.
 */
package jp.gr.java_conf.siranet.calcvoice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class TextToSpeechLocaleListAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    ArrayList locales;
    Context context;
    Locale selectedLocale;

    //デフォルトTextView色
    private ColorStateList defaultTextColor = null;

    public TextToSpeechLocaleListAdapter(Context context, Locale selectedLocale) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selectedLocale = selectedLocale;

        //TTSで使える言語のリストを読み込む
        SharedPreferences prefs = context.getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        // An empty string is the default when nothing was saved; Gson returns null for empty
        // input, which the check below turns into an empty list, so getCount returns 0.
        String json = prefs.getString("TTSAvailableLocales", "");

        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<Locale>>() {
        }.getType();

        locales = gson.fromJson(json, type);
        if (locales == null) {
            locales = new ArrayList<>();
        }

        //デイスプレイ名でソート
        Collections.sort(locales, new Comparator<Locale>() {
            @Override
            public int compare(Locale o1, Locale o2) {
                // Display names are given in the device's default language and compared with
                // String.compareTo, which is case-sensitive; equal names keep their saved order
                // because the sort is stable.
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
    }

    @Override
    public int getCount() {
        return locales.size();
    }

    @Override
    public Object getItem(int position) {
        return locales.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, because the sorted list has no other stable key.
        return position;
    }

    static class ViewHolder {
        TextView textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_speech_locale_item, parent, false);
            holder = new ViewHolder();

            // The text view's default colors are recorded right after inflation, before any
            // highlight is set, and are kept for the whole adapter.
            holder.textView = convertView.findViewById(R.id.text_speech_language);

            //デフォルトのTextViewの色を設定
            defaultTextColor = holder.textView.getTextColors();
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Locale locale = (Locale) locales.get(position);
        holder.textView.setText(locale.getDisplayName());

        //現在選択されている言語は色を付ける
        if (locale.equals(selectedLocale)) {
            holder.textView.setTextColor(AppUtils.getColor(context, R.color.green));
        } else {
            // Rows that are not selected get the default color back, since a recycled view may
            // still hold the green from an earlier position.
            holder.textView.setTextColor(defaultTextColor);
        }

        return convertView;
    }
}
