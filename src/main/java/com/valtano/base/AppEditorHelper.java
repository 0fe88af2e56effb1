/*
 * Wraps the plugin's registered AppEditor behind a lock on the AppEditorHelper class, so fetching
 * and unregistering the editor never interleave, and forwards progress text to the editor's modal
 * monitor.
 */
package com.valtano.base;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Allows access to the current editor in a thread safe manner.
 */
public class AppEditorHelper {
    public static AppEditor getEditor() {
        synchronized (AppEditorHelper.class) {
            return BasePlugin.getAppEditor();
        }
    }

    public static void unregisterEditor() {
        synchronized (AppEditorHelper.class) {
            BasePlugin.getDefault().unregisterEditor();
        }
    }

    public static void reportProgress(String msg) {
        AppEditor editor = getEditor();
        // With no editor registered, or no modal monitor running below, the message is silently
        // dropped.
        if (editor == null) {
            return;
        }
        IProgressMonitor monitor = editor.getModalProgressMonitor();
        if (monitor != null) {
            monitor.subTask(msg);
        }
    }
}
