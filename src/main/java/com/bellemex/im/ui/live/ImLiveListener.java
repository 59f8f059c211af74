package com.bellemex.im.ui.live;

/**
 * Receives live session state changes.
 */
public interface ImLiveListener {

  /**
   * The live stream has started.
   *
   * @param liveId identifier of the stream
   */
  void onLiveStarted(String liveId);

  /**
   * The live stream has ended.
   *
   * @param liveId identifier of the stream
   */
  void onLiveStopped(String liveId);

  /**
   * The number of viewers changed.
   *
   * @param viewerCount latest viewer count
   */
  void onViewerCountChanged(int viewerCount);

  /**
   * An error was reported by the session.
   *
   * @param message description of the error
   */
  void onError(String message);

  /** No-op adapter for callers that only need a subset of the callbacks. */
  class Adapter implements ImLiveListener {
    /**
     * Subclasses override only the events they need; every event they leave out is silently
     * dropped.
     */
    @Override
    public void onLiveStarted(String liveId) {}

    @Override
    public void onLiveStopped(String liveId) {}

    @Override
    public void onViewerCountChanged(int viewerCount) {}

    @Override
    public void onError(String message) {}
  }
}
