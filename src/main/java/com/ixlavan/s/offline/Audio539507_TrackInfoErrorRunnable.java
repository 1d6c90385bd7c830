/*
 * Runs on the screen when track info cannot be had: it removes the screen's dialog with id 3 and
 * shows a long toast.
 */
package com.ixlavan.s.offline;

import android.widget.Toast;

final class Audio539507_TrackInfoErrorRunnable implements Runnable {

    Audio539507_TrackInfoErrorRunnable(Audio539507 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio539507 audio;
}
