// Stands in for the IntelliJ Platform's XBreakpointManager: the project's breakpoints, their changes and listeners.
package com.intellij.xdebugger.breakpoints;

import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XExpression;
import com.intellij.xdebugger.XSourcePosition;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class XBreakpointManager {
    private final List<XBreakpoint<?>> breakpoints = new CopyOnWriteArrayList<>();
    private final List<XBreakpointListener<XBreakpoint<?>>> listeners = new CopyOnWriteArrayList<>();
    private final Map<XBreakpointListener<?>, XBreakpointType<?, ?>> typedListeners = new ConcurrentHashMap<>();
    private final Map<XBreakpoint<?>, String> verification = new ConcurrentHashMap<>();

    public XBreakpoint<?>[] getAllBreakpoints() { return breakpoints.toArray(new XBreakpoint<?>[0]); }

    public <P extends XBreakpointProperties> XLineBreakpoint<P> addLineBreakpoint(XLineBreakpointType<P> type, String fileUrl, int line, P properties) {
        LineBreakpoint<P> b = new LineBreakpoint<>(type, fileUrl, line, properties);
        breakpoints.add(b);
        fire(b, 0);
        return b;
    }

    public void removeBreakpoint(XBreakpoint<?> breakpoint) {
        if (breakpoints.remove(breakpoint)) fire(breakpoint, 1);
    }

    public void addBreakpointListener(XBreakpointListener<XBreakpoint<?>> listener) { listeners.add(listener); }

    public void removeBreakpointListener(XBreakpointListener<XBreakpoint<?>> listener) { listeners.remove(listener); }

    public <B extends XBreakpoint<P>, P extends XBreakpointProperties> void addBreakpointListener(XBreakpointType<B, P> type, XBreakpointListener<B> listener) {
        // Keyed by listener, so one listener added for a second type loses its first; the platform
        // keeps each type's listeners apart.
        typedListeners.put(listener, type);
    }

    public <B extends XBreakpoint<P>, P extends XBreakpointProperties> void removeBreakpointListener(XBreakpointType<B, P> type, XBreakpointListener<B> listener) {
        typedListeners.remove(listener);
    }

    /** What the session reports for a breakpoint: null when verified, else the reason it is invalid. */
    public void setVerified(XBreakpoint<?> breakpoint, String error) { verification.put(breakpoint, error == null ? "" : error); }

    /** "verified", "invalid: reason", or "unverified" before any session reported on it. */
    public String getVerification(XBreakpoint<?> breakpoint) {
        String v = verification.get(breakpoint);
        return v == null ? "unverified" : v.isEmpty() ? "verified" : "invalid: " + v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fire(XBreakpoint<?> b, int kind) {
        for (XBreakpointListener<XBreakpoint<?>> l : listeners) {
            if (kind == 0) l.breakpointAdded(b); else if (kind == 1) l.breakpointRemoved(b); else l.breakpointChanged(b);
        }
        typedListeners.forEach((l, type) -> {
            if (type != b.getType()) return;
            XBreakpointListener raw = l;
            if (kind == 0) raw.breakpointAdded(b); else if (kind == 1) raw.breakpointRemoved(b); else raw.breakpointChanged(b);
        });
    }

    // Public, as the platform's breakpoint classes are: plug-ins read their condition by reflection.
    public final class LineBreakpoint<P extends XBreakpointProperties> implements XLineBreakpoint<P> {
        private final XLineBreakpointType<P> type;
        private final String fileUrl;
        private final int line;
        private final P properties;
        private volatile boolean enabled = true;
        private volatile String condition;

        LineBreakpoint(XLineBreakpointType<P> type, String fileUrl, int line, P properties) {
            this.type = type;
            this.fileUrl = fileUrl;
            this.line = line;
            this.properties = properties;
        }

        public int getLine() { return line; }

        public String getFileUrl() { return fileUrl; }

        public String getPresentableFilePath() { return fileUrl.replaceFirst("^file://", ""); }

        public XLineBreakpointType<P> getType() { return type; }

        public P getProperties() { return properties; }

        public boolean isEnabled() { return enabled; }

        public void setEnabled(boolean enabled) {
            // Fires even when the value is unchanged; the platform notifies only on an actual
            // change.
            this.enabled = enabled;
            fire(this, 2);
        }

        public XExpression getConditionExpression() { return condition == null ? null : new XExpression(condition); }

        public void setCondition(String condition) {
            // Also fires when the condition is unchanged, unlike the platform.
            this.condition = condition;
            fire(this, 2);
        }

        public XSourcePosition getSourcePosition() {
            VirtualFile file = LocalFileSystem.getInstance().findFileByPath(getPresentableFilePath());
            return XDebuggerUtil.getInstance().createPosition(file, line);
        }

        @Override public String toString() { return getPresentableFilePath() + ":" + (line + 1); }
    }
}
