package com.ixlavan.s.offline;

import android.widget.Toast;

final class Audio539507$19 implements Runnable {

    Audio539507$19(Audio539507 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Removes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG).
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio539507 audio;
}
