/*
 * Checks playback of received voice messages in a chat, with Robolectric's ShadowMediaPlayer and
 * the sensor manager's shadow in place of the player and the proximity sensor. receiveVoice writes
 * a small file, delivers it as an audio message and returns its DataSource. A create listener
 * gathers every player the app builds, and lastPlaying picks the latest one bound to a sound.
 * collect gathers the voice rows of the chat list so the tests can tap them. The tests check that
 * unread voices chain, that the proximity sensor moves sound to the voice-call stream, and that a
 * second tap ends playback.
 */
package com.torleto.client.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.view.View;

import com.netease.nimlib.sdk.NimStandIn;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.raldedor.packet.Accounts;
import com.raldedor.packet.R;
import com.torleto.client.storage.MessageDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Playing voice messages. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    static DataSource receiveVoice(long from, String name) throws Exception {
        // The file goes in the cache dir under the given name with .amr, so each call gives a
        // distinct source.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".amr");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n'});
        }
        // 1000 is the voice's duration passed to the message.
        NimStandIn.receive(String.valueOf(from), MessageBuilder.createAudioMessage("", SessionTypeEnum.P2P, file, 1000));
        // Built from the same path the message holds, so it can match the player's source by
        // equals.
        return DataSource.toDataSource(file.getPath());
    }

    /** The last player the phone made for the sound. */
    static ShadowMediaPlayer lastPlaying(List<ShadowMediaPlayer> players, DataSource sound) {
        // Keeps the last match in creation order, so a later player for the same sound wins; null
        // means the sound never reached any player.
        ShadowMediaPlayer found = null;
        for (ShadowMediaPlayer p : players) {
            if (sound.equals(p.getDataSource())) {
                found = p;
            }
        }
        return found;
    }

    @Test
    public void unreadVoicesPlayOneAfterTheOtherAndTheEarpieceTakesOverNearTheEar() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Registered before sign-in, so every player the app creates is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Adds a proximity sensor, so getDefaultSensor finds one to send the event from.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
        ChatFixture f = ChatFixture.signedIn();
        // At an hour long, no voice ends by itself during the runs; the first is ended by hand
        // further down.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));   // an hour long
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        DataSource one = receiveVoice(lily, "one");
        DataSource two = receiveVoice(lily, "two");
        f.app.run(1000);
        f.openChat(lily);

        List<View> voices = new ArrayList<>();
        collect(f.app.top().findViewById(R.id.view_chating_datalist), voices);
        // collect walks the tree in order, so the first voice row is the first voice received.
        voices.get(0).performClick();
        f.app.run(300);
        // The first voice plays on the music stream, and the second has no player yet.
        assertEquals(AudioManager.STREAM_MUSIC, lastPlaying(players, one).getTheAudioStreamType());
        assertNull(lastPlaying(players, two));

        // the phone goes to the ear: the voice goes on through the earpiece
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY), new float[]{0f}).build());
        // After a reading of 0 from the proximity sensor, the same player is now on the voice-call
        // stream.
        f.app.run(300);
        assertEquals(AudioManager.STREAM_VOICE_CALL, lastPlaying(players, one).getTheAudioStreamType());

        // the first ends, the next unread one follows, and both count as heard
        lastPlaying(players, one).invokeCompletionListener();
        // Ending the first voice through its completion listener must start the second one.
        f.app.run(1000);
        assertNotNull(lastPlaying(players, two));
        assertEquals(0, MessageDao.loadMessagesByChat(lily, 15).stream().filter(m -> m.callState == 3 && m.retryCount != 0).count());
    }

    @Test
    public void tappingThePlayingVoiceAgainStopsIt() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ChatFixture f = ChatFixture.signedIn();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));   // an hour long
        long lily = Accounts.registered(2, "Lily").getLongValue("uid");
        DataSource one = receiveVoice(lily, "long");
        f.app.run(1000);
        f.openChat(lily);
        List<View> voices = new ArrayList<>();
        collect(f.app.top().findViewById(R.id.view_chating_datalist), voices);
        voices.get(0).performClick();
        f.app.run(300);
        // The first tap starts the hour-long voice.
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlaying(players, one).getState());
        voices.get(0).performClick();
        f.app.run(300);
        // The second tap on the same row takes the player to END, the state a shadow player
        // reaches once released.
        assertEquals(ShadowMediaPlayer.State.END, lastPlaying(players, one).getState());
    }

    /**
     * Depth-first and parent before children, so rows are added in the order the list lays them
     * out; a matched row's own children are still searched.
     */
    static void collect(View v, List<View> out) {
        if (v.getId() == R.id.chating_item_sound_layout) {
            out.add(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
