// Stands in for the IntelliJ Platform's UsageInfo2UsageAdapter: a usage in the Find tool window.
package com.intellij.usages;

import com.intellij.usageView.UsageInfo;

public class UsageInfo2UsageAdapter implements Usage {
    private final UsageInfo usageInfo;

    public UsageInfo2UsageAdapter(UsageInfo usageInfo) { this.usageInfo = usageInfo; }

    public UsageInfo getUsageInfo() { return usageInfo; }

    @Override public boolean isValid() { return usageInfo.getFile() != null; }
}
