/*
 * Part of the start and test host (stand-in for the Android system that runs the app's screens).
 * Robolectric starts no activity by itself: this keeps the stack of screens, builds each activity
 * the top one starts, and hands a finished screen's result back to the one that asked for it. As
 * the app's screens are opaque, a covered screen is stopped; when it is uncovered it restarts,
 * gets the result, then resumes, in Android's order.
 */
package com.zallezo.vpos.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public final class Screens {

  private static final class Entry {
    final ActivityController<? extends Activity> controller;
    final Entry parent;
    final int requestCode;
    boolean paused;

    Entry(ActivityController<? extends Activity> controller, Entry parent, int requestCode) {
      this.controller = controller;
      this.parent = parent;
      this.requestCode = requestCode;
    }
  }

  private final List<Entry> stack = new ArrayList<>();

  /** Starts a screen as the launcher or another app would. */
  public <T extends Activity> T launch(Class<T> type, Intent intent) {
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    stack.add(new Entry(controller, null, -1));
    idle();
    return controller.get();
  }

  public Activity top() {
    return stack.get(stack.size() - 1).controller.get();
  }

  /**
   * Builds every activity the screens started, hands finished screens' results back, and runs the
   * main looper, until nothing is left to do. Returns the top screen, null when all have ended.
   */
  public Activity idle() {
    boolean changed = true;
    while (changed) {
      shadowOf(Looper.getMainLooper()).idle();
      changed = followStarted() || dropFinished();
    }
    return stack.isEmpty() ? null : top();
  }

  /** Lets time pass on the main looper (timers, delayed posts), then settles. */
  public Activity idleFor(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
    return idle();
  }

  /**
   * Settles again and again, as the app's background threads (reader, network) post their work to
   * the main looper, until the condition holds; fails after the timeout.
   */
  public Activity waitUntil(BooleanSupplier condition, Duration timeout) {
    long end = System.nanoTime() + timeout.toNanos();
    while (true) {
      Activity top = idle();
      if (condition.getAsBoolean()) {
        return top;
      }
      if (System.nanoTime() > end) {
        throw new AssertionError("the screens did not reach the awaited state in " + timeout);
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Waits until the top screen's text view shows the given text. */
  public Activity waitForText(int textViewId, String text) {
    try {
      return waitUntil(() -> shownText(textViewId).contains(text), Duration.ofSeconds(15));
    } catch (AssertionError e) {
      throw new AssertionError("[" + text + "] not shown; the screen shows [" + shownText(textViewId) + "]", e);
    }
  }

  private String shownText(int textViewId) {
    View view = isEmpty() ? null : top().findViewById(textViewId);
    return view instanceof TextView ? ((TextView) view).getText().toString() : "";
  }

  private boolean followStarted() {
    for (int i = stack.size() - 1; i >= 0; i--) {
      Entry from = stack.get(i);
      ShadowActivity shadow = shadowOf(from.controller.get());
      ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
      if (next != null) {
        shadow.getNextStartedActivity();
        if (next.intent.getComponent() == null) {
          return true; // the system's own screen, such as the permission request
        }
        Entry top = stack.get(stack.size() - 1);
        if (!top.paused && !top.controller.get().isFinishing()) {
          top.controller.pause().stop();
          top.paused = true;
        }
        stack.add(new Entry(build(next.intent), from, next.requestCode));
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings("unchecked")
  private static ActivityController<? extends Activity> build(Intent intent) {
    try {
      Class<? extends Activity> type =
          (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      return Robolectric.buildActivity(type, intent).setup();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private boolean dropFinished() {
    for (int i = stack.size() - 1; i >= 0; i--) {
      Entry entry = stack.get(i);
      Activity activity = entry.controller.get();
      if (activity.isFinishing()) {
        stack.remove(i);
        if (!entry.paused) {
          entry.controller.pause().stop();
        }
        entry.controller.destroy();
        Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        boolean uncovered = top != null && top.paused && !top.controller.get().isFinishing();
        if (uncovered) {
          top.controller.restart();
        }
        if (entry.requestCode >= 0 && stack.contains(entry.parent)) {
          ShadowActivity shadow = shadowOf(activity);
          shadowOf(entry.parent.controller.get())
              .callOnActivityResult(entry.requestCode, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (uncovered) {
          top.paused = false;
          top.controller.resume();
        }
        return true;
      }
    }
    return false;
  }

  public boolean isEmpty() {
    return stack.isEmpty();
  }
}
