/*
 * Dialog for removing ads through a subscription: it shows a progress bar while BillingManager
 * connects, then either the current purchase with its date and period, a list of buyable SKUs, or
 * an error text. onCreate wires the views, sets the BillingManager singleton's purchaseListener
 * and the adapter's click listener, then calls connect. A tapped row starts makePurchase, and a
 * completed purchase runs connect again so the dialog switches to the current-subscription layout.
 * The restore button also just reruns connect.
 */
package taldevex.com.echo.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.exoplayer2.util.Log;

import taldevex.com.echo.R;
import taldevex.com.echo.util.BillingManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AdsDialog extends AlertDialog {

    /**
     * Kept for inflating the layout, building the adapter and showing the toast.
     */
    private Context context;

    private ImageView btn_back;
    private LinearLayout layout_current_subscribe;
    private LinearLayout layout_make_subscribe;
    private ProgressBar progressbar;
    private TextView btn_restore_subscription;
    private RecyclerView recycler;
    private TextView txt_date;
    private TextView txt_user_subscription;
    private TextView txt_error;

    private PurchasesAdapter adapter;

    public AdsDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.ads_dialog, null, false);
        setContentView(view);

        btn_back = view.findViewById(R.id.btn_back);
        layout_current_subscribe = view.findViewById(R.id.layout_available_subscription);
        layout_make_subscribe = view.findViewById(R.id.layout_make_subscription);
        progressbar = view.findViewById(R.id.progressbar);
        btn_restore_subscription = view.findViewById(R.id.restore_subscriptions);
        recycler = view.findViewById(R.id.recycler);
        txt_date = view.findViewById(R.id.txt_date_subscription);
        txt_user_subscription = view.findViewById(R.id.txt_your_subscription);
        txt_error = view.findViewById(R.id.txt_error);

        adapter = new PurchasesAdapter(context);

        // The listener is set on the shared BillingManager, so each new AdsDialog replaces the
        // previous one's listener and receives purchase results itself.
        BillingManager.getInstance().purchaseListener = new BillingManager.PurchaseListener() {
            @Override
            public void onPurchaseCompleted(List<Purchase> purchases) {
                AdsDialog.this.connect();
            }

            @Override
            public void onPurchaseDeny() {
                Toast.makeText(AdsDialog.this.context, "Оплата не совершилась", Toast.LENGTH_SHORT).show();
            }
        };

        // Set before connect fills the adapter, since bind attaches a row click only when a
        // listener is already present.
        adapter.listener = new PurchasesAdapter.ClickListener() {
            @Override
            public void onClick(SkuDetails details) {
                BillingManager.getInstance().makePurchase(details.getSku());
            }
        };

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        btn_restore_subscription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connect();
            }
        });
        connect();
    }

    /**
     * Hides all three content areas and shows only the progress bar until one of the callbacks
     * picks a state; each callback hides the progress bar again.
     */
    void connect() {
        progressbar.setVisibility(View.VISIBLE);
        layout_current_subscribe.setVisibility(View.GONE);
        layout_make_subscribe.setVisibility(View.GONE);
        txt_error.setVisibility(View.GONE);

        BillingManager.getInstance().connect(new BillingManager.ConnectListener() {
            @Override
            public void onSuccessfullyConnect(final List<SkuDetails> details) {
                progressbar.setVisibility(View.GONE);
                txt_error.setVisibility(View.GONE);
                layout_current_subscribe.setVisibility(View.GONE);
                layout_make_subscribe.setVisibility(View.VISIBLE);
                Log.i("MyBillingManager", "get sku connected final");

                // A non-null result means an earlier purchase exists, and it takes precedence over
                // listing the SKUs.
                Purchase sub = BillingManager.getInstance().restorePurchase();

                if (sub != null) {
                    Log.i("MyBillingManager", "get purchases ok");
                    layout_current_subscribe.setVisibility(View.VISIBLE);
                    layout_make_subscribe.setVisibility(View.GONE);
                    // The purchase time in milliseconds is formatted as day.month.year in the
                    // device's default locale.
                    String date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(sub.getPurchaseTime()));
                    txt_date.setText("Оплата совершена: " + date);

                    // Shows the period of the SKU matching the purchase; with no match, the tariff
                    // text keeps its previous value.
                    for (SkuDetails d : details) {
                        if (d.getSku().equals(sub.getSku())) {
                            txt_user_subscription.setText("Тариф: " + BillingManager.getFormattedPeriod(d));
                        }
                    }
                } else {
                    Log.i("MyBillingManager", "get purchases empty" + details.size());
                    // With no purchase and no SKUs, the error text replaces both layouts;
                    // otherwise the list is filled and the adapter attached.
                    if (details.isEmpty()) {
                        layout_current_subscribe.setVisibility(View.GONE);
                        layout_make_subscribe.setVisibility(View.GONE);
                        txt_error.setText("Нет доступных вариантов отключения рекламы");
                        txt_error.setVisibility(View.VISIBLE);
                    } else {
                        adapter.setData(details);
                        recycler.setAdapter(adapter);
                    }
                }
            }

            @Override
            public void onDisconnect() {
                progressbar.setVisibility(View.GONE);
                layout_current_subscribe.setVisibility(View.GONE);
                layout_make_subscribe.setVisibility(View.GONE);
                txt_error.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                progressbar.setVisibility(View.GONE);
                layout_current_subscribe.setVisibility(View.GONE);
                layout_make_subscribe.setVisibility(View.GONE);
                txt_error.setVisibility(View.VISIBLE);
            }
        });
    }
}
