/*
 * Runnable that, when run, removes dialog 3 from the held Audio565594, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.ixlavan.s.offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    /**
     * Serves both as the owner of the removed dialog and as the Context that shows the toast.
     */
    final Audio565594 audio;

    TrackInfoErrorRunnable(Audio565594 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
