/*
 * Adapts an Agora RTM ResultCallback<Void> to a ChannelResultCallback listener. Success becomes a
 * no-argument call, and failure becomes a single text message built from the ErrorInfo.
 */
package app.diagnosis;

import app.crypto2.StringFogHolder;
import app.result.ChannelResultCallback;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.ResultCallback;

public final class RtmResultCallback implements ResultCallback<Void> {
    public final ChannelResultCallback listener;

    public RtmResultCallback(ChannelResultCallback listener) {
        this.listener = listener;
    }

    public void onSuccess(Void responseInfo) {
        this.listener.onSuccess();
    }

    public void onFailure(ErrorInfo errorInfo) {
        // If errorInfo is null, or its toString gives null, the fixed string decrypted below is
        // passed instead. This means the listener is never handed a null from this method's own
        // choice.
        String errors = errorInfo != null ? errorInfo.toString() : null;
        if (errors == null) {
            errors = StringFogHolder.impl.decrypt(new byte[]{-47, -112, -1, -21, 63, 95, -18, 23, -47}, new byte[]{-93, -28, -110, -53, 90, 45, -100, 120});
        }
        this.listener.onFailure(errors);
    }
}
