/*
 * Copies the text of the category chosen in a spinner into the shared static MainActivity.category
 * and clears MainActivity.filled, so every selection leaves filled false.
 */
package nl.velvobex.bakker.freego2;

import android.view.View;
import android.widget.AdapterView;

public class object_category implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            MainActivity.category = parent.getItemAtPosition(position).toString();
            MainActivity.filled = false;
        }

        /**
         * When nothing is selected, the previous category and filled flag keep their values.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }
    }
