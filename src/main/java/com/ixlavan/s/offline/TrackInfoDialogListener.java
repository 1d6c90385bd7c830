package com.ixlavan.s.offline;

final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio565594 audio;
    final AudioItem item;

    TrackInfoDialogListener(Audio565594 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(3);
        audio.saveListState();
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.trackInfoShowing = true;
        audio.prepareTagsDialog();
        audio.showDialog(2);
    }
}
