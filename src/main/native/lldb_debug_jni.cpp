// lldb_debug_jni: the natives of org.lorvenor.kmp.tools.ohos.debugger.jni.LLDBNativeWrapper over LLDB's SB API.
//
// Handles are opaque non-zero ids from one counter. A debugger handle and the process handle of
// its attach name the same session; a thread handle is the LLDB thread index id of the session
// that attached last; frame and value handles stay in tables until cleared or released.
#include <jni.h>
#include <lldb/API/LLDB.h>

#include <algorithm>
#include <atomic>
#include <chrono>
#include <cstdint>
#include <cstdio>
#include <cstdlib>
#include <map>
#include <memory>
#include <mutex>
#include <string>
#include <tuple>
#include <vector>

using namespace lldb;

namespace {

const int kEventStopped = 1, kEventRunning = 2, kEventExited = 3, kEventCrashed = 4, kEventOutput = 5;
const uint32_t kEventPreviewFrames = 64;
const uint32_t kThreadPreviewFrames = 8;
const char *kPkg = "org/lorvenor/kmp/tools/ohos/debugger/jni/";

struct Session {
    SBDebugger dbg;
    SBListener listener{"lldb_debug_jni.process"};
    SBProcess process;
    std::atomic<bool> closed{false};
};
using SessionPtr = std::shared_ptr<Session>;

struct FrameRec {
    SessionPtr s;
    uint32_t tid = 0, index = 0, stopId = 0;
    SBFrame frame;
    bool cached = false;
    std::vector<SBValue> vars;  // filtered frame variables, kept until the cache is cleared
};

struct ValueRec {
    Session *owner;
    SBValue value;
};

std::mutex g_mu;  // guards every table and string below
jlong g_next = 1;
std::map<jlong, SessionPtr> g_debuggers, g_processes;
std::weak_ptr<Session> g_current;
std::map<jlong, FrameRec> g_frames;
std::map<std::tuple<Session *, uint32_t, uint32_t>, jlong> g_frameKeys;
std::map<jlong, ValueRec> g_values;
std::string g_lastCommandOutput, g_lastAttachError;

SessionPtr find(std::map<jlong, SessionPtr> &table, jlong h) {
    std::lock_guard<std::mutex> lock(g_mu);
    auto it = table.find(h);
    return it == table.end() ? nullptr : it->second;
}
SessionPtr debuggerOf(jlong h) { return find(g_debuggers, h); }
SessionPtr processOf(jlong h) {
    SessionPtr s = find(g_processes, h);
    return s && s->process.IsValid() ? s : nullptr;
}
SessionPtr currentSession() {
    std::lock_guard<std::mutex> lock(g_mu);
    SessionPtr s = g_current.lock();
    return s && s->process.IsValid() ? s : nullptr;
}
SBThread threadOf(const SessionPtr &s, jlong tid) {
    return s ? s->process.GetThreadByIndexID((uint32_t)tid) : SBThread();
}

// ---------- JNI helpers ----------

std::string str(JNIEnv *env, jstring js) {
    if (!js) return "";
    const char *c = env->GetStringUTFChars(js, nullptr);
    std::string r(c ? c : "");
    if (c) env->ReleaseStringUTFChars(js, c);
    return r;
}
jstring jstr(JNIEnv *env, const char *s) { return s ? env->NewStringUTF(s) : nullptr; }
jclass cls(JNIEnv *env, const char *name) { return env->FindClass((std::string(kPkg) + name).c_str()); }
jobject make(JNIEnv *env, const char *name) {
    jclass c = cls(env, name);
    jobject o = env->AllocObject(c);
    env->DeleteLocalRef(c);
    return o;
}
jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = env->GetObjectClass(o);
    jfieldID f = env->GetFieldID(c, name, sig);
    env->DeleteLocalRef(c);
    return f;
}
void setInt(JNIEnv *env, jobject o, const char *n, jint v) { env->SetIntField(o, field(env, o, n, "I"), v); }
void setLong(JNIEnv *env, jobject o, const char *n, jlong v) { env->SetLongField(o, field(env, o, n, "J"), v); }
void setBool(JNIEnv *env, jobject o, const char *n, bool v) { env->SetBooleanField(o, field(env, o, n, "Z"), v); }
void setObj(JNIEnv *env, jobject o, const char *n, const char *sig, jobject v) {
    env->SetObjectField(o, field(env, o, n, sig), v);
    if (v) env->DeleteLocalRef(v);
}
void setStr(JNIEnv *env, jobject o, const char *n, const char *v) {
    if (v) setObj(env, o, n, "Ljava/lang/String;", jstr(env, v));
}
void setStr(JNIEnv *env, jobject o, const char *n, const std::string &v) { setStr(env, o, n, v.c_str()); }

template <typename Fill>
jobjectArray array(JNIEnv *env, const char *name, size_t n, Fill fill) {
    jclass c = cls(env, name);
    jobjectArray a = env->NewObjectArray((jsize)n, c, nullptr);
    for (size_t i = 0; i < n; i++) {
        jobject o = env->AllocObject(c);
        fill(o, i);
        env->SetObjectArrayElement(a, (jsize)i, o);
        env->DeleteLocalRef(o);
    }
    env->DeleteLocalRef(c);
    return a;
}

// ---------- frames, threads, values ----------

jlong frameHandleFor(const SessionPtr &s, SBFrame frame) {
    uint32_t tid = frame.GetThread().GetIndexID(), idx = frame.GetFrameID();
    uint32_t stopId = s->process.GetStopID();
    std::lock_guard<std::mutex> lock(g_mu);
    auto key = std::make_tuple(s.get(), tid, idx);
    auto it = g_frameKeys.find(key);
    if (it != g_frameKeys.end()) {
        FrameRec &r = g_frames[it->second];
        if (r.stopId != stopId) {
            r.frame = frame, r.stopId = stopId, r.cached = false, r.vars.clear();
        }
        return it->second;
    }
    jlong h = g_next++;
    FrameRec &r = g_frames[h];
    r.s = s, r.tid = tid, r.index = idx, r.stopId = stopId, r.frame = frame;
    g_frameKeys[key] = h;
    return h;
}

// Resolves a frame handle; after the process moved on, the frame is looked up again by thread and index.
bool frameOf(jlong h, SBFrame &frame, SessionPtr &s) {
    std::lock_guard<std::mutex> lock(g_mu);
    auto it = g_frames.find(h);
    if (it == g_frames.end() || !it->second.s->process.IsValid()) return false;
    FrameRec &r = it->second;
    uint32_t stopId = r.s->process.GetStopID();
    if (r.stopId != stopId) {
        r.frame = r.s->process.GetThreadByIndexID(r.tid).GetFrameAtIndex(r.index);
        r.stopId = stopId, r.cached = false, r.vars.clear();
    }
    frame = r.frame, s = r.s;
    return frame.IsValid();
}

// The frame's variables as the callers list them: no empty names, no "_this", none starting with "$".
// The list is cached on the frame handle until the cache is cleared or the process moves on.
bool frameVars(jlong h, std::vector<SBValue> &vars, SessionPtr &s) {
    SBFrame frame;
    if (!frameOf(h, frame, s)) return false;
    {
        std::lock_guard<std::mutex> lock(g_mu);
        FrameRec &r = g_frames[h];
        if (r.cached) {
            vars = r.vars;
            return true;
        }
    }
    SBValueList list = frame.GetVariables(true, true, false, true);
    for (uint32_t i = 0; i < list.GetSize(); i++) {
        SBValue v = list.GetValueAtIndex(i);
        const char *n = v.GetName();
        if (!n || !*n || *n == '$' || std::string(n) == "_this") continue;
        vars.push_back(v);
    }
    std::lock_guard<std::mutex> lock(g_mu);
    auto it = g_frames.find(h);
    if (it != g_frames.end()) it->second.vars = vars, it->second.cached = true;
    return true;
}

void fillFrame(JNIEnv *env, jobject o, const SessionPtr &s, SBFrame f) {
    setInt(env, o, "frameId", (jint)f.GetFrameID());
    setLong(env, o, "frameHandle", frameHandleFor(s, f));
    const char *fn = f.GetDisplayFunctionName();
    setStr(env, o, "functionName", fn ? fn : f.GetFunctionName());
    SBLineEntry le = f.GetLineEntry();
    char path[4096];
    if (le.IsValid() && le.GetFileSpec().GetPath(path, sizeof path) > 0) {
        setStr(env, o, "filePath", path);
        setInt(env, o, "line", (jint)le.GetLine());
        setInt(env, o, "column", (jint)le.GetColumn());
    }
}

jobjectArray frames(JNIEnv *env, const SessionPtr &s, SBThread t, uint32_t limit) {
    uint32_t n = t.GetNumFrames();
    if (limit && n > limit) n = limit;
    return array(env, "StackFrameInfo", n, [&](jobject o, size_t i) { fillFrame(env, o, s, t.GetFrameAtIndex((uint32_t)i)); });
}

const char *stopReason(SBThread t) {
    switch (t.GetStopReason()) {
    case eStopReasonInvalid: case eStopReasonNone: return nullptr;
    case eStopReasonBreakpoint: return "breakpoint";
    case eStopReasonWatchpoint: return "watchpoint";
    case eStopReasonTrace: case eStopReasonPlanComplete: return "step";
    case eStopReasonException: return "exception";
    default: return "signal";
    }
}

// The thread a stop is reported on: the selected one if it has a reason, else the first that has one.
SBThread stoppedThread(SBProcess p) {
    SBThread sel = p.GetSelectedThread();
    if (sel.IsValid() && stopReason(sel)) return sel;
    for (uint32_t i = 0; i < p.GetNumThreads(); i++) {
        SBThread t = p.GetThreadAtIndex(i);
        if (stopReason(t)) {
            p.SetSelectedThread(t);
            return t;
        }
    }
    return sel.IsValid() ? sel : p.GetThreadAtIndex(0);
}

jlong newValueHandle(Session *owner, SBValue v) {
    std::lock_guard<std::mutex> lock(g_mu);
    jlong h = g_next++;
    g_values[h] = ValueRec{owner, v};
    return h;
}

jobject variable(JNIEnv *env, Session *owner, SBValue v) {
    jobject o = make(env, "VariableInfo");
    setStr(env, o, "name", v.GetName());
    setStr(env, o, "type", v.GetDisplayTypeName());
    const char *val = v.GetValue(), *sum = v.GetSummary();
    setStr(env, o, "value", val && sum ? std::string(val) + " " + sum : std::string(val ? val : sum ? sum : ""));
    uint32_t n = v.GetNumChildren(10000);
    setBool(env, o, "hasChildren", n > 0);
    setInt(env, o, "childCount", (jint)n);
    setLong(env, o, "valueHandle", newValueHandle(owner, v));
    addr_t a = v.GetLoadAddress();
    if (a != LLDB_INVALID_ADDRESS) {
        char buf[32];
        snprintf(buf, sizeof buf, "0x%llx", (unsigned long long)a);
        setStr(env, o, "address", buf);
    }
    return o;
}

jobjectArray variables(JNIEnv *env, Session *owner, const std::vector<SBValue> &vals, size_t from, size_t to) {
    jclass c = cls(env, "VariableInfo");
    jobjectArray a = env->NewObjectArray((jsize)(to - from), c, nullptr);
    for (size_t i = from; i < to; i++) {
        jobject o = variable(env, owner, vals[i]);
        env->SetObjectArrayElement(a, (jsize)(i - from), o);
        env->DeleteLocalRef(o);
    }
    env->DeleteLocalRef(c);
    return a;
}

std::vector<SBValue> children(jlong vh, Session **owner) {
    std::vector<SBValue> out;
    SBValue v;
    {
        std::lock_guard<std::mutex> lock(g_mu);
        auto it = g_values.find(vh);
        if (it == g_values.end()) return out;
        v = it->second.value, *owner = it->second.owner;
    }
    if (!v.IsValid()) return out;
    uint32_t n = v.GetNumChildren(10000);
    for (uint32_t i = 0; i < n; i++) out.push_back(v.GetChildAtIndex(i));
    return out;
}

// ---------- disassembly ----------

jobjectArray instructions(JNIEnv *env, SBTarget target, SBInstructionList list, size_t from, size_t to, addr_t pc) {
    return array(env, "DisassemblyInstructionInfo", to - from, [&](jobject o, size_t i) {
        SBInstruction ins = list.GetInstructionAtIndex((uint32_t)(from + i));
        addr_t a = ins.GetAddress().GetLoadAddress(target);
        setLong(env, o, "address", (jlong)a);
        setStr(env, o, "mnemonic", ins.GetMnemonic(target));
        setStr(env, o, "operands", ins.GetOperands(target));
        setStr(env, o, "comment", ins.GetComment(target));
        SBData data = ins.GetData(target);
        std::string hex;
        SBError err;
        for (size_t b = 0; b < data.GetByteSize(); b++) {
            char buf[4];
            snprintf(buf, sizeof buf, b ? " %02x" : "%02x", data.GetUnsignedInt8(err, b));
            hex += buf;
        }
        setStr(env, o, "machineCode", hex);
        setBool(env, o, "currentInstruction", a == pc);
    });
}

SBFrame frameAt(jlong process, jlong thread, jint frameIndex) {
    return threadOf(processOf(process), thread).GetFrameAtIndex((uint32_t)frameIndex);
}

// ---------- interpreter ----------

bool runCommand(const SessionPtr &s, const std::string &cmd) {
    SBCommandReturnObject ro;
    if (s) s->dbg.GetCommandInterpreter().HandleCommand(cmd.c_str(), ro);
    std::string out = s ? std::string(ro.GetOutput() ? ro.GetOutput() : "") + (ro.GetError() ? ro.GetError() : "")
                        : "error: invalid debugger handle";
    std::lock_guard<std::mutex> lock(g_mu);
    g_lastCommandOutput = out;
    return s && ro.Succeeded();
}

std::string drain(SBProcess p, bool err) {
    std::string out;
    char buf[4096];
    size_t n;
    while ((n = err ? p.GetSTDERR(buf, sizeof buf) : p.GetSTDOUT(buf, sizeof buf)) > 0) out.append(buf, n);
    return out;
}

void dropSession(Session *s) {
    for (auto it = g_values.begin(); it != g_values.end();) it = it->second.owner == s ? g_values.erase(it) : std::next(it);
    for (auto it = g_frames.begin(); it != g_frames.end();) it = it->second.s.get() == s ? g_frames.erase(it) : std::next(it);
    for (auto it = g_frameKeys.begin(); it != g_frameKeys.end();) it = std::get<0>(it->first) == s ? g_frameKeys.erase(it) : std::next(it);
    for (auto it = g_processes.begin(); it != g_processes.end();) it = it->second.get() == s ? g_processes.erase(it) : std::next(it);
}

}  // namespace

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_org_lorvenor_kmp_tools_ohos_debugger_jni_LLDBNativeWrapper_##name

// ---------- lifecycle ----------

JNI(jlong, initDebugger)(JNIEnv *env, jclass, jobject options) {
    // Each option goes into the process environment before LLDB starts, e.g. LLDB_DEBUGSERVER_PATH.
    jobjectArray entries = nullptr;
    if (options) {
        jclass mapCls = env->FindClass("java/util/Map"), setCls = env->FindClass("java/util/Set");
        jobject set = env->CallObjectMethod(options, env->GetMethodID(mapCls, "entrySet", "()Ljava/util/Set;"));
        if (env->ExceptionCheck()) return 0;
        entries = (jobjectArray)env->CallObjectMethod(set, env->GetMethodID(setCls, "toArray", "()[Ljava/lang/Object;"));
        if (env->ExceptionCheck()) return 0;
    }
    jclass entryCls = env->FindClass("java/util/Map$Entry");
    jmethodID getKey = env->GetMethodID(entryCls, "getKey", "()Ljava/lang/Object;");
    jmethodID getValue = env->GetMethodID(entryCls, "getValue", "()Ljava/lang/Object;");
    for (jsize i = 0; entries && i < env->GetArrayLength(entries); i++) {
        jobject e = env->GetObjectArrayElement(entries, i);
        jstring k = (jstring)env->CallObjectMethod(e, getKey);
        if (env->ExceptionCheck()) return 0;
        jstring v = (jstring)env->CallObjectMethod(e, getValue);
        if (env->ExceptionCheck()) return 0;
        if (k) setenv(str(env, k).c_str(), str(env, v).c_str(), 1);
        env->DeleteLocalRef(k), env->DeleteLocalRef(v), env->DeleteLocalRef(e);
    }
    static std::once_flag once;
    std::call_once(once, [] { SBDebugger::Initialize(); });
    auto s = std::make_shared<Session>();
    s->dbg = SBDebugger::Create(false);
    if (!s->dbg.IsValid()) return 0;
    s->dbg.SetAsync(true);
    std::lock_guard<std::mutex> lock(g_mu);
    jlong h = g_next++;
    g_debuggers[h] = s;
    return h;
}

JNI(void, destroyDebugger)(JNIEnv *, jclass, jlong dbg) {
    SessionPtr s;
    {
        std::lock_guard<std::mutex> lock(g_mu);
        auto it = g_debuggers.find(dbg);
        if (it == g_debuggers.end()) return;
        s = it->second;
        g_debuggers.erase(it);
        s->closed = true;
        dropSession(s.get());
    }
    SBProcess p = s->process;
    if (p.IsValid() && p.GetState() != eStateDetached && p.GetState() != eStateExited) p.Detach();
    SBDebugger::Destroy(s->dbg);
}

JNI(jboolean, loadKotlinScript)(JNIEnv *env, jclass, jlong dbg, jstring path) {
    return runCommand(debuggerOf(dbg), "command script import \"" + str(env, path) + "\"");
}

JNI(jboolean, handleInterpreterCommand)(JNIEnv *env, jclass, jlong dbg, jstring command) {
    return runCommand(debuggerOf(dbg), str(env, command));
}

JNI(jstring, getLastInterpreterCommandOutput)(JNIEnv *env, jclass) {
    std::lock_guard<std::mutex> lock(g_mu);
    return env->NewStringUTF(g_lastCommandOutput.c_str());
}

// ---------- platform and attach ----------

JNI(jboolean, selectPlatform)(JNIEnv *env, jclass, jlong dbg, jstring name) {
    SessionPtr s = debuggerOf(dbg);
    SBPlatform platform(str(env, name).c_str());  // not SetCurrentPlatform: it crashes on unknown names
    if (!s || !platform.IsValid()) return false;
    s->dbg.SetSelectedPlatform(platform);
    return true;
}

JNI(jboolean, connectPlatform)(JNIEnv *env, jclass, jlong dbg, jstring url) {
    SessionPtr s = debuggerOf(dbg);
    if (!s) return false;
    SBPlatformConnectOptions opts(str(env, url).c_str());
    SBPlatform platform = s->dbg.GetSelectedPlatform();
    return platform.ConnectRemote(opts).Success();
}

JNI(jboolean, setExecSearchPath)(JNIEnv *env, jclass, jlong dbg, jstring path) {
    return runCommand(debuggerOf(dbg), "settings append target.exec-search-paths \"" + str(env, path) + "\"");
}

JNI(jlong, attachToProcess)(JNIEnv *, jclass, jlong dbg, jint pid) {
    SessionPtr s = debuggerOf(dbg);
    std::string error = "invalid debugger handle";
    if (s) {
        SBError err;
        SBTarget target = s->dbg.CreateTarget("", nullptr, nullptr, false, err);
        SBAttachInfo info((lldb::pid_t)pid);
        info.SetListener(s->listener);
        SBProcess p = target.IsValid() ? target.Attach(info, err) : SBProcess();
        // The attach stop is consumed here, so the caller's event loop starts from the next resume.
        for (int i = 0; p.IsValid() && err.Success() && p.GetState() != eStateStopped && i < 60; i++) {
            SBEvent ev;
            s->listener.WaitForEvent(1, ev);
            StateType st = p.GetState();
            if (st == eStateExited || st == eStateDetached) break;
        }
        if (p.IsValid() && err.Success() && p.GetState() == eStateStopped) {
            SBEvent ev;
            while (s->listener.PeekAtNextEvent(ev) && SBProcess::GetStateFromEvent(ev) == eStateStopped) s->listener.GetNextEvent(ev);
            std::lock_guard<std::mutex> lock(g_mu);
            s->process = p;
            jlong h = g_next++;
            g_processes[h] = s;
            g_current = s;
            return h;
        }
        error = err.Fail() && err.GetCString() ? err.GetCString() : "process did not stop after attach";
        if (p.IsValid()) p.Kill();
        if (target.IsValid()) s->dbg.DeleteTarget(target);
    }
    std::lock_guard<std::mutex> lock(g_mu);
    g_lastAttachError = error;
    return 0;
}

JNI(jstring, getLastAttachErrorMessage)(JNIEnv *env, jclass) {
    std::lock_guard<std::mutex> lock(g_mu);
    return env->NewStringUTF(g_lastAttachError.c_str());
}

// ---------- breakpoints ----------

JNI(jobject, setBreakpoint)(JNIEnv *env, jclass, jlong dbg, jlong, jstring file, jint line) {
    jobject o = make(env, "BreakpointInfo");
    SessionPtr s = debuggerOf(dbg);
    SBTarget target = s ? s->dbg.GetSelectedTarget() : SBTarget();
    if (!target.IsValid()) {
        setStr(env, o, "errorMessage", "no target");
        return o;
    }
    std::string f = str(env, file);
    SBBreakpoint bp = target.BreakpointCreateByLocation(f.c_str(), (uint32_t)line);
    uint32_t n = bp.IsValid() ? (uint32_t)bp.GetNumLocations() : 0;
    if (n == 0) {
        // An unresolved breakpoint is not kept, so a later path form can be tried in its place.
        if (bp.IsValid()) target.BreakpointDelete(bp.GetID());
        setStr(env, o, "errorMessage", "no location for " + f + ":" + std::to_string(line));
        return o;
    }
    setInt(env, o, "breakpointId", (jint)bp.GetID());
    setBool(env, o, "valid", true);
    setInt(env, o, "locationCount", (jint)n);
    return o;
}

JNI(jboolean, deleteBreakpoint)(JNIEnv *, jclass, jlong dbg, jlong, jint id) {
    SessionPtr s = debuggerOf(dbg);
    return s && s->dbg.GetSelectedTarget().BreakpointDelete((break_id_t)id);
}

JNI(jboolean, setBreakpointCondition)(JNIEnv *env, jclass, jlong dbg, jlong, jint id, jstring condition) {
    SessionPtr s = debuggerOf(dbg);
    SBBreakpoint bp = s ? s->dbg.GetSelectedTarget().FindBreakpointByID((break_id_t)id) : SBBreakpoint();
    if (!bp.IsValid()) return false;
    std::string c = str(env, condition);
    bp.SetCondition(c.empty() ? nullptr : c.c_str());
    return true;
}

// ---------- execution control ----------

JNI(jboolean, continueExecution)(JNIEnv *, jclass, jlong process) {
    SessionPtr s = processOf(process);
    return s && s->process.Continue().Success();
}

template <typename Step>
jboolean step(jlong process, jlong thread, Step run) {
    SBThread t = threadOf(processOf(process), thread);
    if (!t.IsValid()) return false;
    SBError err;
    run(t, err);
    return err.Success();
}

JNI(jboolean, stepOver)(JNIEnv *, jclass, jlong p, jlong t) {
    return step(p, t, [](SBThread &th, SBError &e) { th.StepOver(eOnlyDuringStepping, e); });
}
JNI(jboolean, stepInto)(JNIEnv *, jclass, jlong p, jlong t) {
    return step(p, t, [](SBThread &th, SBError &e) { th.StepInto(nullptr, LLDB_INVALID_LINE_NUMBER, e); });
}
JNI(jboolean, stepOut)(JNIEnv *, jclass, jlong p, jlong t) {
    return step(p, t, [](SBThread &th, SBError &e) { th.StepOut(e); });
}
JNI(jboolean, stepInstructionInto)(JNIEnv *, jclass, jlong p, jlong t) {
    return step(p, t, [](SBThread &th, SBError &e) { th.StepInstruction(false, e); });
}
JNI(jboolean, stepInstructionOver)(JNIEnv *, jclass, jlong p, jlong t) {
    return step(p, t, [](SBThread &th, SBError &e) { th.StepInstruction(true, e); });
}
JNI(jboolean, runToAddress)(JNIEnv *, jclass, jlong p, jlong t, jlong address) {
    return step(p, t, [address](SBThread &th, SBError &e) { th.RunToAddress((addr_t)address, e); });
}

JNI(jboolean, pauseExecution)(JNIEnv *, jclass, jlong process) {
    SessionPtr s = processOf(process);
    return s && s->process.Stop().Success();
}

JNI(jboolean, detachProcess)(JNIEnv *, jclass, jlong process) {
    SessionPtr s = processOf(process);
    if (!s) return false;
    bool ok = s->process.Detach().Success();
    std::lock_guard<std::mutex> lock(g_mu);
    g_processes.erase(process);
    return ok;
}

// ---------- disassembly ----------

JNI(jobjectArray, getDisassemblyAroundFrame)(JNIEnv *env, jclass, jlong process, jlong thread, jint frameIndex, jint before, jint after) {
    SBFrame f = frameAt(process, thread, frameIndex);
    if (!f.IsValid()) return nullptr;
    SBTarget target = f.GetThread().GetProcess().GetTarget();
    addr_t pc = f.GetPC();
    // Instructions before the PC are decoded from the start of its function, so they line up.
    SBSymbolContext sc = f.GetSymbolContext(eSymbolContextFunction | eSymbolContextSymbol);
    SBAddress startAddr = sc.GetFunction().IsValid() ? sc.GetFunction().GetStartAddress() : sc.GetSymbol().GetStartAddress();
    addr_t start = startAddr.IsValid() ? startAddr.GetLoadAddress(target) : pc;
    if (start == LLDB_INVALID_ADDRESS || start > pc || pc - start > 65536) start = pc;
    std::vector<uint8_t> buf(pc - start + 16 * (size_t)(after + 1));
    SBError err;
    size_t n = target.GetProcess().ReadMemory(start, buf.data(), buf.size(), err);
    SBInstructionList list = target.GetInstructions(target.ResolveLoadAddress(start), buf.data(), n);
    size_t count = list.GetSize(), at = count;
    for (size_t i = 0; i < count; i++) {
        if (list.GetInstructionAtIndex((uint32_t)i).GetAddress().GetLoadAddress(target) == pc) at = i;
    }
    if (at == count) return instructions(env, target, list, 0, 0, pc);
    size_t from = at > (size_t)before ? at - before : 0, to = std::min(count, at + after + 1);
    return instructions(env, target, list, from, to, pc);
}

JNI(jobjectArray, getDisassemblyFromLoadAddress)(JNIEnv *env, jclass, jlong process, jlong thread, jint frameIndex, jlong address, jint count) {
    SBFrame f = frameAt(process, thread, frameIndex);
    if (!f.IsValid()) return nullptr;
    SBTarget target = f.GetThread().GetProcess().GetTarget();
    SBInstructionList list = target.ReadInstructions(target.ResolveLoadAddress((addr_t)address), (uint32_t)count);
    return instructions(env, target, list, 0, list.GetSize(), f.GetPC());
}

// ---------- events ----------

JNI(jobject, waitForEvent)(JNIEnv *env, jclass, jlong process, jint timeoutSeconds) {
    SessionPtr s = processOf(process);
    if (!s) return nullptr;
    auto deadline = std::chrono::steady_clock::now() + std::chrono::seconds(timeoutSeconds);
    // Waits in one-second slices so a detach or destroy from another thread ends the wait soon.
    while (!s->closed) {
        SBEvent ev;
        if (!s->listener.WaitForEvent(1, ev)) {
            if (std::chrono::steady_clock::now() >= deadline || !s->process.IsValid()) return nullptr;
            continue;
        }
        if (!SBProcess::EventIsProcessEvent(ev)) continue;
        SBProcess p = SBProcess::GetProcessFromEvent(ev);
        std::string out = drain(p, false), err = drain(p, true);
        int type = 0;
        uint32_t bits = ev.GetType();
        if (bits & (SBProcess::eBroadcastBitSTDOUT | SBProcess::eBroadcastBitSTDERR)) {
            if (out.empty() && err.empty()) continue;
            type = kEventOutput;
        } else if (bits & SBProcess::eBroadcastBitStateChanged) {
            StateType st = SBProcess::GetStateFromEvent(ev);
            if (st == eStateStopped && !SBProcess::GetRestartedFromEvent(ev)) type = kEventStopped;
            else if (st == eStateRunning || st == eStateStepping) type = kEventRunning;
            else if (st == eStateExited || st == eStateDetached) type = kEventExited;
            else if (st == eStateCrashed) type = kEventCrashed;
        }
        if (!type) continue;
        jobject o = make(env, "SpecDebugEvent");
        setInt(env, o, "eventType", type);
        setStr(env, o, "inferiorStdout", out);
        setStr(env, o, "inferiorStderr", err);
        if (type == kEventOutput) setStr(env, o, "stopReason", out + err);
        if (type == kEventExited) setStr(env, o, "stopReason", p.GetExitDescription());
        if (type == kEventStopped || type == kEventCrashed) {
            SBThread t = stoppedThread(p);
            const char *reason = stopReason(t);
            setInt(env, o, "threadId", (jint)t.GetIndexID());
            setStr(env, o, "stopReason", reason ? reason : "signal");
            if (t.GetStopReason() == eStopReasonBreakpoint) setInt(env, o, "breakpointId", (jint)t.GetStopReasonDataAtIndex(0));
            if (t.GetStopReason() == eStopReasonSignal) setStr(env, o, "signalName", p.GetUnixSignals().GetSignalAsCString((int32_t)t.GetStopReasonDataAtIndex(0)));
            uint32_t total = t.GetNumFrames();
            setObj(env, o, "stackFrames", "[Lorg/lorvenor/kmp/tools/ohos/debugger/jni/StackFrameInfo;", frames(env, s, t, kEventPreviewFrames));
            setInt(env, o, "totalFrameCount", (jint)total);
            setBool(env, o, "stackFramesTruncated", total > kEventPreviewFrames);
        }
        return o;
    }
    return nullptr;
}

// ---------- threads and frames ----------

JNI(jobjectArray, getThreadList)(JNIEnv *env, jclass, jlong process, jint limit) {
    SessionPtr s = processOf(process);
    if (!s) return array(env, "ThreadInfo", 0, [](jobject, size_t) {});
    SBProcess p = s->process;
    size_t n = p.GetNumThreads();
    if (limit > 0 && n > (size_t)limit) n = limit;
    uint32_t selected = p.GetSelectedThread().GetIndexID();
    bool stopped = p.GetState() == eStateStopped;
    return array(env, "ThreadInfo", n, [&](jobject o, size_t i) {
        SBThread t = p.GetThreadAtIndex((uint32_t)i);
        setInt(env, o, "threadId", (jint)t.GetIndexID());
        setLong(env, o, "threadHandle", (jlong)t.GetIndexID());
        setStr(env, o, "name", t.GetName());
        setStr(env, o, "queue", t.GetQueueName());
        setLong(env, o, "systemThreadId", (jlong)t.GetThreadID());
        setStr(env, o, "stopReason", stopReason(t));
        setBool(env, o, "suspended", stopped);
        setBool(env, o, "currentThread", t.GetIndexID() == selected);
        if (!stopped) return;
        uint32_t total = t.GetNumFrames();
        if (total) {
            jobject top = make(env, "StackFrameInfo");
            fillFrame(env, top, s, t.GetFrameAtIndex(0));
            setObj(env, o, "topFrame", "Lorg/lorvenor/kmp/tools/ohos/debugger/jni/StackFrameInfo;", top);
        }
        setObj(env, o, "previewFrames", "[Lorg/lorvenor/kmp/tools/ohos/debugger/jni/StackFrameInfo;", frames(env, s, t, kThreadPreviewFrames));
        setInt(env, o, "totalFrameCount", (jint)total);
        setBool(env, o, "framesTruncated", total > kThreadPreviewFrames);
    });
}

JNI(jint, getThreadCount)(JNIEnv *, jclass, jlong process) {
    SessionPtr s = processOf(process);
    return s ? (jint)s->process.GetNumThreads() : 0;
}

JNI(jint, getThreadNumFrames)(JNIEnv *, jclass, jlong process, jlong thread) {
    return (jint)threadOf(processOf(process), thread).GetNumFrames();
}

JNI(jboolean, selectThread)(JNIEnv *, jclass, jlong process, jint thread) {
    SessionPtr s = processOf(process);
    return s && s->process.SetSelectedThreadByIndexID((uint32_t)thread);
}

JNI(jobjectArray, getStackTrace)(JNIEnv *env, jclass, jlong thread) {
    SessionPtr s = currentSession();
    return frames(env, s, threadOf(s, thread), 0);
}

JNI(jlong, getCurrentThread)(JNIEnv *, jclass, jlong process) {
    SessionPtr s = processOf(process);
    if (!s) return 0;
    SBThread t = s->process.GetSelectedThread();
    if (!t.IsValid()) t = s->process.GetThreadAtIndex(0);
    return t.IsValid() ? (jlong)t.GetIndexID() : 0;
}

JNI(jlong, selectFrame)(JNIEnv *, jclass, jlong thread, jint frameIndex) {
    SessionPtr s = currentSession();
    SBThread t = threadOf(s, thread);
    SBFrame f = t.GetFrameAtIndex((uint32_t)frameIndex);
    if (!f.IsValid()) return 0;
    t.SetSelectedFrame((uint32_t)frameIndex);
    return frameHandleFor(s, f);
}

// ---------- variables ----------

JNI(jobjectArray, getFrameVariables)(JNIEnv *env, jclass, jlong frame) {
    std::vector<SBValue> vars;
    SessionPtr s;
    frameVars(frame, vars, s);
    return variables(env, s.get(), vars, 0, vars.size());
}

JNI(jobject, getFrameVariablesPage)(JNIEnv *env, jclass, jlong frame, jint offset, jint limit) {
    std::vector<SBValue> vars;
    SessionPtr s;
    frameVars(frame, vars, s);
    size_t from = std::min(vars.size(), (size_t)std::max(offset, 0));
    size_t to = limit > 0 ? std::min(vars.size(), from + limit) : vars.size();
    jobjectArray page = variables(env, s.get(), vars, from, to);
    jclass c = cls(env, "FrameVariablesPage");
    jmethodID ctor = env->GetMethodID(c, "<init>", "(I[Lorg/lorvenor/kmp/tools/ohos/debugger/jni/VariableInfo;)V");
    return env->NewObject(c, ctor, (jint)vars.size(), page);
}

JNI(jobjectArray, getChildVariables)(JNIEnv *env, jclass, jlong value) {
    Session *owner = nullptr;
    std::vector<SBValue> kids = children(value, &owner);
    return variables(env, owner, kids, 0, kids.size());
}

JNI(jobjectArray, getChildVariablesRange)(JNIEnv *env, jclass, jlong value, jint start, jint count) {
    Session *owner = nullptr;
    std::vector<SBValue> kids = children(value, &owner);
    size_t from = std::min(kids.size(), (size_t)std::max(start, 0));
    return variables(env, owner, kids, from, std::min(kids.size(), from + (size_t)std::max(count, 0)));
}

JNI(void, releaseValueHandle)(JNIEnv *, jclass, jlong value) {
    std::lock_guard<std::mutex> lock(g_mu);
    g_values.erase(value);
}

JNI(void, releaseAllValueHandles)(JNIEnv *, jclass, jlong dbg) {
    SessionPtr s = debuggerOf(dbg);
    std::lock_guard<std::mutex> lock(g_mu);
    for (auto it = g_values.begin(); it != g_values.end();) it = it->second.owner == s.get() ? g_values.erase(it) : std::next(it);
}

JNI(void, clearFrameVariablesPageCache)(JNIEnv *, jclass, jlong dbg) {
    SessionPtr s = debuggerOf(dbg);
    std::lock_guard<std::mutex> lock(g_mu);
    for (auto &e : g_frames) {
        if (e.second.s == s) e.second.cached = false, e.second.vars.clear();
    }
}

// ---------- expressions ----------

JNI(jobject, evaluateExpression)(JNIEnv *env, jclass, jlong frame, jstring expression) {
    jobject o = make(env, "EvaluationResult");
    SBFrame f;
    SessionPtr s;
    if (!frameOf(frame, f, s)) {
        setStr(env, o, "errorMessage", "invalid frame handle");
        return o;
    }
    SBValue v = f.EvaluateExpression(str(env, expression).c_str());
    SBError err = v.GetError();
    if (!v.IsValid() || err.Fail()) {
        setStr(env, o, "errorMessage", err.GetCString() ? err.GetCString() : "evaluation failed");
        return o;
    }
    const char *val = v.GetValue();
    setBool(env, o, "success", true);
    setStr(env, o, "type", v.GetDisplayTypeName());
    setStr(env, o, "value", val ? val : v.GetSummary() ? v.GetSummary() : "");
    return o;
}
