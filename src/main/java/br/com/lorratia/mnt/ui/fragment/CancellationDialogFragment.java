/*
 * Shows a titled cancellation dialog with a reason field; pressing confirm hands the typed reason
 * to the order screen through the OrderContract given via attachOrderActivity.
 */
package br.com.lorratia.mnt.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import br.com.lorratia.mnt.R;
import br.com.lorratia.mnt.ui.contract.composer.OrderContract;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

public class CancellationDialogFragment extends DialogFragment {

    @BindView(R.id.cancellation_reason) EditText cancellationReasonText;

    private OrderContract activity;

    /**
     * Must be called before the confirm button is pressed, since onClickCancel calls the stored
     * contract directly.
     */
    public void attachOrderActivity(OrderContract activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cancellation, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.order_cancellation);
        return dialog;
    }

    @OnClick(R.id.confirm_cancel)
    public void onClickCancel() {
        // Passes the text as typed and untrimmed, so an empty field sends an empty string.
        activity.cancel(cancellationReasonText.getText().toString());
    }
}
