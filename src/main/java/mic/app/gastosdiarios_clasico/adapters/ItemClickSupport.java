/*
 * Reports RecyclerView row clicks with the adapter position. It attaches a click listener to each
 * row as it joins the window, so rows created or recycled later are covered too. The listener from
 * setOnItemClickListener is read at click time and must be set before a row is clicked.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives every child view of a RecyclerView a click listener that reports its adapter position.
 */
public class ItemClickSupport {

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private OnItemClickListener listener;

    private ItemClickSupport(RecyclerView recyclerView) {
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(v -> {
                    // The position is looked up at click time rather than at attach time, so it
                    // stays correct after items move.
                    int position = recyclerView.getChildViewHolder(v).getBindingAdapterPosition();
                    // NO_POSITION is returned while the item is being removed or the adapter is
                    // updating; such clicks are dropped.
                    if (position != RecyclerView.NO_POSITION) {
                        listener.onItemClicked(recyclerView, position, v);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        return new ItemClickSupport(view);
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }
}
