package com.ixlavan.s.offline;

final class Audio539507$17 implements TrackInfoListener {

    Audio539507$17(Audio539507 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the track info.
        audio.removeDialog(3);
        Audio539507.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio539507.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio539507.access$5500(audio);
        audio.showDialog(2);
    }

    final Audio539507 audio;
    final AudioItem item;
}
