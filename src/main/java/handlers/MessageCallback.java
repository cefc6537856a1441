/*
 * Only message 1 is handled, through the box view's mainActivity. Returning false for any other
 * message lets the Handler's own handleMessage process it.
 */
package handlers;

import android.os.Handler;
import android.os.Message;

import com.zalbedex.virtualcigarettesimulator.CigaretteBoxView;

/**
 * Handles the box view's messages. Message 1, a cigarette pulled out of the box, switches to the
 * smoking screen.
 */
public final class MessageCallback implements Handler.Callback {
    public final CigaretteBoxView box;
    public final int mode;

    public MessageCallback(CigaretteBoxView box, int mode) {
        this.box = box;
        this.mode = mode;
    }

    @Override
    public boolean handleMessage(Message message) {
        if (message.what != 1) {
            return false;
        }
        this.box.mainActivity.switchScreen(2);
        return true;
    }
}
