package com.ixlavan.s.offline;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked.
 */
final class Audio539507$18 implements Runnable {

    Audio539507$18(Audio539507 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio539507.access$5300(audio);
        Audio539507.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio539507.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio539507 audio;
    final AudioItem item;
}
