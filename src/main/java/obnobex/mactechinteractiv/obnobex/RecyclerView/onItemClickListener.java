/*
 * A callback for row taps that receives the tapped view and its adapter position.
 */
package obnobex.mactechinteractiv.obnobex.RecyclerView;

import android.view.View;

/**
 * Told of a tap on a row of RadioAdapter, with the row's position.
 */
public interface onItemClickListener {
    void onItemClick(View view, int position);
}
