/*
 * Holds one scheduled presentation entry: its program, playlist, time window, order, duration,
 * volume, remote flag and the LocalMedia to play. Program, playlist, schedule and media are fixed
 * at construction. Start, finish and sequence can be moved later through setters.
 */
package br.com.brabedor.a25b.model;

import java.util.Date;

public class PresentationEvent {

    private final String program;
    private final Long playlist;
    private Date start;
    private Date finish;
    /**
     * The constructor arguments always replace both of these defaults.
     */
    private Integer sequence = 0;
    private Integer duration = 0;
    private final String schedule;
    /**
     * The constructor takes volume as an Integer and unboxes it into this int, so a null volume
     * throws NullPointerException. The constructor always overwrites the 100 default.
     */
    private int volume =100;
    private boolean remote =false;
    private final LocalMedia localMedia;

    public PresentationEvent(String program, Long playlist, Date start, Date finish,
                             Integer duration, String schedule, Integer volume, boolean remote,LocalMedia localMedia, Integer sequence) {
        this.program = program;
        this.playlist = playlist;
        this.start = start;
        this.finish = finish;
        this.sequence = sequence;
        this.duration = duration;
        this.schedule = schedule;
        this.volume = volume;
        this.remote = remote;
        this.localMedia = localMedia;
    }

    public String getProgram() {
        return program;
    }

    public Long getPlaylist() {
        return playlist;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getFinish() {
        return finish;
    }

    public void setFinish(Date finish) {
        this.finish = finish;
    }

    public Integer getSequence() {
        return sequence;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }

    public Integer getDuration() {
        return duration;
    }

    /**
     * Boxes the stored int, so this never returns null.
     */
    public Integer getVolume() { return volume; }

    public String getSchedule() {
        return schedule;
    }

    public LocalMedia getLocalMedia() { return localMedia; }

    public boolean isRemote() {
        return remote;
    }

}
