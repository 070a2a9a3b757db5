/*
 * Modal dialog that lists Bluetooth devices and lets the user pick one. The constructor inflates
 * the layout, wires the close button and sets up a vertical RecyclerView; setDeviceList creates
 * the adapter on its first call and swaps the list on later calls. Tapping a row reports that
 * device through SelectCallback and dismisses the dialog; the close button dismisses it and fires
 * CancelCallback. Because the dialog is not cancelable, back presses and outside touches do not
 * end it, so the user leaves through a row or the close button.
 */
package com.ixnobex.printer.widget;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixnobex.printer.R;

import java.util.List;

public class BleSelectDialog extends Dialog {

    private final RecyclerView rv;
    private SelectDeviceAdapter selectDeviceAdapter;

    public BleSelectDialog(Context context) {
        super(context,R.style.dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_ble,null);
        setContentView(view);
        setCancelable(false);
        // cancelCallback is read at click time, so a callback set after construction still fires.
        view.findViewById(R.id.btn_close).setOnClickListener(v -> {
            dismiss();
            if (cancelCallback != null) {
                cancelCallback.callback();
            }
        });
        rv = view.findViewById(R.id.rv);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        rv.setLayoutManager(layoutManager);
        // Tells RecyclerView that the list's own size does not change with its contents.
        rv.setHasFixedSize(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams attr = window.getAttributes();
        // Dialog width is 80% of the screen width, e.g. 1080 px gives 864 px.
        attr.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.8);
        window.setAttributes(attr);
    }

    private SelectCallback selectCallback;

    private CancelCallback cancelCallback;

    public void setSelectCallback(SelectCallback selectCallback) {
        this.selectCallback = selectCallback;
    }

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    /**
     * The first call stores the list in a new adapter; later calls replace the list and redraw
     * every row.
     */
    public void setDeviceList(List<BluetoothDevice> devices) {
        if (selectDeviceAdapter == null) {
            selectDeviceAdapter = new SelectDeviceAdapter(getContext(),devices);
            rv.setAdapter(selectDeviceAdapter);
        } else {
            selectDeviceAdapter.setList(devices);
        }
    }

    /**
     * An inner class so its rows can reach selectCallback and dismiss on the enclosing dialog.
     */
    private class SelectDeviceAdapter extends RecyclerView.Adapter<SelectDeviceAdapter.SelectDeviceVH> {

        private final LayoutInflater layoutInflater;

        private List<BluetoothDevice> list;

        public SelectDeviceAdapter(Context context, List<BluetoothDevice> list) {
            this.layoutInflater = LayoutInflater.from(context);
            this.list = list;
        }

        @NonNull
        @Override
        public SelectDeviceVH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SelectDeviceVH(layoutInflater.inflate(R.layout.item_select_device,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull SelectDeviceVH holder, int position) {
            holder.setData(list.get(position));
            // The select callback fires before the dismiss; when no callback is set, a tap only
            // closes the dialog.
            holder.itemView.setOnClickListener(v -> {
                if (null != selectCallback) {
                    selectCallback.callback(list.get(position));
                }
                dismiss();
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows as zero rows rather than failing.
            return list == null?0:list.size();
        }

        public void setList(List<BluetoothDevice> list) {
            this.list = list;
            notifyDataSetChanged();
        }

        private class SelectDeviceVH extends RecyclerView.ViewHolder {

            private final TextView tvName;

            public SelectDeviceVH(@NonNull View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tv_device_name);
            }

            public void setData(BluetoothDevice bluetoothDevice) {
                // A device with no name gives null here, which TextView shows as empty.
                tvName.setText(bluetoothDevice.getName());
            }
        }
    }

    /**
     * Receives the device the user tapped.
     */
    public interface SelectCallback {
        void callback(BluetoothDevice bluetoothDevice);
    }

    /**
     * Fired after the close button dismisses the dialog.
     */
    public interface CancelCallback {
        void callback();
    }
}
