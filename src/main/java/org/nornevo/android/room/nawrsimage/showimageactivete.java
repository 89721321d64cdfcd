/*
 * Opens the image grid screen: it sets the layout, builds a fixed array of 25 ImageItem entries
 * and hands them to a NawrsImageAdapter on the screen's RecyclerView. Every entry takes its points
 * text from IncomingMessageListener.slotZero and pairs a numbered drawable with a name string of
 * the same form. The adapter sends and saves that name when its tile is tapped. The column count
 * comes from ChatIdFactory.getSpanCount.
 */
package org.nornevo.android.room.nawrsimage;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.nornevo.R;
import org.nornevo.android.Chats.ChatIdFactory;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.incoming.IncomingMessageListener;

public class showimageactivete extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MelodyService.getInstance();
        PreferenceManager.getDefaultSharedPreferences(this);







        // The layout must be set before findViewById below, otherwise the RecyclerView lookup
        // finds nothing and returns null.
        setContentView(R.layout.nawrsimage);
        // slotZero is read once here, so every tile shows the same cost, and a later change to it
        // only appears when the activity is created again.
        ImageItem[] items = new ImageItem[]{


                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs1,"nawrs1"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs2,"nawrs2"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs3,"nawrs3"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs4,"nawrs4"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs5,"nawrs5"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs6,"nawrs6"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs7,"nawrs7"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs8,"nawrs8"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs9,"nawrs9"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs10,"nawrs10"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs11,"nawrs11"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs12,"nawrs12"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs13,"nawrs13"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs14,"nawrs14"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs15,"nawrs15"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs16,"nawrs16"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs17,"nawrs17"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs18,"nawrs18"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs19,"nawrs19"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs20,"nawrs20"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs21,"nawrs21"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs22,"nawrs22"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs23,"nawrs23"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs24,"nawrs24"),
                new ImageItem(IncomingMessageListener.slotZero,R.drawable.nawrs25,"nawrs25"),
        };
        // The id must exist in the nawrsimage layout; the adapter keeps this Activity as its
        // Context for toasts, dialogs and starting the purchase screen.
        RecyclerView recyclerView = (RecyclerView) this.findViewById(R.id.recyclerView);
        NawrsImageAdapter adapter = new NawrsImageAdapter(this,items);
        // The item array never changes after creation, so the RecyclerView can skip measuring
        // itself again when adapter content changes.
        recyclerView.setHasFixedSize(true);
        // Tiles are laid out in a grid whose column count is taken from ChatIdFactory for this
        // Context.
        recyclerView.setLayoutManager(new GridLayoutManager(this, ChatIdFactory.getSpanCount(this)));
        recyclerView.setAdapter(adapter);





    }

    /**
     * Both lifecycle hooks only pass through to the superclass.
     */
    @Override
    public void onPause() {
        super.onPause();


    }
    @Override
    public void onResume() {
        super.onResume();


    }



}
