/*
 * Runs a supplier on a daemon thread and waits at most a timeout for its result, so a slow read
 * cannot block its caller past that bound. One read thread is tracked at a time. call refuses
 * while it is alive, shared joins the running one, and a result that arrives after its caller gave
 * up is held for the next shared caller.
 */
package com.bellatro.agent;

import java.util.function.Supplier;

final class BoundedRead {
  private volatile Flight flight;
  private volatile Thread inFlight;

  boolean busy() {
    Thread value = inFlight;
    return value != null && value.isAlive();
  }

  String read(long timeoutMs, Supplier<String> source) { return call(timeoutMs, source); }

  <T> T call(long timeoutMs, Supplier<T> source) {
    // A non-positive timeout or a live read yields null without starting anything.
    if (timeoutMs <= 0 || busy()) return null;
    return run(timeoutMs, source, false);
  }

  <T> T shared(long timeoutMs, Supplier<T> source) {
    if (timeoutMs <= 0) return null;
    return run(timeoutMs, source, true);
  }

  private <T> T run(long timeoutMs, Supplier<T> source, boolean collect) {
    Flight current;
    synchronized (this) {
      current = flight;
      // A finished read's uncollected result goes to the next shared() caller before a new read
      // starts.
      if (current == null || !current.thread.isAlive() && !(collect && current.result != null)) {
        Flight[] self = new Flight[1];
        Thread t = new Thread(() -> {
          T value = null;
          // A throwing supplier is recorded as a null result.
          try { value = source.get(); } catch (Throwable ignored) {}
          synchronized (BoundedRead.this) { self[0].result = value; }
        }, "settle-read");
        t.setDaemon(true);
        current = new Flight(t);
        self[0] = current;
        flight = current;
        inFlight = t;
        t.start();
      }
    }
    try { current.thread.join(timeoutMs); } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return null;
    }
    // On timeout the thread keeps running and its later result stays stored.
    if (current.thread.isAlive()) return null;
    synchronized (this) {
      @SuppressWarnings("unchecked")
      T value = (T) current.result;
      // Cleared so that each result is handed out at most once.
      current.result = null;
      return value;
    }
  }

  private static final class Flight {
    final Thread thread;
    Object result;

    Flight(Thread thread) {
      this.thread = thread;
    }
  }
}
