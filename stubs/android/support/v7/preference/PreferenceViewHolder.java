/*
 * Stand-in for the Support Library class of this name, which no registry here serves in the release
 * this code uses. Only what the app calls: the item view and a look-up in it.
 */
package android.support.v7.preference;

import android.view.View;

public class PreferenceViewHolder {
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
