/*
 * Lists the libraries named in the licenses.json asset and opens a licence's URL when its row is
 * tapped. onCreate reads the asset, turns each entry into a SoftwareModuleLicence and hands the
 * list to LicenceListAdapter. The same list backs onItemClick, so row positions map straight to
 * list indexes.
 */
package com.evrenix.labs.scanplan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LicencesFragment extends Activity implements AdapterView.OnItemClickListener {

    public static final String TAG = "LicencesFragment";
    private ArrayAdapter<SoftwareModuleLicence> adapter;
    private List<SoftwareModuleLicence> licences;

    /**
     * Sizes the buffer by available(), reads once and decodes with the platform default charset. A
     * missing asset throws IOException to the caller.
     */
    public static String loadJSONFromAsset(String filename, Context context) throws IOException {
        AssetManager manager = context.getAssets();
        InputStream file = manager.open(filename);
        byte[] formArray = new byte[file.available()];
        file.read(formArray);
        file.close();

        return new String(formArray);
    }

    /**
     * Expects a top-level object with a libraries array whose entries carry libraryName, license
     * and licenseUrl. Author is always stored as empty. A failure prints the stack trace and
     * returns what was parsed so far: if the third entry lacks licenseUrl, the list holds the
     * first two, and an unreadable asset gives an empty list.
     */
    public List<SoftwareModuleLicence> loadLicences() {

        List<SoftwareModuleLicence> licenceList = new ArrayList<SoftwareModuleLicence>();

        try {

            JSONObject licenceholder = new JSONObject(loadJSONFromAsset("licenses.json",this));
            JSONArray libraries = licenceholder.getJSONArray("libraries");

            for(int i = 0; i < libraries.length(); i++ ){

                JSONObject   library = libraries.getJSONObject(i);
                String libName = library.getString("libraryName");
                String licence = library.getString("license");
                String licenceURL = library.getString("licenseUrl");
                licenceList.add(new SoftwareModuleLicence(libName,"" , licence , licenceURL));

            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return licenceList;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.licences_fragment);


        ListView mList = findViewById(R.id.listView);
        // Kept in a field so that onItemClick can look up the tapped entry by position.
        licences = loadLicences();
        adapter=  new LicenceListAdapter(this, R.layout.licence_entry_view,licences);
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(this);



    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list the adapter shows, so both must stay in one order.
        String licenceUrl = licences.get(position).getLicenceUrl();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(licenceUrl));
        startActivity(browserIntent);
    }
}
