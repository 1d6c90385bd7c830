package com.ixlavan.s.offline;

final class TrackLoadListener implements TrackLoader.Listener {
    final Audio565594 audio;
    final AudioItem item;

    TrackLoadListener(Audio565594 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackDetails info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Only errors -3 and -1 keep the html in lastHtml; other error codes are ignored.
     */
    @Override
    public final void onLoadError(String html, int error) {
        if ((error == -3) || (error == -1)) {
            audio.lastHtml = html;
        }
    }
}
