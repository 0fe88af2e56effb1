package com.valtano.base;

/**
 * Used to invoke code that will run in a thread, and possibly be terminated, and exposes this fact to the caller.
 */
public abstract class AppRuntimeRunnable implements Runnable {
    AppRuntime _runtime;
    Object _source;
    Thread _thread;

    /**
     * States are ordered. Checks against STATE_SHUTDOWN_REQUESTED with >= treat a shutdown request
     * and termination alike, so any new state must keep this order.
     */
    public static final int STATE_NOT_STARTED = 0;
    public static final int STATE_QUEUED = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_SHUTDOWN_REQUESTED = 3;
    public static final int STATE_TERMINATED = 4;

    /**
     * Each entry is indexed by its state value; for example, STATE_RUNNING (2) maps to "Running".
     * Keep this array aligned with the constants.
     */
    public static final String[] STATES =
            { "Not Started", "Queued", "Running", "Shutdown Requested", "Terminated" };

    /**
     * This starts at 0, which is STATE_NOT_STARTED.
     */
    volatile int _state;

    /** General shutdown request */
    public static final int SHUT_NORMAL = 0;
    /** Shutdown as fast as possible */
    public static final int SHUT_NOW = 1;

    public AppRuntimeRunnable(AppRuntime runtime, Object source) {
        _runtime = runtime;
        _source = source;
    }

    public Object getSource() {
        return _source;
    }

    public int getState() {
        return _state;
    }

    public String getStateString() {
        return STATES[_state];
    }

    /**
     * The state only moves forward, so a terminated runnable stays terminated. SHUT_NOW also
     * interrupts the thread.
     */
    public void requestShutdown(int mode) {
        synchronized (this) { 
            if (_state < STATE_SHUTDOWN_REQUESTED) {
                _state = STATE_SHUTDOWN_REQUESTED;
            }
            if (mode == SHUT_NOW) {
                _thread.interrupt();                
            }
        }
    }

    /**
     * The state is checked only before and after runSubclass. A long runSubclass should poll
     * getState itself to stop early. The finally block always calls terminated once, even after
     * an early return, with what runSubclass threw or null.
     */
    @Override
    public void run() {
        Throwable thrown = null;
        try { 
            synchronized (this) { 
                if (_state >= STATE_SHUTDOWN_REQUESTED) {
                    return;
                }                
            }
            runSubclass();
            synchronized (this) { 
                if (_state >= STATE_SHUTDOWN_REQUESTED) {
                    return;
                }                
            }
        }
        catch (Throwable e) {
            thrown = e;
        }
        finally { 
            terminated(thrown);                
        }
    }

    public abstract void runSubclass();

    public void terminated(Throwable t) {
        synchronized(this) { 
            _state = STATE_TERMINATED;            
        }
        if (t != null) {
            _runtime.showError(t);
        }
        _runtime.threadFinished(this);
    }
    
    @Override
    public String toString() {
        return _source + " " + _thread + " state: " + getStateString();
    }
}
