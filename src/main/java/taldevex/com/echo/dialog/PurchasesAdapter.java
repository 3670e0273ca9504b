/*
 * RecyclerView adapter that lists SkuDetails, one row each showing the period from
 * BillingManager.getFormattedPeriod and the price. Tapping a row passes its SkuDetails to the
 * public listener, which the owning dialog sets.
 */
package taldevex.com.echo.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;

import taldevex.com.echo.R;
import taldevex.com.echo.util.BillingManager;

import java.util.List;

public class PurchasesAdapter extends RecyclerView.Adapter<PurchasesAdapter.PurchasesViewHolder> {

    private Context context;
    /**
     * getItemCount reads this list, so setData must be called before the adapter is attached;
     * AdsDialog does so in that order.
     */
    private List<SkuDetails> details;
    public ClickListener listener;

    PurchasesAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the given list itself and redraws every row.
     */
    public void setData(List<SkuDetails> data) {
        details = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public PurchasesAdapter.PurchasesViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_purchase, parent, false);
        return new PurchasesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PurchasesAdapter.PurchasesViewHolder holder, int position) {
        holder.bind(details.get(position));
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

    class PurchasesViewHolder extends RecyclerView.ViewHolder {
        TextView name, price;

        public PurchasesViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.txt_purchase_name);
            price = itemView.findViewById(R.id.txt_purchase_price);
        }

        public void bind(final SkuDetails details) {
            name.setText(BillingManager.getFormattedPeriod(details));
            price.setText(details.getPrice());
            // The listener is read at bind time, so one set later only reaches rows bound after
            // that.
            if (listener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onClick(details);
                    }
                });
            }
        }
    }

    /**
     * Receives the SkuDetails of the tapped row.
     */
    interface ClickListener {
        void onClick(SkuDetails details);
    }
}
