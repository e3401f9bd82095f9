#pragma once

extern int add(int a, int b);
