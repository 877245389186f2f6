/*
 * Immutable, serializable record of one scheduled track file. It carries the same scheduling
 * fields as a PresentationEvent, plus the file's name, type, target and size in place of a
 * LocalMedia. Every field is final and set once in the constructor, and each getter returns it as
 * stored.
 */
package br.com.brabedor.a25b.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable lets instances be written to object streams. Every field type here (String, Long,
 * Integer, Date) is itself serializable.
 */
public class ScheduledTrackFile implements Serializable {

    private final String program;
    private final Long playlist;
    private final Date start;
    private final Date finish;
    private final Integer sequence;
    private final Integer duration;
    private final String schedule;
    private final Integer volume;
    private final String name;
    private final String type;
    private final String target;
    private final Long size;

    /**
     * No argument is checked, so nulls are stored as given and returned by the getters. The Date
     * objects are kept by reference, so a caller that mutates one changes this record's start or
     * finish.
     */
    public ScheduledTrackFile(String program, Long playlist, Date start, Date finish, Integer sequence, Integer duration, String schedule, Integer volume, String name, String type, String target, Long size)  {
        this.program = program;
        this.playlist = playlist;
        this.start = start;
        this.finish = finish;
        this.sequence = sequence;
        this.duration = duration;
        this.schedule = schedule;
        this.volume = volume;
        this.name = name;
        this.type = type;
        this.target = target;
        this.size = size;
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

    public Date getFinish() {
        return finish;
    }

    public Integer getSequence() {
        return sequence;
    }

    public Integer getDuration() {
        return duration;
    }

    public String getSchedule() {
        return schedule;
    }

    public Integer getVolume() {
        return volume;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public Long getSize() { return size; }
}
