/*
 * Handler tied to one activity's lifecycle that delivers UI messages to a callback and runs chains
 * of steps on the UI thread, a network executor or a disk executor. The callback is held weakly,
 * and dispatch stops once the owner is destroyed. ChainRunBuilder gives each step a fresh code
 * from currentWhat, links each message to the next through arg2, and on start publishes the bodies
 * to runnableMap and the follow-up messages to messageHashMap. handleMessage finds the body by
 * code and runs it on the thread named by arg1. runNextMessage then sends the linked message with
 * the step's data.
 */
package com.pribevel.wechatrestore.ui;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 把Handler和Activity 绑定在一起
 *
 */

public class SafeHandler extends Handler implements LifecycleObserver {

    /**
     * Thread selectors stored in a message's arg1. Each exec method compares against them, and a
     * value matching none of the three runs nothing.
     */
    private static final int THREAD_UI = 0x2bf;
    private static final int THREAD_MULTI = 0x337;
    private static final int THREAD_DB = 0x1A8;

    /**
     * Source of chain step codes; it starts at 1 and is shared by all builders on this handler, so
     * steps of concurrent chains get distinct codes.
     */
    AtomicInteger currentWhat = new AtomicInteger(1);
    /**
     * Weak, so a pending message does not keep the activity reachable; once it is collected,
     * handleMessage drops everything.
     */
    private WeakReference<UIMessageCallback> weakReferenceHandler;

    /**
     * Follow-up messages keyed by their own code; each is removed when sent, so a step fires its
     * successor at most once.
     */
    Map<Integer, Message> messageHashMap = new ConcurrentHashMap<>();
    /**
     * Chain bodies keyed by message code; these are concurrent maps because steps finish on
     * executor threads as well as the UI thread.
     */
    Map<Integer, Object> runnableMap = new ConcurrentHashMap<>();

    /**
     * Written by the lifecycle callbacks; only DESTORYED changes dispatch.
     */
    private State state = State.CREATED;

    public SafeHandler(UIMessageCallback handler) {
        weakReferenceHandler = new WeakReference<>(handler);
    }

    @Override
    public void handleMessage(Message msg) {
        UIMessageCallback activity = weakReferenceHandler.get();
        if (activity != null) {
            if (state != State.DESTORYED) {
                // Removing the body makes each chain step run once. A code with no stored body,
                // such as an ordinary UI message, goes to processUIMessage.
                Object run = runnableMap.remove(msg.what);
                if (run != null) {
                    if (run instanceof Runnable) {
                        LogUtils.d("handleMessage, runnable is not null, type is Runnable");
                        execRunnable(msg, (Runnable) run);
                    } else if (run instanceof Action) {
                        LogUtils.d("handleMessage, runnable is not null, type is Action");
                        execAction(msg, (Action) run);
                    } else if (run instanceof Func) {
                        LogUtils.d("handleMessage, runnable is not null, type is Func");
                        execFunc(msg, (Func) run);
                    } else if (run instanceof ParamFunc) {
                        LogUtils.d("handleMessage, runnable is not null, type is ParamFunc");
                        execParamFunc(msg, (ParamFunc) run);
                    } else {
                        // A stored object of any other type is not run; the message goes to the
                        // callback instead.
                        LogUtils.d("handleMessage, runnable is not null, type is " + run.getClass().getName());
                        activity.processUIMessage(msg);
                    }
                } else {
                    activity.processUIMessage(msg);
                }
            }
        }
    }

    private void execRunnable(Message msg, Runnable run) {
        // arg2 holds the next step's code and obj the data handed along. They are copied to locals
        // because the lambdas below run after handleMessage returns. arg2 is 0 on the last step,
        // and since codes start at 1, runNextMessage then finds nothing.
        int nextWhat = msg.arg2;
        Object data = msg.obj;
        // UI steps run inline on the handler's thread; the others go to the application's
        // executors. Calling runNextMessage from a worker thread still works because sendMessage
        // queues back onto this handler.
        if (msg.arg1 == THREAD_UI) {
            run.run();
            runNextMessage(nextWhat, data);
        } else if (msg.arg1 == THREAD_MULTI) {
            WxRApplication.getInstance().appExecutors().networkIO().execute(() -> {
                run.run();
                runNextMessage(nextWhat, data);
            });
        } else if (msg.arg1 == THREAD_DB) {
            WxRApplication.getInstance().appExecutors().diskIO().execute(() -> {
                run.run();
                runNextMessage(nextWhat, data);
            });
        }
    }

    /**
     * Same as execRunnable, except the body receives obj, the previous step's value, and that same
     * value is passed on unchanged.
     */
    private void execAction(Message msg, Action run) {
        int nextWhat = msg.arg2;
        Object data = msg.obj;
        if (msg.arg1 == THREAD_UI) {
            run.run(data);
            runNextMessage(nextWhat, data);
        } else if (msg.arg1 == THREAD_MULTI) {
            WxRApplication.getInstance().appExecutors().networkIO().execute(() -> {
                run.run(data);
                runNextMessage(nextWhat, data);
            });
        } else if (msg.arg1 == THREAD_DB) {
            WxRApplication.getInstance().appExecutors().diskIO().execute(() -> {
                run.run(data);
                runNextMessage(nextWhat, data);
            });
        }
    }

    /**
     * The body's return value, not the incoming obj, becomes the next step's data; the
     * multi-thread case here starts a new Thread rather than using the network executor.
     */
    private void execFunc(Message msg, Func run) {
        int nextWhat = msg.arg2;
        if (msg.arg1 == THREAD_UI) {
            Object result = run.run();
            runNextMessage(nextWhat, result);
        } else if (msg.arg1 == THREAD_MULTI) {
            new Thread(() -> {
                Object result = run.run();
                runNextMessage(nextWhat, result);
            }).start();
        } else if (msg.arg1 == THREAD_DB) {
            WxRApplication.getInstance().appExecutors().diskIO().execute(() -> {
                Object result = run.run();
                runNextMessage(nextWhat, result);
            });
        }
    }

    /**
     * Takes the previous step's data as input and forwards its own result, so a value can be
     * transformed step by step.
     */
    private void execParamFunc(Message msg, ParamFunc run) {
        int nextWhat = msg.arg2;
        Object data = msg.obj;
        if (msg.arg1 == THREAD_UI) {
            Object result = run.run(data);
            runNextMessage(nextWhat, result);
        } else if (msg.arg1 == THREAD_MULTI) {
            WxRApplication.getInstance().appExecutors().networkIO().execute(() -> {
                Object result = run.run(data);
                runNextMessage(nextWhat, result);
            });
        } else if (msg.arg1 == THREAD_DB) {
            WxRApplication.getInstance().appExecutors().diskIO().execute(() -> {
                Object result = run.run(data);
                runNextMessage(nextWhat, result);
            });
        }
    }

    /**
     * Puts the data into the stored follow-up message, replacing the WeakReference set in obj at
     * build time, and sends it through this handler. Example: for steps 5 then 6, message 5 has
     * arg2 6, so after step 5 message 6 is taken from the map and sent.
     */
    void runNextMessage(int nextWhat, Object data) {
        Message nextMessage = messageHashMap.remove(nextWhat);
        if (nextMessage != null) {
            nextMessage.obj = data;
            sendMessage(nextMessage);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        state = State.CREATED;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        state = State.RESUMED;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        state = State.PAUSED;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        state = State.STOPED;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // Together with the state check in handleMessage, clearing the queue and both maps stops
        // every remaining chain step after destroy.
        state = State.DESTORYED;
        removeCallbacksAndMessages(null);
        runnableMap.clear();
        messageHashMap.clear();
    }

    enum State {
        CREATED,
        RESUMED,
        PAUSED,
        STOPED,
        DESTORYED
    }

    public interface UIMessageCallback {
        void processUIMessage(Message message);
    }

    /**
     * start copies the builder's maps into the handler and then clears them.
     */
    public ChainRunBuilder newChainRunBuilder() {
        return new ChainRunBuilder();
    }

    /**
     * A begin method must be called first, because every continue method writes arg2 on
     * lastMessage and start sends firstMessage.
     */
    public class ChainRunBuilder {
        Message firstMessage;
        Map<Integer, Message> messageMap = new HashMap<>();
        Map<Integer, Object> runnables = new HashMap<>();
        Message lastMessage;

        /**
         * Starting steps are not put in messageMap, because start sends this message directly. A
         * second begin call replaces firstMessage and lastMessage, while the earlier body stays in
         * runnables.
         */
        public ChainRunBuilder beginOnMulti(Runnable body) {
            int what = currentWhat.getAndIncrement();
            Message message = obtainMessage(what, THREAD_MULTI, 0, null);
            runnables.put(what, body);
            firstMessage = message;
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder beginOnDb(Runnable body) {
            int what = currentWhat.getAndIncrement();
            Message message = obtainMessage(what, THREAD_DB, 0, null);
            runnables.put(what, body);
            firstMessage = message;
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder beginOnMulti(Func body) {
            int what = currentWhat.getAndIncrement();
            Message message = obtainMessage(what, THREAD_MULTI, 0, null);
            runnables.put(what, body);
            firstMessage = message;
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder beginOnDb(SafeHandler.Func body) {
            int what = currentWhat.getAndIncrement();
            Message message = obtainMessage(what, THREAD_DB, 0, null);
            runnables.put(what, body);
            firstMessage = message;
            lastMessage = message;
            return this;
        }

        /**
         * Links the previous step to this one by writing this code into lastMessage.arg2, stores
         * the new message for runNextMessage to fetch, and makes it the new tail.
         */
        public ChainRunBuilder continueOnMulti(Runnable body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_MULTI, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder continueOnDb(Runnable body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_DB, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder continueOnUI(Runnable body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_UI, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder continueOnMulti(Action body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_MULTI, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder continueOnDb(Action body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_DB, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder continueOnUI(Action body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_UI, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder continueOnMulti(Func body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_MULTI, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder continueOnDb(Func body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_DB, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder continueOnUI(Func body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_UI, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder continueOnMulti(ParamFunc body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_MULTI, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder continueOnDb(ParamFunc body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_DB, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        public ChainRunBuilder continueOnUI(ParamFunc body) {
            int what = currentWhat.getAndIncrement();
            lastMessage.arg2 = what;
            Message message = obtainMessage(what, THREAD_UI, 0, new WeakReference(body));
            messageMap.put(what, message);
            runnables.put(what, body);
            lastMessage = message;
            return this;
        }

        /**
         * Publishes the chain's tables to the handler before sending the first message, so every
         * lookup in handleMessage and runNextMessage finds its entry; the local maps are then
         * cleared.
         */
        public void start() {
            messageHashMap.putAll(messageMap);
            runnableMap.putAll(runnables);
            messageMap.clear();
            runnables.clear();
            SafeHandler.this.sendMessage(firstMessage);
        }
    }

    /**
     * Body with no input whose return value is passed on to the next step.
     */
    @FunctionalInterface
    public interface Func {
        Object run();
    }

    /**
     * Body that consumes the previous step's data and returns nothing; the data passes through
     * unchanged.
     */
    @FunctionalInterface
    public interface Action {
        void run(Object object);
    }

    /**
     * Body that maps the previous step's data to a new value for the next step.
     */
    @FunctionalInterface
    public interface ParamFunc {
        Object run(Object object);
    }
}
