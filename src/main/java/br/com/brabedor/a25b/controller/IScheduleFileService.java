/*
 * Contract for the schedule-file service: it is started and then exposes scheduled track files,
 * presentation events and a media blacklist that callers extend through addToBlackList.
 */
package br.com.brabedor.a25b.controller;

import br.com.brabedor.a25b.model.LocalMedia;
import br.com.brabedor.a25b.model.PresentationEvent;
import br.com.brabedor.a25b.model.ScheduledTrackFile;

import java.util.ArrayList;

public interface IScheduleFileService {

    public void start();

    public ArrayList<ScheduledTrackFile> getScheduledTrackFileList();

    public ArrayList<LocalMedia> getBlackList();

    public void addToBlackList(LocalMedia tmpMedia);

    public ArrayList<PresentationEvent> getPresentationEventList();
}
