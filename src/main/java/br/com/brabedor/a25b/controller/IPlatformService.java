/*
 * Contract for the platform service: it can be started and stopped, and it is given the scheduled
 * track list and a blacklist of local media.
 */
package br.com.brabedor.a25b.controller;

import br.com.brabedor.a25b.model.LocalMedia;
import br.com.brabedor.a25b.model.ScheduledTrackFile;

import java.util.ArrayList;

public interface IPlatformService {
    public void start();
    public void stop();
    public void setPresentationEventList(ArrayList<ScheduledTrackFile> naiveEventList);
    public void setBlacklist(ArrayList<LocalMedia> blacklist);
}
