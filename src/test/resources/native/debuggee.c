/* Debuggee for LLDBNativeWrapperTest: loops forever so the test can attach at any time. */
#include <sys/prctl.h>
#include <unistd.h>

struct point {
    int x;
    int y;
};

static int add(struct point p, int k) {
    int sum = p.x + p.y + k; /* break here */
    return sum;
}

int main(void) {
    /* Lets a non-ancestor debugger attach where Yama's ptrace_scope is 1. */
    prctl(PR_SET_PTRACER, PR_SET_PTRACER_ANY, 0, 0, 0);
    struct point pt = {3, 4};
    volatile int counter = 0;
    int flag = 1;
    while (flag) {
        counter = add(pt, counter % 10);
        usleep(20000);
    }
    return 0;
}
