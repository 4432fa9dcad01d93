package nl.velvobex.bakker.freego2;

import android.view.View;
import android.widget.AdapterView;

/**
 * pos indexes MainActivity.package_list, so the spinner's items must keep the same order and count
 * as that list.
 */
public class app_spinner implements AdapterView.OnItemSelectedListener {

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Store the package name at the selected position as the master app
        MainActivity.MASTERAPP = MainActivity.package_list.get(pos);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }
}
