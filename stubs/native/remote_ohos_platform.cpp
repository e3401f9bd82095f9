// Stand-in for OpenHarmony LLDB's "remote-ohos" platform, which Debian's LLDB lacks. The stand-in device is
// this machine, where "remote-linux" (a remote platform that talks to `lldb-server platform`, as remote-ohos
// does) is its equivalent: lldb::SBPlatform(name) gets "remote-linux" for "remote-ohos" and any other name as is.
// Only the stand-in IDE's start loads this library, before the plug-in loads its LLDB bridge; it then re-opens
// itself RTLD_GLOBAL, so the bridge binds SBPlatform's constructor here, which calls the one in liblldb.
#include <dlfcn.h>
#include <link.h>
#include <cstring>

namespace {
void *real_constructor;

// Finds liblldb among the loaded objects: liblldb.so* or liblldb-N.so*, not the bridge (liblldb_debug_jni.so).
int find_liblldb(struct dl_phdr_info *info, size_t, void *) {
    const char *slash = std::strrchr(info->dlpi_name, '/');
    const char *base = slash ? slash + 1 : info->dlpi_name;
    if (std::strncmp(base, "liblldb.so", 10) != 0 && std::strncmp(base, "liblldb-", 8) != 0) return 0;
    void *lib = dlopen(info->dlpi_name, RTLD_NOLOAD | RTLD_LAZY);
    real_constructor = lib ? dlsym(lib, "_ZN4lldb10SBPlatformC1EPKc") : nullptr;
    return real_constructor != nullptr;
}

__attribute__((constructor)) void promote_to_global() {
    Dl_info self;
    if (dladdr(reinterpret_cast<void *>(&promote_to_global), &self)) dlopen(self.dli_fname, RTLD_NOLOAD | RTLD_NOW | RTLD_GLOBAL);
}
}  // namespace

// lldb::SBPlatform::SBPlatform(const char *platform_name)
extern "C" void _ZN4lldb10SBPlatformC1EPKc(void *self, const char *name) {
    if (!real_constructor) dl_iterate_phdr(find_liblldb, nullptr);
    const char *platform = name && std::strcmp(name, "remote-ohos") == 0 ? "remote-linux" : name;
    reinterpret_cast<void (*)(void *, const char *)>(real_constructor)(self, platform);
}
