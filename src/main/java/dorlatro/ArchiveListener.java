package dorlatro;

import dorlatro.connection.Message;

/**
 * Recorder callbacks for pause, record and playback state, plus replay of single messages.
 */
public interface ArchiveListener
{
  /* pauses archiving */
  public void archivePause(boolean pausing,boolean offer);
  /* starts/stops archiving */
  public void archiveRecord(boolean record,boolean offer);
  /* samples while recording */
  public void archiveSample();
  /* starts/stops playback */
  public void archivePlayback(boolean playing,boolean offer);
  /* plays back a single message */
  public boolean archivePlayback(Message msg,boolean event,boolean expired);
}
