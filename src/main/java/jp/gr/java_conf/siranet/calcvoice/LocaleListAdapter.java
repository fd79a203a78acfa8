/*
 * Lists the NumberFormat locales of a single country, sorted by full display name. The constructor
 * filters on the country code of selectedCountry, then sorts. getView fills each reused or newly
 * inflated row with the locale's display name and the subclass's describeLocale text. Both lines
 * use the accent colour only for the locale equal to selectedLocale.
 */
package jp.gr.java_conf.siranet.calcvoice;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public abstract class LocaleListAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    ArrayList<Locale> locales;

    private ColorStateList def = null;

    Locale selectedLocale;
    Context context;

    public LocaleListAdapter(Context c, Locale selectedLocale, Locale selectedCountry) {
        context = c;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // selectedCountry is used only for its country code. If that code is empty, the list holds
        // the locales that have no country.
        this.loadLocalesForCountry(selectedCountry.getCountry());

        this.selectedLocale = selectedLocale;
        Collections.sort(this.locales,new Comparator(){
            public int compareDisplayName(Locale l1, Locale l2){
                return l1.getDisplayName().compareTo(l2.getDisplayName());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareDisplayName((Locale)o1, (Locale)o2);
            }
        });
    }

    private void loadLocalesForCountry(String country) {
        ArrayList<Locale> tmp = new ArrayList<Locale>(Arrays.asList(NumberFormat.getAvailableLocales()));

        locales = new ArrayList<Locale>();
        for (Locale locale: tmp) {
            // Exact code match. "US" keeps en_US and es_US, but not plain "en".
            if ( locale.getCountry().equals(country) ) {
                locales.add(locale);
            }
        }
    }

    @Override
    public int getCount() {
        return locales.size();
    }

    @Override
    public Object getItem(int i) {
        return locales.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    static class LocaleViewHolder {
        TextView nameView;
        TextView codeView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        LocaleViewHolder holder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.language_list_item_ex, parent, false);
            holder = new LocaleViewHolder();

            holder.nameView = view.findViewById(R.id.item_name_ex);
            holder.codeView = view.findViewById(R.id.item_code);

            // The default colour is taken from the first inflated row and used to reset
            // highlighted colours on reused rows.
            def = holder.nameView.getTextColors();

            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (LocaleViewHolder)view.getTag();
        }

        Locale locale = locales.get(position);

        String name = locale.getDisplayName();
        holder.nameView.setText(name);

        String code = describeLocale(locale);
        holder.codeView.setText(code);

        // Unlike the country list, only an exact locale match is highlighted here.
        if ( locale.equals(selectedLocale) ) {
            holder.nameView.setTextColor(AppUtils.getColor(context, R.color.colorAccent));
            holder.codeView.setTextColor(AppUtils.getColor(context, R.color.colorAccent));
        } else {
            holder.nameView.setTextColor(def) ;
            holder.codeView.setTextColor(def) ;
        }

        return view;
    }

    /**
     * Supplies the text for the second line of each row.
     */
    protected abstract String describeLocale(Locale locale);

}
