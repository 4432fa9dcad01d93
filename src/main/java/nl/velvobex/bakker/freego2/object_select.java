/*
 * Stores the text of a clicked list item in the shared static MainActivity.object.
 */
package nl.velvobex.bakker.freego2;

import android.view.View;
import android.widget.AdapterView;

class object_select implements AdapterView.OnItemClickListener {

    @Override
    public void onItemClick(AdapterView<?> av, View view, int position, long id) {
        MainActivity.object = av.getItemAtPosition(position).toString();
    }
}
