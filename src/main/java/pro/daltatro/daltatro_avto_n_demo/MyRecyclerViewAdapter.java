/*
 * Shows two parallel string lists as rows of a RecyclerView, putting the first list's entry and
 * the second list's entry at the same index into one inflated row. When alerts are enabled, the
 * second value is parsed as a float and colored by where it falls against the low and high bounds.
 * Each ViewHolder registers itself as its row's click handler and forwards taps to the listener
 * given through setClickListener, if one is set.
 */
package pro.daltatro.daltatro_avto_n_demo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder>{
    private List<String> mTime;
    private List<String> mAlt;
    Float low;
    Float hi;
    Boolean enable_alert;
    int norma_color = Color.parseColor("#007700");
    int low_color = Color.parseColor("#000099");
    int hi_color = Color.parseColor("#FF0000");
    private LayoutInflater mInflater;
    private MyRecyclerViewAdapter.ItemClickListener mClickListener;

    
    /**
     * Row count comes from the first list, so the second list needs at least as many entries; both
     * lists are kept by reference, not copied.
     */
    MyRecyclerViewAdapter(Context context, List<String> time, List<String> alt, Float l, Float h, Boolean alrt_enable) {
        this.mInflater = LayoutInflater.from(context);
        this.mTime = time;
        this.mAlt = alt;
        this.low = l;
        this.hi = h;
        this.enable_alert = alrt_enable;
    }

    
    @Override
    public MyRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.recyclerview_row_table, parent, false);
        return new MyRecyclerViewAdapter.ViewHolder(view);
    }

    
    @Override
    public void onBindViewHolder(MyRecyclerViewAdapter.ViewHolder holder, int position) {
        String time = mTime.get(position);
        String alt = mAlt.get(position);
        holder.myTextView_time.setText(time);
        holder.myTextView_alt.setText(alt);

        // Comparisons are strict, so a value equal to a bound gets the normal color; with low 10
        // and hi 20, "9.5" is blue, "20" green, "25" red. A non-numeric string makes parseFloat
        // throw NumberFormatException.
        if(enable_alert) {
            if(Float.parseFloat(alt)<low) holder.myTextView_alt.setTextColor(low_color);
            else if(Float.parseFloat(alt)>hi) holder.myTextView_alt.setTextColor(hi_color);
            else holder.myTextView_alt.setTextColor(norma_color);
        }
    }

    
    @Override
    public int getItemCount() {
        return mTime.size();
    }


    
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView myTextView_time;
        TextView myTextView_alt;

        ViewHolder(View itemView) {
            super(itemView);
            myTextView_time = itemView.findViewById(R.id.tv_time_in_row);
            myTextView_alt = itemView.findViewById(R.id.tv_alt_in_row);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time; RecyclerView reports NO_POSITION (-1) when the
            // holder is not currently bound.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * Returns the entry from the first list only.
     */
    String getItem(int id) {
        return mTime.get(id);
    }

    void setClickListener(MyRecyclerViewAdapter.ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
