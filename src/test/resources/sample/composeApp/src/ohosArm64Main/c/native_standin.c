/* C stand-in for kotlin/com/example/Native.kt, as Kotlin/Native cannot build here: the sample's gradlew compiles it
 * from the project root (cc -g -O0) into the app's native library. add carries Native.kt's line, so LLDB shows
 * Native.kt:8; main calls it every half second, as the app would. */
#include <stdio.h>
#include <unistd.h>

int add(int a, int b);

int main(void) {
  for (int i = 0;; i++) {
    printf("add(%d, %d) = %d\n", i, i + 1, add(i, i + 1));
    fflush(stdout);
    usleep(500000);
  }
}

#line 8 "composeApp/src/ohosArm64Main/kotlin/com/example/Native.kt"
int add(int a, int b) { return a + b; }
