/*
 * Records that the media at mediaIndex started playing for a presentation event at a given time.
 * finish stays null until setFinish is called.
 */
package br.com.brabedor.a25b.model;

import java.util.Date;

public class PlaybackRegister {

    private PresentationEvent presentationEvent;
    /**
     * The constructor argument always replaces this default of 0.
     */
    private Integer mediaIndex = 0;
    private Date start;
    private Date finish;

    public PlaybackRegister(PresentationEvent presentationEvent, Integer mediaIndex, Date start) {
        this.presentationEvent = presentationEvent;
        this.mediaIndex = mediaIndex;
        this.start = start;
    }

    public Integer getMediaIndex() {
        return mediaIndex;
    }

    public PresentationEvent getPresentationEvent() {
        return presentationEvent;
    }

    public Date getStart() {
        return start;
    }

    public Date getFinish() {
        return finish;
    }

    public void setFinish(Date finish) {
        this.finish = finish;
    }
}
