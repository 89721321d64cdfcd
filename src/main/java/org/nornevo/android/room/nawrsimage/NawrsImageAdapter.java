/*
 * Shows a grid of images and, on a tap, tries to buy the tapped one by sending an XMPP chat
 * message. onBindViewHolder fills each row from an ImageItem and wires a click that passes the
 * item's name and points text to sendSlogan. sendSlogan parses the cost from that text and
 * compares it with the balance cached in IncomingMessageListener. With enough credit it sends the
 * message over the current account's connection and saves the name as a preference; otherwise it
 * shows a low-credit dialog. The MelodyService singleton is captured once at construction.
 */
package org.nornevo.android.room.nawrsimage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.android.kmal.service;
import org.nornevo.incoming.IncomingMessageListener;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

public class NawrsImageAdapter extends RecyclerView.Adapter<NawrsImageAdapter.ImageViewHolder> {

    /**
     * Reassigned on each tap that passes the balance check in sendSlogan, whether or not a
     * connection is available.
     */
    public static String serverDomain ;
    /**
     * Backing data for the grid; its length is the item count and positions index straight into
     * it, so it must not be null.
     */
    private ImageItem[] items;
    /**
     * The Context this adapter was built with, for its toasts, dialogs and the purchase screen.
     */
    private Context context;
    /**
     * Obtained once from the singleton in the constructor and reused for the connection lookup and
     * the preference save on every tap.
     */
    private MelodyService melodyService ;
    public NawrsImageAdapter(Context ctx, ImageItem[] items) {
        this.items = items;
        this.context = ctx;
        melodyService = MelodyService.getInstance();

    }

    /**
     * يرسل الشعار المختار الى الخادم اذا كان الرصيد كافيا، والا يعرض نافذة شراء النقاط
     * */
    private void sendSlogan(String subject, String pointsString_request){
        int pointsPurchased ;
        // Every run of non-digits is removed first, so "1,500" becomes 1500; text with no digits
        // leaves an empty string, and parseInt then throws NumberFormatException.
        pointsPurchased = Integer.parseInt(pointsString_request.replaceAll("\\D+","")); // نحول الجملة الى رقم لنفحص رصيده
        // The cached balance must itself parse as an integer; the test is >=, so a balance of 100
        // against a cost of 100 is enough.
        if(Integer.valueOf(IncomingMessageListener.cachedTitle)>=pointsPurchased) {
            Date date = new Date();
            int year = date.getYear();
            int month = date.getMonth()+1;
            int day = date.getDate();
            Date jsDate = new Date(year, month, day);
            SimpleDateFormat d = new SimpleDateFormat("MM:dd:yyyy", Locale.US);
            d.format(jsDate);

                // The connection is looked up per tap for the current account, so a later account
                // switch applies to the next purchase without rebuilding the adapter.
                XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
                serverDomain = "chat.example";

                Message.Type messageType = Message.Type.chat;
                // The stanza is of chat type and addressed to the fixed chat.example address; its
                // subject carries the tapped item's name and its body is the fixed text
                // nawrsimage.
                Message msg = new Message("chat.example", messageType
                );

                    msg.setSubject(subject);
                    msg.setBody("nawrsimage");
                    // Without a connection, or with one that has no user yet, nothing is sent and
                    // the user is asked to try later.
                    if (connection != null
                            && connection.getUser() != null) {

                        // Nothing in this method lowers the cached balance after sending.
                        connection.sendPacket(msg);


                        Toast.makeText(
                                context,
                                "تم اضافة الشعار الى حسابك",
                                Toast.LENGTH_LONG).show();

                        // The name is saved under the key nawrsimage only after the packet was
                        // handed to the connection, so the else branch leaves the preference
                        // untouched.
                        melodyService.savePreference("nawrsimage", (Object) subject);

                    } else {
                        Toast.makeText(context,
                                R.string.Tryagainlater,
                                Toast.LENGTH_LONG).show();
                    }

        }else{
            // Reached when the balance is below the parsed cost; the dialog offers to buy points
            // or to cancel.
            new AlertDialog.Builder(context)
                    .setIcon(R.drawable.ic_send_cancel_dnd)



                    .setTitle(context.getString(R.string.Lowcredit))
                    .setMessage(context.getString(R.string.reditpointsPleasebuypointstocontinue))




                    .setPositiveButton(context.getString(R.string.Buypoints), null)
                    .setNegativeButton(context.getString(R.string.cancel_a), null)

                    .setPositiveButton(context.getString(R.string.Buypoints), new DialogInterface.OnClickListener() {
                        // Buy points starts the service activity through the adapter's Context.
                        public void onClick(DialogInterface dialog, int which) {
                            Intent in=new Intent(context,service.class);
                            context.startActivity(in);
                        }
                    })

                    .setNegativeButton(context.getString(R.string.cancel_a), new DialogInterface.OnClickListener() {
                        // Cancel has no action of its own, so the click just closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }

    }

    @Override
    public NawrsImageAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent's Context, which shadows the field here, inflates the row so that it takes on
        // the RecyclerView's theme.
        Context context = parent.getContext();
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the row's layout params are resolved.
        View view = LayoutInflater.from(context).inflate(R.layout.row_nawrsimage,parent,false);
        return new ImageViewHolder(view);

    }

    @Override
    public int getItemCount() {
        return this.items.length;
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {
        // The item is captured as a final local so each click sends the item bound at this
        // position rather than one read later by index.
        final ImageItem item = items[position];
        // The title is the raw points text followed by an Arabic suffix, for example "50 / نقطة".
        holder.titleView.setText(items[position].getPoints()+" / نقطة");
        holder.imageView.setImageResource(items[position].getImageRes());
        holder.parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSlogan(item.getName(),item.getPoints());

            }
        });

    }

    /**
     * Holds the three row views found once per inflated row, so binding never repeats the lookups.
     */
    public static class ImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView titleView;
        public LinearLayout parentLayout ;
        public ImageViewHolder(View itemView) {
            super(itemView);
            // Each cast must match the widget type with that id in row_nawrsimage, or construction
            // throws ClassCastException.
            this.imageView = (ImageView) itemView.findViewById(R.id.image);
            this.titleView = (TextView) itemView.findViewById(R.id.title);
            this.parentLayout = (LinearLayout)itemView.findViewById(R.id.lyt_parentz);
        }
    }
}
