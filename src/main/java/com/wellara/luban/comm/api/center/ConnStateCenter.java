/*
 * Keeps a duplicate-free list of IConnStateListener objects and relays connection observer
 * callbacks to them. Only login and logout reach the listeners. Every other ConnStateObserver
 * callback just runs the interface's default body, so listeners never hear channel, connect or
 * exception events from here. Because the list is a CopyOnWriteArrayList, each dispatch iterates a
 * snapshot, and listeners added or removed meanwhile only take part from the next event.
 */
package com.wellara.luban.comm.api.center;

import com.wellara.luban.comm.api.IConnStateListener;
import com.wellara.luban.comm.conn.core.addr.ConnSocketAddress;

import shared.platform.sdk.comm.conn.listener.ConnStateObserver;
import shared.platform.sdk.comm.conn.listener.InboundMessage;
import shared.platform.sdk.comm.conn.listener.util.CollectionUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 长链连接状态监听管理中心 */
public class ConnStateCenter implements ConnStateObserver {

  private static final String TAG = "ConnStateCenter";

  /**
   * Each add or remove copies the backing array, which suits rare registration and frequent
   * iteration.
   */
  private final List<IConnStateListener> mConnStateListeners = new CopyOnWriteArrayList<>();

  public void addConnStateListener(IConnStateListener listener) {
    // Duplicates are found with equals, so registering the same listener twice still yields one
    // call per event.
    if (!mConnStateListeners.contains(listener)) {
      mConnStateListeners.add(listener);
    }
  }

  /**
   * Returns the live list, not a copy, so anything a caller adds or removes through it changes
   * later dispatches.
   */
  public List<IConnStateListener> getConnStateListeners() {
    return mConnStateListeners;
  }

  @Override
  public void onChannelActive() {
    ConnStateObserver.super.onChannelActive();
  }

  @Override
  public void onChannelInActive() {
    ConnStateObserver.super.onChannelInActive();
  }

  @Override
  public void onChannelRead(InboundMessage message) {
    ConnStateObserver.super.onChannelRead(message);
  }

  @Override
  public void onConnectCanceled(ConnSocketAddress socketAddress, long cost) {
    ConnStateObserver.super.onConnectCanceled(socketAddress, cost);
  }

  @Override
  public void onConnectFailed(Throwable throwable, long cost) {
    ConnStateObserver.super.onConnectFailed(throwable, cost);
  }

  @Override
  public void onConnectStart() {
    ConnStateObserver.super.onConnectStart();
  }

  @Override
  public void onConnectSuccess(ConnSocketAddress socketAddress, long cost) {
    ConnStateObserver.super.onConnectSuccess(socketAddress, cost);
  }

  @Override
  public void onExceptionCaught(Throwable cause) {
    ConnStateObserver.super.onExceptionCaught(cause);
  }

  @Override
  public void onLoginSuccess(long uid) {
    CollectionUtils.forEach(mConnStateListeners, iConnStateListener -> iConnStateListener.onLogin(uid));
  }

  @Override
  public void onLogoutSuccess() {
    CollectionUtils.forEach(mConnStateListeners, IConnStateListener::onLogout);
  }

  @Override
  public void onShutdown() {
    ConnStateObserver.super.onShutdown();
  }

  @Override
  public void onUserEvent(Object userEvent) {
    ConnStateObserver.super.onUserEvent(userEvent);
  }

  public void removeConnStateListener(IConnStateListener listener) {
    mConnStateListeners.remove(listener);
  }
}
