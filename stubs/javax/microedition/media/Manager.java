/*
 * Stand-in for the MMAPI Manager, for the emulator and the tests only (a test source root, never in
 * the MIDlet's jar). The emulator's own Manager makes no Player for "audio/mp3", and this machine
 * has no sound device, so here every Player plays nothing. It keeps the Player's states and loop
 * count through the emulator's BasicPlayer.
 */
package javax.microedition.media;

import java.io.InputStream;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    public static Player createPlayer(InputStream stream, final String type) {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        return new BasicPlayer() {
            public void prefetch() {
                if (getState() == UNREALIZED || getState() == REALIZED) {
                    setState(PREFETCHED);
                }
            }

            public void close() {
                setState(CLOSED);
            }

            public String getContentType() {
                return type;
            }

            public Control[] getControls() {
                return new Control[0];
            }

            public Control getControl(String controlType) {
                return null;
            }
        };
    }
}
