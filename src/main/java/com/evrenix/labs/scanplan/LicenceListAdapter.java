/*
 * An ArrayAdapter that fills one row per SoftwareModuleLicence: the item's name and licence text
 * go into two TextViews of the layout passed in.
 */
package com.evrenix.labs.scanplan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each library with its licence.
 */
public class LicenceListAdapter extends ArrayAdapter<SoftwareModuleLicence> {

    /**
     * Kept because each new row is inflated from it; that layout must contain licenceName and
     * licenceText.
     */
    private int resource;

    public LicenceListAdapter(Context context, int resource, List<SoftwareModuleLicence> licences) {
        super(context, resource, licences);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and only its texts are replaced.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        SoftwareModuleLicence licence = getItem(position);
        ((TextView) view.findViewById(R.id.licenceName)).setText(licence.getName());
        ((TextView) view.findViewById(R.id.licenceText)).setText(licence.getLicence());
        return view;
    }
}
