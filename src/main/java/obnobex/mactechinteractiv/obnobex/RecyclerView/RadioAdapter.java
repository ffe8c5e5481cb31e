/*
 * Shows radio stations as rows with a thumbnail and a name, and tracks one highlighted row by its
 * position. A tap reports the tapped position to the supplied listener and moves the highlight
 * there. D-pad up and down on the attached RecyclerView move the highlight and scroll to it
 * without calling the listener. The highlight moves by redrawing the old row and the new one, and
 * the bind step sets each view's selected state.
 */
package obnobex.mactechinteractiv.obnobex.RecyclerView;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.inmystream.radiox.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import obnobex.mactechinteractiv.obnobex.Radio_utils.RSSItem;

public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.MyViewHolder> {

    private ArrayList<RSSItem> mListRadio;
    private Context context;
    onItemClickListener listener;
    /**
     * Position of the highlighted row; -1 means none, so the first D-pad down lands on row 0.
     */
    private int selectedItem = -1;

    public RadioAdapter(Context context, ArrayList<RSSItem> mListRadio, onItemClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.mListRadio = mListRadio;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                           int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_radio, parent, false);
        MyViewHolder holder = new MyViewHolder(view);

        // Attached once per holder; the position is read at click time because a holder is reused
        // for different rows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                listener.onItemClick(view, holder.getLayoutPosition());

                // The old row is redrawn to clear its highlight before selectedItem changes, and
                // the new row is redrawn afterwards to show it.
                notifyItemChanged(selectedItem);
                selectedItem = holder.getLayoutPosition();
                notifyItemChanged(selectedItem);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        RSSItem radio = mListRadio.get(position);

        Picasso.get().load(radio.getRadioThumbnailUrl()).into(holder.image);
        holder.name.setText(radio.getRadioName());

        // Rebinding sets or clears the selected state, which is how the highlight appears on
        // redrawn rows.
        holder.itemView.setSelected(selectedItem == position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.setOnKeyListener(new View.OnKeyListener() {
            @Override public boolean onKey(View v, int k, KeyEvent e) {
                RecyclerView.LayoutManager layoutManager =
                        recyclerView.getLayoutManager();
                // Only key presses, not releases, move the highlight; true consumes the key, and
                // false leaves it to other handlers.
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    if (k == KeyEvent.KEYCODE_DPAD_DOWN) {
                        return tryMoveSelection(layoutManager, 1);
                    }
                    else if (k == KeyEvent.KEYCODE_DPAD_UP) {
                        return tryMoveSelection(layoutManager, -1);
                    }
                }
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mListRadio.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView image;
        public TextView name;

        public MyViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            image = itemLayoutView.findViewById(R.id.thumb);
            name = itemLayoutView.findViewById(R.id.title);
            itemLayoutView.setClickable(true);

        }

        @Override
        public void onClick(View v) {
        }

    }

    /**
     * Moves the highlight by direction only if the target stays in range, and reports whether it
     * moved. With 5 rows and row 4 highlighted, direction 1 tries 5, fails and returns false; with
     * nothing highlighted, direction -1 tries -2 and also fails.
     */
    public boolean tryMoveSelection(RecyclerView.LayoutManager lm, int direction) {
        int tryIndex = selectedItem + direction;

        // If still within valid bounds, move the selection, notify to redraw, and scroll
        if (tryIndex >= 0 && tryIndex < getItemCount()) {
            notifyItemChanged(selectedItem);
            selectedItem = tryIndex;
            notifyItemChanged(selectedItem);
            lm.scrollToPosition(selectedItem);

            return true;
        }

        return false;
    }
}
