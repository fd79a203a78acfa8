/*
 * Backs a list with one row per country, drawn from the locales NumberFormat supports. The
 * constructor keeps one locale per country code and then sorts the rows by localized country name.
 * getView inflates or reuses a row, shows the country name and colours it with the accent colour
 * when it matches the selected locale's country. Otherwise it restores the row's default text
 * colour.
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

public abstract class CountryListAdapter extends BaseAdapter {

    LayoutInflater inflater = null;
    ArrayList<Locale> locales;

    private ColorStateList def = null;

    Locale selectedLocale;
    Context context;

    public CountryListAdapter(Context c, Locale selectedLocale) {
        context = c;
        inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list has to be loaded here, before the sort below uses this.locales.
        this.loadCountryLocales();
        this.selectedLocale = selectedLocale;
        Collections.sort(this.locales,new Comparator(){
            public int compareDisplayCountry(Locale l1, Locale l2){
                return l1.getDisplayCountry().compareTo(l2.getDisplayCountry());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareDisplayCountry((Locale)o1, (Locale)o2);
            }
        });
    }

    // keeps one locale per country code
    private void loadCountryLocales() {
        // Sorting by country code puts locales that share a code next to each other, so the loop
        // below can drop repeats by comparing each code with the one before it. The sort is
        // stable, so the locale kept for each code is the first one in the available-locales
        // order.
        ArrayList<Locale> tmp = new ArrayList<Locale>(Arrays.asList(NumberFormat.getAvailableLocales()));
        Collections.sort(tmp,new Comparator(){
            public int compareCountryCode(Locale l1, Locale l2){
                return l1.getCountry().compareTo(l2.getCountry());
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareCountryCode((Locale)o1, (Locale)o2);
            }
        });

        locales = new ArrayList<Locale>();
        // cursor starts at null, which never equals a country code. So the first locale is always
        // kept, including one whose country is the empty string.
        String cursor = null;
        for (Locale locale: tmp) {
            String cc = locale.getCountry();
            if ( cc.equals(cursor) ) continue;

            locales.add(locale);
            cursor = cc;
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

    static class CountryViewHolder {
        TextView nameView;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        CountryViewHolder holder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.language_list_item, parent, false);
            holder = new CountryViewHolder();

            holder.nameView = view.findViewById(R.id.item_name);
            // The default colour comes from the first inflated row and is used to undo the accent
            // on recycled rows.
            def = holder.nameView.getTextColors();

            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (CountryViewHolder)view.getTag();
        }

        Locale locale = locales.get(position);
        String countryName = locale.getDisplayCountry();
        holder.nameView.setText(countryName);

        // The match is by country display name, so any locale of the selected country is
        // highlighted.
        if ( countryName.equals( selectedLocale.getDisplayCountry() ) ) {
            holder.nameView.setTextColor(AppUtils.getColor(context, R.color.colorAccent));
        } else {
            holder.nameView.setTextColor(def);
        }

        return view;
    }
}
