package nl.velvobex.bakker.freego2;

import android.view.View;
import android.widget.AdapterView;

/**
 * Unlike app_spinner, the stored value is the adapter item's own text, not an entry from a
 * parallel list.
 */
public class device_spinner implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Store the selected item's text as the server device
        MainActivity.SERVERDEV = parent.getItemAtPosition(pos).toString();

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }
}
