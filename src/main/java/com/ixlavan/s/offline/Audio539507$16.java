package com.ixlavan.s.offline;

final class Audio539507$16 implements TrackLoader.Listener {

    Audio539507$16(Audio539507 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackResult trackResult) {
        // Hands the loaded track to Audio539507 together with the item.
        Audio539507.access$3300(audio, item, trackResult);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 record the URL. All other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastFailedUrl = url;
        }
    }

    final Audio539507 audio;
    final AudioItem item;
}
