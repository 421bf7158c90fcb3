/*
 * Handles a tap on an item in MainActivity's device list. A device marked broken opens a
 * BrokenDeviceDialog whose type depends on its serial number. Any other device makes the row fade
 * in and opens TippyActivity for it, for a result.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;

import app.ui.dialog.BrokenDeviceDialog;

import com.tallevex.tippy.model.Tippy;
import com.tallevex.tippy.ui.MainActivity;
import com.tallevex.tippy.ui.TippyActivity;

import java.util.List;

public final class TippyListItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    /**
     * Must stay in the same order as the adapter, because the click position indexes this list
     * directly.
     */
    public final List<Tippy> tippies;

    public TippyListItemClickListener(MainActivity mainActivity, List<Tippy> list) {
        this.activity = mainActivity;
        this.tippies = list;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        MainActivity mainActivity = this.activity;
        List<Tippy> list = this.tippies;
        if (list.get(i).isBroken()) {
            String serial_number = list.get(i).getSerial_number();
            // Serial numbers starting with "00" give type 2, all others type 1; for example,
            // "00123" gives 2 and "12300" gives 1.
            boolean startsWith = serial_number.startsWith("00");
            FragmentManager manager = mainActivity.getSupportFragmentManager();
            if (!startsWith) {
                BrokenDeviceDialog brokenDeviceDialog = new BrokenDeviceDialog();
                Bundle bundle = new Bundle();
                bundle.putInt("BROKEN_DEVICE_TYPE", 1);
                // TIPPY_POSITION passes the clicked position along with the type.
                bundle.putInt("TIPPY_POSITION", i);
                brokenDeviceDialog.setArguments(bundle);
                brokenDeviceDialog.show(manager, BrokenDeviceDialog.class.getSimpleName());
                // The return stops a broken device from also opening TippyActivity.
                return;
            }
            BrokenDeviceDialog brokenDeviceDialog = new BrokenDeviceDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("BROKEN_DEVICE_TYPE", 2);
            bundle.putInt("TIPPY_POSITION", i);
            brokenDeviceDialog.setArguments(bundle);
            brokenDeviceDialog.show(manager, BrokenDeviceDialog.class.getSimpleName());
            return;
        }
        // The alpha goes from 0.3 to 1.0 over 1000 ms, so the tapped row fades in.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.3f, 1.0f);
        alphaAnimation.setDuration(1000);
        view.startAnimation(alphaAnimation);
        mainActivity.dismissDialogFragment();
        Intent intent = new Intent(mainActivity.hostActivity, TippyActivity.class);
        // TippyActivity is told which device to show only by its MAC address, under
        // extra.mac_address.
        intent.putExtra("extra.mac_address", list.get(i).getMac_address());
        // Request code 1001; the result returns to MainActivity's onActivityResult.
        mainActivity.startActivityForResult(intent, 1001);
    }
}
