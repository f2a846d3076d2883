/*
 * Feeds a RecyclerView with order-picking rows: each OrderPickingEntry in the supplied list
 * becomes one inflated row showing its decoded id and name, its distance text, and a round icon
 * tinted with the entry's color. Row views are created once per ViewHolder and refilled by
 * onBindViewHolder as they scroll back into view. The holder sends taps to the ItemClickListener
 * with only the adapter position, and callers pass that position to getItem to reach the entry.
 */
package omd.android;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import omd.android.util.EncodingUtils;

public class OrderPickingAdapter extends RecyclerView.Adapter<OrderPickingAdapter.ViewHolder> {

    /**
     * The caller's list itself is kept, not a copy; the row count and row data are read from it on
     * every call, so it must be non-null.
     */
    private List<OrderPickingEntry> orderList;
    /**
     * May stay null, and clicks are then ignored; it is read at click time, so setting it after
     * rows exist still takes effect.
     */
    private ItemClickListener mClickListener;

    // data is passed into the constructor
    public OrderPickingAdapter(List<OrderPickingEntry> orderList) {
        this.orderList = orderList;
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public OrderPickingAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.order_picking_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(@NonNull OrderPickingAdapter.ViewHolder holder, int position) {
        OrderPickingEntry orderEntry = orderList.get(position);
        String externalId = EncodingUtils.decode(orderEntry.getExternalId());
        holder.idTextView.setText(externalId);
        String name = EncodingUtils.decode(orderEntry.getName());
        holder.nameTextView.setText(name);
        holder.distanceTextView.setText(orderEntry.getDistance());
        // set color for itemRound
        Drawable drawable = holder.roundIconImageView.getDrawable();
        // mutate gives this row its own drawable state, so tinting it does not recolor other rows
        // that share the same loaded resource.
        if (drawable != null) drawable = drawable.mutate();
        // Only shape, gradient and plain color drawables are tinted; any other drawable type keeps
        // its resource color.
        if(drawable instanceof ShapeDrawable) {
            ((ShapeDrawable)drawable).getPaint().setColor(orderEntry.getColor());
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable)drawable).setColor(orderEntry.getColor());
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable)drawable).setColor(orderEntry.getColor());
        }
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return orderList.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView idTextView;
        public TextView nameTextView;
        public ImageView roundIconImageView;
        public TextView distanceTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            idTextView = itemView.findViewById(R.id.orderItem_id);
            nameTextView = itemView.findViewById(R.id.orderItem_name);
            roundIconImageView = itemView.findViewById(R.id.roundIcon);
            distanceTextView = itemView.findViewById(R.id.orderItem_distance);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the holder is no longer
            // bound, and that value is passed on as is.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // convenience method for getting data at click position
    public OrderPickingEntry getItem(int id) {
        // Takes a list position, such as the one passed to onItemClick, not an entry id.
        return orderList.get(id);
    }

    // allows clicks events to be caught
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
