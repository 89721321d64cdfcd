/*
 * Tests the profile screen shown for another user. The peer is a plain connection that peerClient
 * makes look like this app. peerClient stamps each outgoing presence with a capabilities element
 * and answers any message carrying Show_Frind with a Frind_Number property. The first test fills a
 * contact's vCard and presence, then checks each profile field, the friend count, adding, copying
 * the status and opening the avatar. The second reaches the peer through a room occupant address,
 * then checks that the app itself announces the caps and answers Show_Frind.
 */
package org.nornevo.android.MemberAdapter.profail;

import static org.junit.Assert.*;
import static org.nornevo.TestAccounts.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import java.io.File;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nornevo.R;
import org.nornevo.android.kmal.MelodyService;
import org.nornevo.chatui.StoragePaths;
import org.nornevo.imageslider.FullScreenViewActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Another user's profile: vCard, presence, colour and badge, friend count exchange, add friend, copy status. */
@RunWith(RobolectricTestRunner.class)
public class PageProfailShowTest {

    /** The peer runs this client: it announces the client's caps node and answers Show_Frind with its count. */
    static void peerClient(XMPPConnection peer, String peerJid, int friends) {
        // The filter limits the interceptor to presences, each of which gets the caps element
        // before sending; the tests then wait for getCapsNode to see it.
        peer.addPacketInterceptor(p -> p.addExtension(new PacketExtension() {
            public String getElementName() {
                return "c";
            }

            public String getNamespace() {
                return "http://jabber.org/protocol/caps";
            }

            public String toXML() {
                return "<c xmlns='http://jabber.org/protocol/caps' hash='sha-1' node='http://chatserver.example/caps_new' ver='1'/>";
            }
        }), new PacketTypeFilter(Presence.class));
        peer.addPacketListener(p -> {
            if (p.getPropertyNames().contains("Show_Frind")) {
                Message reply = new Message(p.getFrom(), Message.Type.normal);
                // The count is carried in the property name, so a peer with 7 friends sends
                // Frind_Number7. The value 4 is not the count.
                reply.setProperty("Frind_Number" + friends, 4);
                // The thread names the answering user; the second test checks the app's own reply
                // against its account jid this way.
                reply.setThread(peerJid);
                peer.sendPacket(reply);
            }
        }, new PacketTypeFilter(Message.class));
    }

    static String text(PageProfailShow page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsFriendsCardPresenceColourBadgeAndFriendCount() throws Exception {
        String alice = register("pa"), bob = register("pb");
        XMPPConnection b = login(bob), a = login(alice);
        try {
            peerClient(b, bob, 7);
            VCard card = new VCard();
            card.setNickName("Bob B");
            card.setAddressFieldHome("CTRY", "Norway");
            card.setField("BDAY", "1:2:1990");
            card.setOrganization("Male");
            // The avatar bytes are later expected as a file named after the peer's jid in the
            // image cache.
            card.setAvatar(new byte[]{1, 2, 3, 4});
            card.save(b);
            // Sets the status text "hi there" with mode away. The lang and nato properties are
            // what the name colour and badge checks below depend on.
            Presence p = new Presence(Presence.Type.available, "hi there", 0, Presence.Mode.away);
            p.setProperty("lang", "BLUE");
            p.setProperty("nato", "nawrs3");
            b.sendPacket(p);
            // The roster entry is made on a separate connection of the same account, which is then
            // closed, so the app signs in with the peer already a contact.
            a.getRoster().createEntry(bob, "Bobby", null);
            a.disconnect();
            MelodyService service = signIn(alice);
            // Waits until the service has seen the peer's caps before the page opens.
            await(() -> service.getCapsNode(alice, bob) != null);
            PageProfailShow page = Robolectric.buildActivity(PageProfailShow.class, new Intent().putExtra("jid", bob)).setup().get();
            await(() -> text(page, R.id.myname).equals("Bob B") && text(page, R.id.status_title).equals("hi there"));
            assertEquals("Norway", text(page, R.id.addres));
            assertEquals("1:2:1990", text(page, R.id.mylad));
            assertEquals("Male", text(page, R.id.frommy));
            // Away mode is shown as the app's away string in the status icon text.
            assertEquals(page.getString(R.string.away), text(page, R.id.status_icon));
            assertEquals("other\n", text(page, R.id.profile1_resurse_tv));
            // lang BLUE is expected to colour the name 0xFF0099CC.
            assertEquals(0xFF0099CC, ((TextView) page.findViewById(R.id.myname)).getCurrentTextColor());
            // nato nawrs3 is expected to show the drawable of the same name as the badge.
            assertEquals(R.drawable.nawrs3, shadowOf(((android.widget.ImageView) page.findViewById(R.id.kmalfm)).getDrawable()).getCreatedFromResId());
            File avatar = new File(StoragePaths.imageCacheDir + "/" + bob);
            await(avatar::exists);

            // The 7 comes from the peer's Show_Frind reply, and the add button is awaited as
            // enabled alongside it.
            await(() -> text(page, R.id.frindnumber).contains("7") && page.findViewById(R.id.addfrind).isEnabled());
            page.findViewById(R.id.addfrind).performClick();
            // After one click the add button must turn disabled.
            await(() -> !page.findViewById(R.id.addfrind).isEnabled());

            page.findViewById(R.id.copystatus).performClick();
            ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("hi there", clip.getPrimaryClip().getItemAt(0).getText().toString());
            page.findViewById(R.id.myphoto).performClick();
            Intent full = shadowOf(page).getNextStartedActivity();
            assertEquals(FullScreenViewActivity.class.getName(), full.getComponent().getClassName());
            // The full-screen viewer must receive the cached avatar file's path.
            assertEquals(avatar.getPath(), new File(full.getStringExtra("image")).getPath());
        } finally {
            b.disconnect();
            a.disconnect();
        }
    }

    @Test
    public void roomOccupantProfileExchangesFriendCountThenAddsFriend() throws Exception {
        String alice = register("oa"), bob = register("ob");
        String room = "pr" + Long.toString(System.nanoTime(), 36) + "@conference.chatserver.example";
        XMPPConnection b = login(bob);
        try {
            peerClient(b, bob, 3);
            MultiUserChat muc = new MultiUserChat(b, room);
            muc.join("bobnick");
            // Submitting an empty form accepts the default configuration, which unlocks the newly
            // created room so the app can join it.
            muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
            MelodyService service = signIn(alice);
            service.joinRoom(alice, room, "alicenick", "");
            // The occupant is addressed as room/nickname, and the caps node is awaited for that
            // full address.
            await(() -> service.getCapsNode(alice, room + "/bobnick") != null);
            PageProfailShow page = Robolectric.buildActivity(PageProfailShow.class, new Intent().putExtra("jid", room + "/bobnick")).setup().get();
            await(() -> text(page, R.id.frindnumber).contains("3") && page.findViewById(R.id.addfrind).isEnabled());
            page.findViewById(R.id.addfrind).performClick();
            // Adding from the occupant's page must put the peer's own account jid in the roster.
            await(() -> service.getRoster(alice).getEntry(bob) != null);

            // the other way: this client announces its caps node and answers Show_Frind with its count
            assertNotNull(muc.getOccupantPresence(room + "/alicenick").getExtension("c", "http://jabber.org/protocol/caps"));
            // Collects only replies whose property names include Frind_Number1, so the app is
            // expected to report a count of 1 here.
            PacketCollector answers = b.createPacketCollector(p -> p.getPropertyNames().contains("Frind_Number1"));
            Message ask = new Message(room + "/alicenick", Message.Type.normal);
            ask.setProperty("Show_Frind", 5);
            b.sendPacket(ask);
            // The reply's thread must be the app's account jid, not its room nickname.
            assertEquals(alice, ((Message) answers.nextResult(5000)).getThread());
        } finally {
            b.disconnect();
        }
    }
}
