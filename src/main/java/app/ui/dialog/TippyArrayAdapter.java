/*
 * Renders Tippy devices as list rows through an ArrayAdapter, reusing inflated rows through a view
 * holder kept in the row's tag. Each bind first resets the row to the disconnected look. It then
 * layers on the broken-firmware state, then either the alarm state or the connected look for
 * status 0 or 1. Last come the battery icon and the avatar, decoded from Base64. Later steps
 * override earlier ones where they touch the same view.
 */
package app.ui.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.tallevex.tippy.R;
import com.tallevex.tippy.model.Tippy;
import common.helper.util.AppUtils;

import java.util.List;

public class TippyArrayAdapter extends ArrayAdapter<Tippy> {

    public TippyArrayAdapter(Context context, int resource, List<Tippy> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TippyViewHolder holder;

        Context context = this.getContext();

        // A holder is created only when a new row is inflated. Recycled rows get theirs back from
        // the tag set here.
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_tippy_item, parent, false);
            holder = new TippyViewHolder();

            holder.nameText = convertView.findViewById(R.id.listTippyItem_txt_name);

            holder.connectionText = convertView.findViewById(R.id.listTippyItem_txt_connection_status);
            holder.childStatusText = convertView.findViewById(R.id.listTippyItem_txt_child_status);

            holder.avatarImage = convertView.findViewById(R.id.listTippyItem_avatar);
            holder.seatImage = convertView.findViewById(R.id.listTippyItem_img);
            holder.statusIcon = convertView.findViewById(R.id.listTippyItem_status_icon);
            holder.batteryIcon = convertView.findViewById(R.id.listTippyItem_battery_icon);
            holder.firmwareBrokenIcon = convertView.findViewById(R.id.imageView_firmwareUpdateBroken);

            holder.rootLayout = convertView.findViewById(R.id.listTippyItem_main);

            convertView.setTag(holder);
        } else {
            holder = (TippyViewHolder) convertView.getTag();
        }

        // When the item is null the recycled row is returned unchanged and can still show an
        // earlier device.
        Tippy tippy = getItem(position);

        if(tippy != null) {
            holder.nameText.setText(tippy.getName());
            // Clears what a recycled row may hold: the disconnected look of the layout. A device
            // that is neither alarmed nor in status 0 or 1 keeps it, with this blank icon.
            holder.statusIcon.setImageResource(0);
            holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.tippy_disconnected));
            holder.seatImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_tippy_seat_grey));
            holder.connectionText.setText(context.getString(R.string.disconnected));
            holder.childStatusText.setText("");
            holder.nameText.setTextColor(context.getResources().getColor(R.color.grey_500));
            holder.connectionText.setTextColor(context.getResources().getColor(R.color.grey_500));
            holder.childStatusText.setTextColor(context.getResources().getColor(R.color.grey_500));

            // The broken background drawable survives only if no later branch sets a background
            // color. An alarmed device, or one in status 0 or 1, replaces it. The same applies to
            // the name color.
            if(tippy.isBroken()) {
                holder.firmwareBrokenIcon.setVisibility(View.VISIBLE);
                holder.rootLayout.setBackground(context.getResources().getDrawable(R.drawable.broken_device_background));
                holder.avatarImage.setAlpha(0.3f);
                holder.seatImage.setAlpha(0.3f);
                holder.connectionText.setAlpha(0.3f);
                holder.nameText.setTextColor(context.getResources().getColor(R.color.tippy_allarmed));
            } else {
                // The alphas are reset because a recycled row may still carry the faded look of a
                // broken device.
                holder.firmwareBrokenIcon.setVisibility(View.GONE);
                holder.avatarImage.setAlpha(1.0f);
                holder.seatImage.setAlpha(1.0f);
                holder.connectionText.setAlpha(1.0f);
            }

            // The alarm state takes precedence over the status switch. The connection text stays
            // "disconnected" while the child is reported sitting.
            if(tippy.isAllarmed()) {
                holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.tippy_allarmed));
                holder.seatImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_tippy_seat_white));
                holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icona_attenzione));
                holder.connectionText.setText(context.getString(R.string.disconnected));
                holder.childStatusText.setText(context.getString(R.string.child_sitting));
                // The battery check below hides this icon again for alarmed devices.
                holder.batteryIcon.setVisibility(View.GONE);

                holder.nameText.setTextColor(context.getResources().getColor(R.color.pure_white));
                holder.connectionText.setTextColor(context.getResources().getColor(R.color.pure_white));
                holder.childStatusText.setTextColor(context.getResources().getColor(R.color.pure_white));
            } else {
                // Only status 0, connected with an empty seat, and status 1, connected with a
                // child sitting, change the row. Any other value keeps the disconnected defaults
                // set above.
                switch (tippy.getStatus()) {
                    case 0:
                        holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.tippy_connected));
                        holder.seatImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_tippy_seat_empty));
                        holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icona_spunta));
                        holder.connectionText.setText(context.getString(R.string.connected));
                        holder.childStatusText.setText("");

                        holder.nameText.setTextColor(context.getResources().getColor(R.color.primary));
                        holder.connectionText.setTextColor(context.getResources().getColor(R.color.primary));
                        holder.childStatusText.setTextColor(context.getResources().getColor(R.color.primary));
                        break;
                    case 1:
                        holder.rootLayout.setBackgroundColor(context.getResources().getColor(R.color.tippy_connected));
                        holder.seatImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_tippy_seat_child_sitted));
                        holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.icona_spunta));
                        holder.connectionText.setText(context.getString(R.string.connected));
                        holder.childStatusText.setText(context.getString(R.string.child_sitting));

                        holder.nameText.setTextColor(context.getResources().getColor(R.color.primary));
                        holder.connectionText.setTextColor(context.getResources().getColor(R.color.primary));
                        holder.childStatusText.setTextColor(context.getResources().getColor(R.color.primary));
                        break;
                }
            }

            // battery level -1 means unknown; shown only for status 0 or 1 and never in alarm
            if(tippy.isAllarmed() || (tippy.getBatteryLevel() == -1) || (tippy.getStatus() != 1 && tippy.getStatus() != 0)) {
                holder.batteryIcon.setVisibility(View.GONE);
            } else {
                holder.batteryIcon.setVisibility(View.VISIBLE);

                // Levels above 20 show the full icon, and 20 or below shows the low one. For
                // example, 21 shows full and 20 shows low.
                if(tippy.getBatteryLevel() > 20) {
                    holder.batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_full));
                } else {
                    holder.batteryIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_battery_low));
                }
            }

            // The avatar is stored as Base64 image bytes; "not_set" marks a device without one. If
            // there is none, or the bytes do not decode to a bitmap, the default picture shows.
            holder.avatarImage.setImageResource(R.drawable.ic_child);
            if(tippy.getAvatar() != null && !tippy.getAvatar().equals("not_set")) {
                byte[] dataRawAvatar         = Base64.decode(tippy.getAvatar(),Base64.DEFAULT);
                Bitmap bitmapAvatar            = BitmapFactory.decodeByteArray(dataRawAvatar,0,dataRawAvatar.length);
                if (bitmapAvatar != null) {
                    // The circular bitmap goes on a transparent background so only the round image
                    // is visible.
                    holder.avatarImage.setImageBitmap(AppUtils.toCircle(bitmapAvatar));
                    holder.avatarImage.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        return convertView;
    }

    /**
     * Holds the row's views, looked up once on inflate, so that getView does not call findViewById
     * again for recycled rows.
     */
    private static class TippyViewHolder {
        TextView nameText;

        ConstraintLayout rootLayout;

        TextView connectionText;
        TextView childStatusText;

        ImageView avatarImage;
        ImageView seatImage;
        ImageView statusIcon;
        ImageView batteryIcon;
        ImageView firmwareBrokenIcon;
    }
}
