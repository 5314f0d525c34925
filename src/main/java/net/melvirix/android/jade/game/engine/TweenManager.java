package net.melvirix.android.jade.game.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs tweens until they finish. Tweens may be added from any thread.
 */
public class TweenManager {

    private final List<ActorTween> mTweens = new ArrayList<>();

    public synchronized void add(ActorTween tween) {
        mTweens.add(tween);
    }

    public synchronized void removeAll() {
        mTweens.clear();
    }

    /**
     * Advances every tween by the given time in milliseconds and drops the finished ones.
     */
    public void update(long delta) {
        List<ActorTween> tweens;
        synchronized (this) {
            tweens = new ArrayList<>(mTweens);
        }
        for (ActorTween tween : tweens) {
            tween.update(delta);
        }
        synchronized (this) {
            for (ActorTween tween : tweens) {
                if (tween.isFinished()) {
                    mTweens.remove(tween);
                }
            }
        }
    }
}
