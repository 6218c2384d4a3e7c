// Replacement for the hbb20 CountryCodePicker: only AndroidX builds of it are served, which do
// not mix with this app's support library. A view that shows the selected country with its
// calling code and, tapped, lets the user choose another; codes come from libphonenumber.
package com.hbb20;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CountryCodePicker extends TextView {
    private final PhoneNumberUtil phoneNumbers = PhoneNumberUtil.getInstance();
    private String defaultCountry = "US";
    private String selectedCountry;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library's picker attributes in the layout XML, such as its default name code, are
        // not read, so the start country is always US until code changes it.
        select(defaultCountry);
        setOnClickListener(v -> choose());
    }

    public void setDefaultCountryUsingNameCode(String nameCode) {
        String code = nameCode == null ? "" : nameCode.toUpperCase(Locale.ROOT);
        if (phoneNumbers.getSupportedRegions().contains(code)) defaultCountry = code;
    }

    public void resetToDefaultCountry() {
        select(defaultCountry);
    }

    public String getSelectedCountryCode() {
        return String.valueOf(phoneNumbers.getCountryCodeForRegion(selectedCountry));
    }

    public String getSelectedCountryNameCode() {
        return selectedCountry;
    }

    private String label(String region) {
        return new Locale("", region).getDisplayCountry() + " (" + region + ") +" + phoneNumbers.getCountryCodeForRegion(region);
    }

    private void select(String region) {
        selectedCountry = region;
        setText(label(region));
    }

    private void choose() {
        final List<String> regions = new ArrayList<>(phoneNumbers.getSupportedRegions());
        Collections.sort(regions, (a, b) -> new Locale("", a).getDisplayCountry().compareTo(new Locale("", b).getDisplayCountry()));
        CharSequence[] labels = new CharSequence[regions.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = label(regions.get(i));
        // A plain list with no search field, unlike the library's picker dialog.
        new AlertDialog.Builder(getContext())
                .setItems(labels, (dialog, which) -> select(regions.get(which)))
                .show();
    }
}
