package com.ixlavan.s.offline;

final class ShowTrackInfoTask implements Runnable {
    final Audio565594 audio;
    final AudioItem item;

    ShowTrackInfoTask(Audio565594 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; the other fields are blanked.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.saveListState();
        audio.prepareTagsDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.applyTrackInfo();
        audio.trackInfoShowing = true;
        audio.showDialog(2);
    }
}
